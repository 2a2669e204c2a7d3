package com.dalnovex.goutong.friend;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.GTServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The friend list (FriendsListFragment): requests, recommendations and added friends, by status.
 * Same sections and handler codes as FriendsPickerListAdapter, which was copied from it, with
 * FriendListItemView rows (friends_list_item) and friends_list_header as the pinned section header.
 */
public class FriendsListAdapter extends FriendsEntryListAdapter {

	/**
	 * The search projection below is this list without verify_msg. bindView checks for that
	 * column.
	 */
	protected static final String[] PROJECTION_FRIENDS = { "_id", "system_user_id", "friend_jid", "nick_name", "msisdn",
			"communication_id", "thumbnail_path", "nick_name_key", "status", "presence", "country", "isBlocked",
			"isSystemFriend", "isQuestionFriend", "questionStatus", "verify_msg" };

	protected static final String[] PROJECTION_SEARCH_FRIENDS = { "_id", "system_user_id", "friend_jid", "nick_name",
			"msisdn", "communication_id", "thumbnail_path", "nick_name_key", "status", "presence", "country",
			"isBlocked", "isSystemFriend", "isQuestionFriend", "questionStatus" };

	/**
	 * The same filter applies to both the full list and search results.
	 */
	private static final String SELECTION = "isBlocked=0 AND isSystemFriend=0 AND isQuestionFriend=0";

	private FriendsDbAdapter mFriendsDbAdapter;

	private Uri mAddedFriendsUri;

	private Handler mListItemHandler;

	private ImageLoader mImageLoader;

	public FriendsListAdapter(Context context, Cursor c) {
		super(context, c);
		mFriendsDbAdapter = FriendsDbAdapter.getInstance(context);
		mAddedFriendsUri = mFriendsDbAdapter.getAddedFriendsUri();
		mImageLoader = ImageLoader.getInstance(context.getApplicationContext());
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		FriendListItemView itemView = (FriendListItemView) view;
		int status = c.getInt(c.getColumnIndex("status"));
		int position = c.getPosition();
		int index = getSectionForPosition(position);
		// Only the first row of a section shows its header.
		if (getPositionForSection(index) == position) {
			// Statuses are stored as FriendStatus ordinals. Reordering the enum changes what the
			// stored numbers mean.
			if (status == AgentElements.FriendStatus.PENDING.ordinal()
					|| status == AgentElements.FriendStatus.INVITED.ordinal()) {
				itemView.showHeader("好友请求");
			} else if (status == AgentElements.FriendStatus.RECOMMENDED.ordinal()) {
				itemView.showHeader("可能认识的人");
			} else {
				// Added friends show their letter or "#" as the header.
				itemView.showHeader((CharSequence) getSections()[index]);
			}
		} else {
			itemView.hideHeader();
		}

		// The search projection has no verify_msg column.
		String content = c.getColumnIndex("verify_msg") != -1 ? c.getString(c.getColumnIndex("verify_msg")) : "";
		String systemUserId = c.getString(c.getColumnIndex("system_user_id"));

		itemView.updateButton(status, content);
		// Each row receives the handler and its position so its buttons can report back to the
		// list.
		itemView.setListItemHandler(mListItemHandler);
		itemView.setPosition(position);
		itemView.setSysUserId(systemUserId);
		itemView.setFriendName(c.getString(c.getColumnIndex("nick_name")));

		// The row shows the default head when no thumbnail path is stored.
		updateImage(itemView.getFriendPhotoView(), c.getString(c.getColumnIndex("thumbnail_path")));

		if (c.getInt(c.getColumnIndex("presence")) == 0) {
			itemView.showOfflineIcon();
		} else {
			itemView.showOnlineIcon();
		}
	}

	@Override
	public void configureLoader(CursorLoader cursorLoader) {
		String filter = getQueryString();
		// An empty query lists all friends; otherwise the search URI filters by the query.
		if (TextUtils.isEmpty(filter)) {
			cursorLoader.setUri(mAddedFriendsUri);
			cursorLoader.setProjection(PROJECTION_FRIENDS);
		} else {
			cursorLoader.setUri(mFriendsDbAdapter.getSearchFriendsUri(filter));
			cursorLoader.setProjection(PROJECTION_SEARCH_FRIENDS);
		}
		cursorLoader.setSelection(SELECTION);
	}

	@Override
	protected View createPinnedHeaderView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.friends_list_header, parent, false);
	}

	/**
	 * Added friends are grouped by the first letter of nick_name_key, pending or invited rows
	 * under "*", recommended rows under "$", anything else under "#". Sections keep the order in
	 * which the cursor first shows them.
	 */
	@Override
	protected SectionIndexer createSectionIndexer(Cursor cursor) {
		// A null or empty cursor gives no indexer.
		if (cursor == null || !cursor.moveToFirst()) {
			return null;
		}
		List<String> sections = new ArrayList<String>();
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		int statusIndex = cursor.getColumnIndex("status");
		int keyIndex = cursor.getColumnIndex("nick_name_key");
		while (!cursor.isAfterLast()) {
			int status = cursor.getInt(statusIndex);
			String alphabet;
			if (status == AgentElements.FriendStatus.ADDED.ordinal()) {
				alphabet = cursor.getString(keyIndex);
			} else if (status == AgentElements.FriendStatus.PENDING.ordinal()
					|| status == AgentElements.FriendStatus.INVITED.ordinal()) {
				alphabet = "*";
			} else if (status == AgentElements.FriendStatus.RECOMMENDED.ordinal()) {
				alphabet = "$";
			} else {
				// Statuses other than the ones above fall into "#".
				alphabet = "";
			}
			if (TextUtils.isEmpty(alphabet)) {
				alphabet = "#";
			}
			// Keys are compared in upper case. For example, "zhang" gives "Z", while "1abc" or ""
			// gives "#".
			char firstChar = alphabet.toUpperCase().charAt(0);
			String section;
			if ('A' <= firstChar && firstChar <= 'Z') {
				section = Character.toString(firstChar);
			} else if (firstChar == '*') {
				section = "*";
			} else if (firstChar == '$') {
				section = "$";
			} else {
				section = "#";
			}
			// Only names and counts reach FriendsSectionIndexer, not row positions. The cursor
			// order has to keep each section's rows together.
			Integer count = counts.get(section);
			counts.put(section, count == null ? 1 : count + 1);
			if (!sections.contains(section)) {
				sections.add(section);
			}
			// The scan leaves the cursor after the last row. Readers move it to their row before
			// reading.
			cursor.moveToNext();
		}
		String[] sectionArray = sections.toArray(new String[sections.size()]);
		int[] countArray = new int[sectionArray.length];
		for (int i = 0; i < sectionArray.length; i++) {
			countArray[i] = counts.get(sectionArray[i]);
		}
		return new FriendsSectionIndexer(sectionArray, countArray);
	}

	/**
	 * Moves the cursor to the row. The list holds requests and recommendations besides added friends.
	 */
	@Override
	public FriendModel getFriendModel(int position) {
		Cursor c = getCursor();
		c.moveToPosition(position);
		FriendModel friend = new FriendModel();
		friend.setSysUserId(c.getString(c.getColumnIndex("system_user_id")));
		friend.setFriendJid(c.getString(c.getColumnIndex("friend_jid")));
		friend.setNickName(c.getString(c.getColumnIndex("nick_name")));
		friend.setMsisdn(c.getString(c.getColumnIndex("msisdn")));
		friend.setCommunicationId(c.getString(c.getColumnIndex("communication_id")));
		friend.setCountry(c.getString(c.getColumnIndex("country")));
		// A stored status outside the enum's range throws ArrayIndexOutOfBoundsException here.
		friend.setFriendStatus(AgentElements.FriendStatus.values()[c.getInt(c.getColumnIndex("status"))]);
		friend.setThumbnailPath(c.getString(c.getColumnIndex("thumbnail_path")));
		// A presence of 0 means offline; any other value means online.
		if (c.getInt(c.getColumnIndex("presence")) == 0) {
			friend.setFriendPresence(AgentElements.FriendPresence.OFFLINE);
		} else {
			friend.setFriendPresence(AgentElements.FriendPresence.ONLINE);
		}
		return friend;
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.friends_list_item, parent, false);
	}

	public void setListItemHandler(Handler handler) {
		mListItemHandler = handler;
	}

	@Override
	protected void setPinnedHeaderTitle(View pinnedHeaderView, String title) {
		TextView headerTextView = (TextView) pinnedHeaderView.findViewById(R.id.friends_list_header_text);
		headerTextView.setText(title);
	}

	/**
	 * Tells the item handler 8 (rows) or 9 (no rows) before swapping. A null cursor is ignored.
	 */
	@Override
	public Cursor swapCursor(Cursor c) {
		if (c == null) {
			// A null cursor is not swapped in, so the current cursor stays bound.
			return null;
		}
		if (mListItemHandler != null) {
			// 8 and 9 are the same codes FriendsPickerListAdapter sends. The count is read from
			// the new cursor before the swap.
			Message.obtain(mListItemHandler, c.getCount() > 0 ? 8 : 9).sendToTarget();
		}
		return super.swapCursor(c);
	}

	private void updateImage(ImageView imageView, String thumbnailPath) {
		if (TextUtils.isEmpty(thumbnailPath)) {
			imageView.setImageResource(R.drawable.default_head);
		} else {
			// thumbnail_path is relative to the avatar base URL.
			mImageLoader.displayImage(GTServerConfig.getAvatarUrl() + thumbnailPath, imageView,
					R.drawable.default_head);
		}
	}
}
