package com.dalnovex.goutong.friend;

import android.content.Context;
import android.database.Cursor;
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

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.serveragent.AgentElements;

/**
 * Lists invited and pending friend rows loaded from FriendsDbAdapter's invited-friend URI. Button
 * clicks are forwarded to mListItemHandler.
 */
public class PendingFriendsListAdapter extends FriendsEntryListAdapter {

	private Uri mPendingFriendsUri = null;
	private ImageLoader loader;

	/** projection of the database columns */
	private static final String[] PROJECTION_FRIENDS = new String[] {
			"_id",
			"system_user_id",
			"friend_jid",
			"nick_name",
			"msisdn",
			"communication_id",
			"thumbnail_path",
			"nick_name_key",
			"invite_time",
			"status" };

	/**
	 * Handler to refresh the list views.
	 */
	private class RefreshHandler extends Handler {
		public static final int REFRESH_VIEW = 0;

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if (msg.what == REFRESH_VIEW) {
				notifyDataSetChanged();
			}
		}
	}

	private RefreshHandler mHandler = new RefreshHandler();

	private Handler mListItemHandler;

	/**
	 * Instantiates a new adapter.
	 * 
	 * @param context
	 *            the context.
	 * @param cursor
	 *            the cursor.
	 */
	public PendingFriendsListAdapter(final Context context, final Cursor cursor) {
		super(context, cursor);
		mPendingFriendsUri = FriendsDbAdapter.getInstance(context)
				.getInvitedFriendUri();
		loader = ImageLoader.getInstance(context.getApplicationContext());
	}

	/**
	 * function to bind the cursor data to the view.
	 * 
	 * @return void
	 */
	@Override
	public void bindView(final View view, final Context context,
			final Cursor cursor) {
		PendingFriendListItemView headerView = (PendingFriendListItemView) view;
		headerView.setSysUserId(cursor.getString(cursor
				.getColumnIndex("system_user_id")));
		headerView.setFriendName(cursor.getString(cursor
				.getColumnIndex("nick_name")));
		headerView.setItemHandler(mListItemHandler);
		// The cursor position is sent back as arg1 on clicks. It is only valid for the cursor that
		// was bound at that time.
		headerView.setFriendItemPosition(cursor.getPosition());
		String avatarUrl = cursor.getString(cursor
				.getColumnIndex("thumbnail_path"));
		Log.d("PendingFriendsListAdapter", " photo path is " + avatarUrl);
		headerView.updateButton(
				cursor.getInt(cursor.getColumnIndex("status")),
				cursor.getString(cursor.getColumnIndex("verify_msg")));
		ImageView photo = headerView.mFriendPhoto;

		if (!TextUtils.isEmpty(avatarUrl)) {
            loader.displayImage(avatarUrl, photo, R.drawable.default_head);
        } else {
            photo.setImageResource(R.drawable.default_head);
        }
	}

	/**
	 * Configure the LOADER which will be used to load the cursor
	 */
	@Override
	public void configureLoader(final CursorLoader loader) {
		loader.setUri(mPendingFriendsUri);
	}

	/**
	 * Create the header view which will be shown as the section title.
	 */
	@Override
	protected View createPinnedHeaderView(final Context context,
			final ViewGroup parent) {
		return null;// no need in this adapter
	}

	@Override
	protected void setPinnedHeaderTitle(View pinnedHeaderView,
			String letter) {

	}

	/**
	 * Create the new View for cursor.
	 */
	@Override
	public View newView(final Context context, final Cursor cursor,
			final ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = (PendingFriendListItemView) inflater.inflate(
				R.layout.pending_friend_list_item, parent, false);
		return view;
	}

	/**
	 * get the friend at the given position of the cursor
	 * 
	 * @param position
	 * 
	 * @return the friend model
	 */
	@Override
	public FriendModel getFriendModel(final int position) {

		final Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		FriendModel friendModel = new FriendModel();

		friendModel.setSysUserId(cursor.getString(cursor
				.getColumnIndex("system_user_id")));
		friendModel.setFriendJid(cursor.getString(cursor
				.getColumnIndex("friend_jid")));
		friendModel.setNickName(cursor.getString(cursor
				.getColumnIndex("nick_name")));
		friendModel.setMsisdn(cursor.getString(cursor
				.getColumnIndex("msisdn")));
		friendModel
				.setFriendStatus(AgentElements.FriendStatus.values()[cursor.getInt(cursor
						.getColumnIndex("status"))]);
		return friendModel;
	}

	/**
	 * set the list view item's click handler
	 * 
	 * @param handler
	 *            the item's handler
	 */
	public void setListItemHandler(final Handler handler) {
		mListItemHandler = handler;
	}

	/**
	 * swap the cursor
	 * 
	 * @param newCursor
	 */
	@Override
	public Cursor swapCursor(final Cursor newCursor) {
		// Reports whether the list is empty with codes 103 and 104. This needs setListItemHandler
		// to have been called before a non-null cursor arrives.
		if (newCursor != null) {
			if (newCursor.getCount() == 0) {
				mListItemHandler.obtainMessage(103).sendToTarget();
			} else {
				mListItemHandler.obtainMessage(104).sendToTarget();
			}
		}

		return super.swapCursor(newCursor);
	}
}
