/*
 * Backs a friend picker list with a database cursor. configureLoader points a CursorLoader at
 * either the added-friends URI or a search URI, depending on the query string.
 * createSectionIndexer walks the loaded rows to build section labels and counts. bindView uses
 * that indexer to decide which rows carry a header before filling each FriendPickerListItemView.
 * swapCursor tells the optional list-item Handler whether the new cursor is empty, and
 * getFriendModel turns one row back into a FriendModel.
 */
package com.dalnovex.goutong.friend;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.ContactModel;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.GTServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendsPickerListAdapter extends FriendsEntryListAdapter {

	/**
	 * These are static, so every construction overwrites them for all instances. The constructor
	 * sets them to the default_head bitmap size minus 3; for example, a 60-pixel bitmap gives 57.
	 */
	private static int DEFAULT_HEIGH = 0;
	private static int DEFAULT_WIDTH = 0;

	private Context mContext;

	private FriendsDbAdapter mFriendsDbAdapter;

	private FriendsManager mFriendsManager;

	private Uri mAddedFriendsUri = null;

	protected static final String[] PROJECTION_FRIENDS = { "_id", "system_user_id", "friend_jid", "nick_name", "msisdn",
			"communication_id", "thumbnail_path", "nick_name_key", "status", "presence", "country", "isBlocked",
			"isSystemFriend", "isQuestionFriend", "questionStatus", "verify_msg" };

	/**
	 * Same as PROJECTION_FRIENDS without verify_msg; bindView checks for that column and falls
	 * back to an empty string when it is absent.
	 */
	protected static final String[] PROJECTION_SEARCH_FRIENDS = { "_id", "system_user_id", "friend_jid", "nick_name",
			"msisdn", "communication_id", "thumbnail_path", "nick_name_key", "status", "presence", "country",
			"isBlocked", "isSystemFriend", "isQuestionFriend", "questionStatus" };

	private Handler mListItemHandler;

	private ImageLoader mImageLoader;

	/**
	 * Defaults to true; in the code shown it is only read and written through its getter and
	 * setter.
	 */
	private boolean mCombiningNewMessage = true;

	private ArrayList<ContactModel> mContactList;

	private RefreshHandler mHandler = new RefreshHandler();
	
	/**
	 * Created with the no-argument Handler constructor, so it posts to the looper of the thread
	 * that builds the adapter, and REFRESH_VIEW runs notifyDataSetChanged on the outer adapter
	 * there.
	 */
	private class RefreshHandler extends Handler {
		public static final int REFRESH_VIEW = 0;

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REFRESH_VIEW:
				notifyDataSetChanged();
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	public FriendsPickerListAdapter(Context context, Cursor c) {
		super(context, c);

		mContext = context;
		mFriendsDbAdapter = FriendsDbAdapter.getInstance(context);
		mFriendsManager = FriendsManager.getInstance(context);
		mAddedFriendsUri = mFriendsDbAdapter.getSelectAddedFriendsUri();
		mImageLoader = ImageLoader.getInstance(context.getApplicationContext());

		BitmapDrawable defaultDrawable = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.default_head);
		DEFAULT_HEIGH = defaultDrawable.getBitmap().getHeight() - 3;
		DEFAULT_WIDTH = defaultDrawable.getBitmap().getWidth() - 3;
	}
	
	/**
	 * Keeps sections in first-seen order with no duplicates. The contains call is a linear scan,
	 * but at most 29 labels can exist (A to Z, '*', '$' and '#').
	 */
	private void addSection(List<String> sections, String alphabet){
		if(!sections.contains(alphabet)){
			sections.add(alphabet);
		}
	}
	
	/**
	 * Starts a label at 1 the first time it is seen and adds 1 after that, so the map ends up
	 * holding the number of rows per label.
	 */
	private void increaseAlphabetCount(HashMap<String, Integer> alphabetCountMap, String alphabet){
		if(alphabetCountMap.containsKey(alphabet)){
			alphabetCountMap.put(alphabet, alphabetCountMap.get(alphabet) + 1);
		}
		else {
			alphabetCountMap.put(alphabet, 1);
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		FriendPickerListItemView itemView = (FriendPickerListItemView) view;
		int status = c.getInt(c.getColumnIndex("status"));
		int position = c.getPosition();
		int index = getSectionForPosition(position);
		// A header is drawn only on the row that the indexer reports as the start of its section;
		// every other row hides its header.
		if (getPositionForSection(index) == position) {
			// Pending and invited rows share one request header and recommended rows get their
			// own, matching the '*' and '$' labels createSectionIndexer gives them; added rows
			// show their letter label.
			if (status == AgentElements.FriendStatus.PENDING.ordinal()) {
				itemView.showHeader("好友请求");
			} else if (status == AgentElements.FriendStatus.INVITED.ordinal()) {
				itemView.showHeader("好友请求");
			} else if (status == AgentElements.FriendStatus.RECOMMENDED.ordinal()) {
				itemView.showHeader("可能认识的人");
			} else {
				itemView.showHeader((CharSequence) getSections()[index]);
			}
		} else {
			itemView.hideHeader();
		}

		// getColumnIndex returns -1 while the search projection is in use, so content becomes an
		// empty string there.
		String content = c.getColumnIndex("verify_msg") != -1 ? c.getString(c.getColumnIndex("verify_msg")) : "";
		String systemUserId = c.getString(c.getColumnIndex("system_user_id"));

		itemView.updateButton(status, content);
		itemView.setListItemHandler(mListItemHandler);
		itemView.setPosition(position);
		itemView.setSysUserId(systemUserId);

		String nickName = c.getString(c.getColumnIndex("nick_name"));
		itemView.setFriendName(nickName);

		// 设置图标
		String thumbnailPath = c.getString(c.getColumnIndex("thumbnail_path"));
		Log.d("FriendsListAdapter", "getThumbnailPath  " + thumbnailPath);
		updateImage(itemView.getFriendPhotoView(), thumbnailPath, systemUserId);

		int friendPresence = c.getInt(c.getColumnIndex("presence"));
		// Presence 0 means offline; any other value, not just 1, shows the online icon.
		if (friendPresence == 0) {
			itemView.showOfflineIcon();
		} else {
			itemView.showOnlineIcon();
		}
	}

	public void configureLoader(CursorLoader cursorLoader) {
		String filter = this.getQueryString();
		// A null query is treated as empty, so the unfiltered added-friends URI and the full
		// projection are used.
		if (filter == null) {
			filter = "";
		}
		if (TextUtils.isEmpty(filter)) {
			cursorLoader.setUri(getAddedFriendsUir());
			cursorLoader.setProjection(PROJECTION_FRIENDS);
			// Both branches apply the same selection, hiding blocked, system and question friends;
			// only the URI and projection differ.
			cursorLoader.setSelection("isBlocked=0 AND isSystemFriend=0 AND isQuestionFriend=0");
		} else {
			Uri uri = mFriendsDbAdapter.getSearchFriendsUri(filter);
			cursorLoader.setUri(uri);
			cursorLoader.setProjection(PROJECTION_SEARCH_FRIENDS);
			cursorLoader.setSelection("isBlocked=0 AND isSystemFriend=0 AND isQuestionFriend=0");
		}
	}

	@Override
	protected View createPinnedHeaderView(Context context, ViewGroup parent) {
		return null;
	}

	@Override
	protected SectionIndexer createSectionIndexer(Cursor cursor) {
		SectionIndexer indexer = null;
		// Returns null for a null or empty cursor; otherwise the loop leaves the cursor positioned
		// after its last row.
		if (cursor != null && cursor.moveToFirst()) {
			List<String> sections = new ArrayList<String>();
			HashMap<String, Integer> alphabetCountMap = new HashMap<String, Integer>();
			String alphabet;
			while(!cursor.isAfterLast()){
				// Each row's raw label is taken as follows: added rows use nick_name_key, pending
				// or invited rows use '*', recommended rows use '$', and any other status gives an
				// empty string.
				if(cursor.getInt(cursor.getColumnIndex("status")) == AgentElements.FriendStatus.ADDED.ordinal()){
					alphabet = cursor.getString(cursor.getColumnIndex("nick_name_key"));
				}
				else if(cursor.getInt(cursor.getColumnIndex("status")) == AgentElements.FriendStatus.PENDING
								.ordinal()
						|| cursor.getInt(cursor.getColumnIndex("status")) == AgentElements.FriendStatus.INVITED
								.ordinal()){
					alphabet = "*";
					
				}
				else if(cursor.getInt(cursor.getColumnIndex("status")) == AgentElements.FriendStatus.RECOMMENDED
								.ordinal()){
					alphabet = "$";
				}
				else{
					alphabet = "";
				}
				String sysUserId = cursor.getString(cursor.getColumnIndex("system_user_id"));
				Log.d("FriendsListAdapter", "name  = " + alphabet);
				if(TextUtils.isEmpty(alphabet)){
					// An empty or null key becomes '#'.
					alphabet = "#";
				}
				char firstChar = alphabet.toUpperCase().charAt(0);
				String firstCharStr = Character.toString(firstChar);
				// Only the uppercased first character counts. A key of 'bob' lands in 'B', '*' and
				// '$' keep their own sections, and a key such as '3x' or one starting with a
				// non-Latin letter falls into '#'.
				if('A' <= firstChar && firstChar <= 'Z'){
					increaseAlphabetCount(alphabetCountMap, firstCharStr);
					addSection(sections, firstCharStr);
				}
				else if(firstChar == '*'){
					increaseAlphabetCount(alphabetCountMap, "*");
					addSection(sections, "*");
				}
				else if(firstChar == '$'){
					increaseAlphabetCount(alphabetCountMap, "$");
					addSection(sections, "$");
				}
				else{
					increaseAlphabetCount(alphabetCountMap, "#");
					addSection(sections, "#");
				}
				cursor.moveToNext();
			}
			// Sections keep the order in which labels first appear, so their order follows the
			// loader's sort order rather than the alphabet.
			String[] sectionArray = sections.toArray(new String[sections.size()]);
			int counts[] = new int[sectionArray.length];
			for(int i = 0; i < sectionArray.length; i++){
				Integer count = alphabetCountMap.get(sectionArray[i]);
				// Every label in sections was counted in the same branch that added it, so each
				// slot gets a count; a missing one would stay 0.
				if(null != count){
					counts[i] = count;
				}
			}
			return new FriendsSectionIndexer(sectionArray, counts);
		}
		
		return indexer;
	}

	/**
	 * Returns the URI cached from FriendsDbAdapter in the constructor, which configureLoader uses
	 * for the unfiltered list.
	 */
	protected Uri getAddedFriendsUir() {
		return mAddedFriendsUri;
	}

	/**
	 * Moves the adapter's own cursor to the given position as a side effect. It always marks the
	 * friend ADDED, whatever the row's status column holds.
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
		friend.setFriendStatus(AgentElements.FriendStatus.ADDED);
		friend.setThumbnailPath(c.getString(c.getColumnIndex("thumbnail_path")));

		int friendPresence = c.getInt(c.getColumnIndex("presence"));
		if (friendPresence == 0) {
			friend.setFriendPresence(AgentElements.FriendPresence.OFFLINE);
		} else {
			friend.setFriendPresence(AgentElements.FriendPresence.ONLINE);
		}
		return friend;
	}

	public boolean isCombiningNewMessage() {
		return mCombiningNewMessage;
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		// Inflated with attachToRoot set to false so the list, not the inflater, adds the view.
		// The layout root must be a FriendPickerListItemView or the cast fails.
		FriendPickerListItemView itemView = (FriendPickerListItemView) LayoutInflater.from(context).inflate(
				R.layout.friends_picker_list_item, parent, false);
		return itemView;
	}

	public void setCombiningNewMessage(boolean combiningNewMessage) {
		mCombiningNewMessage = combiningNewMessage;
	}

	public void setListItemHandler(Handler handler) {
		mListItemHandler = handler;
	}

	/**
	 * Expects a header view containing friends_list_header_text, and the cast assumes that view is
	 * a TextView.
	 */
	protected void setPinnedHeaderTitle(View pinnedHeaderView, String title) {
		TextView headerTextView = (TextView) pinnedHeaderView.findViewById(R.id.friends_list_header_text);
		headerTextView.setText(title);
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// A null cursor is ignored: nothing is swapped, null is returned and the old cursor stays.
		// For a non-null cursor, code 8 (rows present) or 9 (empty) is queued to the item handler
		// before the swap.
		Cursor swapCursor = null;
		if (c != null) {
			if (c.getCount() > 0) {
				if (mListItemHandler != null) {
					Message msg = Message.obtain(mListItemHandler, 8);
					msg.sendToTarget();
				}
				swapCursor = super.swapCursor(c);
			} else {
				if (mListItemHandler != null) {
					Message msg = Message.obtain(mListItemHandler, 9);
					msg.sendToTarget();
				}
				swapCursor = super.swapCursor(c);
			}
		}
		return swapCursor;
	}

	private void updateImage(ImageView imageView, final String imageUrl, final String sysUserId) {
		// An empty or null path leaves the image view untouched. Otherwise the relative path is
		// appended to the server avatar base URL, with default_head passed as the placeholder.
		if (!TextUtils.isEmpty(imageUrl)) {
			String avatarUrl = GTServerConfig.getAvatarUrl();
			String url = avatarUrl + imageUrl;
			mImageLoader.displayImage(url, imageView, R.drawable.default_head);
		}
	}

}
