package com.dalnovex.goutong.thread;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.goutong.R;
import com.dalnovex.goutong.dbadpter.MessagesDbAdapter;
import com.dalnovex.goutong.imagetools.ImageLoader;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.ImageUtil;

/**
 * Conversation list over the view_message_threads cursor from
 * MessagesDbAdapter.getMessageThreads: peer name, last message, its time, unread count and
 * avatar.
 */
public class ThreadListAdapter extends CursorAdapter {

	private Context mContext;
	private ImageLoader mImageLoader;

	/**
	 * Every row is bound from the thread cursor alone, so dbAdapter is not kept. Flags 0: the
	 * owner requeries through its ThreadObserver and hands the new cursor over.
	 */
	public ThreadListAdapter(Context context, Cursor c, MessagesDbAdapter dbAdapter) {
		super(context, c, 0);
		mContext = context;
		// The shared singleton, so memory and disk caches are shared with other screens.
		mImageLoader = ImageLoader.getInstance(context.getApplicationContext());
	}

	private static class ViewHolder {
		ImageView ivPhoto;
		TextView tvName;
		TextView tvMessage;
		TextView tvDate;
		TextView tvUnread;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.thread_list_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.ivPhoto = (ImageView) view.findViewById(R.id.friend_photo);
		holder.tvName = (TextView) view.findViewById(R.id.friend_name);
		holder.tvMessage = (TextView) view.findViewById(R.id.message);
		holder.tvDate = (TextView) view.findViewById(R.id.last_message_date);
		holder.tvUnread = (TextView) view.findViewById(R.id.friend_unread_count);
		// bindView reads this holder back, so every row view must come from newView.
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// getColumnIndex gives -1 for a missing column and reading -1 throws, so the cursor must
		// carry all the columns used here.
		String peer = cursor.getString(cursor.getColumnIndex("peer"));
		holder.tvName.setText(cursor.getString(cursor.getColumnIndex("screen_name")));
		holder.tvMessage.setText(getLastMessageText(cursor));

		// rs_time holds the message's "yyyy-MM-dd HH:mm:ss" time string.
		String time = cursor.getString(cursor.getColumnIndex("rs_time"));
		// An unreadable time also shows as "", since DateUtil returns "" for it.
		holder.tvDate.setText(time == null ? "" : DateUtil.doGoutongTimeInList(time));

		int unread = cursor.getInt(cursor.getColumnIndex("unread_count"));
		// Both branches set visibility because recycled rows keep the previous row's state; zero
		// or negative hides the badge.
		if (unread > 0) {
			holder.tvUnread.setText(String.valueOf(unread));
			holder.tvUnread.setVisibility(View.VISIBLE);
		} else {
			holder.tvUnread.setVisibility(View.GONE);
		}

		bindAvatar(holder.ivPhoto, cursor, peer);
	}

	/**
	 * The broadcast account, customer service and question threads have fixed icons; a person's
	 * thread shows the head photo of the number in front of the '@' of the peer jid.
	 */
	private void bindAvatar(ImageView imageView, Cursor cursor, String peer) {
		// The stored value is compared with enum ordinals, so reordering
		// AgentElements.QuestionType changes which icon shows. isSystemFriend is tested first and
		// wins over any question type.
		int questionType = cursor.getInt(cursor.getColumnIndex("isQuestionFriend"));
		if (cursor.getInt(cursor.getColumnIndex("isSystemFriend")) == 1) {
			imageView.setImageResource(R.drawable.temp_system_icon);
		} else if (questionType == AgentElements.QuestionType.KEFU.ordinal()) {
			imageView.setImageResource(R.drawable.dying_kefu_ic);
		} else if (questionType == AgentElements.QuestionType.QUESTION.ordinal()) {
			imageView.setImageResource(R.drawable.thread_question_icon);
		} else if (questionType == AgentElements.QuestionType.ANSWER.ordinal()) {
			imageView.setImageResource(R.drawable.thread_answer_icon);
		} else {
			String msisdn = peer;
			// indexOf > 0 passes a peer with no '@', or one starting with '@', through whole.
			if (msisdn != null && msisdn.indexOf('@') > 0) {
				msisdn = msisdn.substring(0, msisdn.indexOf('@'));
			}
			// default_head stays if the photo cannot be loaded.
			mImageLoader.displayImage(ImageUtil.getHeadPhotoImgUrl(mContext, msisdn), imageView,
					R.drawable.default_head);
		}
	}

	/**
	 * Media messages are shown by kind; everything else shows its text content.
	 */
	private String getLastMessageText(Cursor cursor) {
		// Only 1, 2 and 5 are media kinds; every other type shows text_content, with null shown as
		// empty.
		int type = cursor.getInt(cursor.getColumnIndex("message_type"));
		switch (type) {
		case 1:
			return "[视频]";
		case 2:
			return "[语音]";
		case 5:
			return "[图片]";
		default:
			String text = cursor.getString(cursor.getColumnIndex("text_content"));
			return text == null ? "" : text;
		}
	}

	/**
	 * Drops the cursor without closing it; the fragment closes its own cursor.
	 */
	public void clearData() {
		// swapCursor returns the old cursor without closing it, unlike changeCursor.
		swapCursor(null);
	}
}
