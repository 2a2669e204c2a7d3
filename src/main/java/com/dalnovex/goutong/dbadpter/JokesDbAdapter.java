/*
 * Stores and reads joke records through the app's ContentResolver at paths under
 * DBTableJokes.URI_TABLE_JOKES: single and batch inserts, paged queries, an unread count and an
 * update that sets read_flag to 0. coverModelToValue builds the values and sets read_flag from its
 * read argument: 0 when true, 1 when false. The shared instance comes from getInstance, which sets
 * the resolver the other methods use.
 */
package com.dalnovex.goutong.dbadpter;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.db.DBTableJokes;
import com.dalnovex.goutong.model.JokeItem;
import com.dalnovex.goutong.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class JokesDbAdapter extends BaseDbAdapter {
	private static JokesDbAdapter sInstance = null;
	private static final String TAG = "JokesDbAdapter";

	private JokesDbAdapter() {

	}

	public static synchronized JokesDbAdapter getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new JokesDbAdapter();
		}
		sInstance.mResolver = context.getApplicationContext()
				.getContentResolver();
		return sInstance;
	}

	/**
	 * Returns null for a null model, a joke_id of 0 or an empty create time, and such items are
	 * never inserted.
	 */
	public ContentValues coverModelToValue(JokeItem model, boolean read) {
		ContentValues ret = null;
		if (null != model) {
			ContentValues cv = new ContentValues();
			int jokeID = model.joke_id;
			String createTime = model.create_time;
			if (0 != jokeID && !TextUtils.isEmpty(createTime)) {
				cv.put("joke_id", String.valueOf(jokeID));
				cv.put("create_time", createTime);
				cv.put("content", model.getContent());
				cv.put("title", model.title);
				cv.put("user_id", model.user_id);
				cv.put("img_url", model.img_url);
				if (read) {
					cv.put("read_flag", 0);
				} else {
					cv.put("read_flag", 1);
				}
				ret = cv;
			}
		}
		return ret;
	}

	/**
	 * Reads the cursor's current row, so the caller must already have moved it onto a row.
	 * read_flag is not copied back into the item.
	 */
	public JokeItem coverValueToJoke(Cursor cursor) {
		JokeItem ret = null;
		if (null == cursor) {
			ret = null;
		} else {
			ret = new JokeItem();
			ret.setContent(cursor.getString(cursor
					.getColumnIndex("content")));
			ret.setCreate_time(cursor.getString(cursor
					.getColumnIndex("create_time")));
			ret.setImg_url(cursor.getString(cursor
					.getColumnIndex("img_url")));
			ret.setTitle(cursor.getString(cursor
					.getColumnIndex("title")));
			ret.setUser_id(cursor.getString(cursor
					.getColumnIndex("user_id")));
			ret.setJoke_id(cursor.getInt(cursor
					.getColumnIndex("joke_id")));
		}
		return ret;
	}

	/**
	 * Inserts with read false, so the joke is stored with read_flag 1. Returns the row id parsed
	 * from the last segment of the returned URI, or -1 when the joke is rejected or the insert
	 * returns null.
	 */
	public long insertJoke(JokeItem messageModel) {
		Uri contentUri = Uri.withAppendedPath(DBTableJokes.URI_TABLE_JOKES,
				"/JOKE_INSERT");
		long ret = -1;
		ContentValues cv = coverModelToValue(messageModel, false);
		if (null != cv) {
			LogUtil.log("b619", "contentValue = " + cv.toString());
			Uri uri = mResolver.insert(contentUri, cv);
			if (null != uri)
				ret = Long.valueOf(uri.getLastPathSegment());
		}
		return ret;
	}

	/**
	 * Batch inserts use the base table URI with read true, so each stored joke gets read_flag 0.
	 * The count is the number of items queued, reset to 0 if applyBatch throws.
	 */
	public int insertJokes(List<JokeItem> jokeList) {
		int count = 0;
		Uri contentUri = DBTableJokes.URI_TABLE_JOKES;
		if (null == jokeList || 0 == jokeList.size()) {
			LogUtil.log(TAG, "No jokes information need to be saved.");
		} else {
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			for (JokeItem jokeModel : jokeList) {
				ContentValues cv = coverModelToValue(jokeModel, true);
				if (null != cv) {
					operationList.add(ContentProviderOperation
							.newInsert(contentUri).withValues(cv).build());
					count++;
				}
			}
			try {
				mResolver.applyBatch("com.dalnovex.goutong.database",
						operationList);
			} catch (RemoteException e) {
				Log.w(TAG, "Insert friends into database failed: " + e);
				count = 0;
			} catch (OperationApplicationException e) {
				Log.w(TAG, "Insert friends into database failed: " + e);
				count = 0;
			}
		}
		return count;
	}

	/**
	 * Uses the path /list/skip/rowcount; the cursor goes to the callback unclosed.
	 */
	public boolean queryJokeByPage(int skip, int rowcount,
			DatabaseCallback.CursorQueryerCallBack callBack) {
		Uri uri = Uri.withAppendedPath(DBTableJokes.URI_TABLE_JOKES,
				"/list/" + skip + "/" + rowcount);
		Cursor jokeCursor = mResolver.query(uri, null, null, null, null);
		callBack.onQueryComplete(jokeCursor);
		return false;
	}

	/**
	 * moveToNext from the starting position lands on the first row. The count is read from the
	 * column named num, and it is 0 for a null or empty cursor.
	 */
	public int queryJokeUnreadCount() {
		int ret = 0;
		Uri uri = Uri.withAppendedPath(DBTableJokes.URI_TABLE_JOKES,
				"JOKE_QUERY_UNREAD_COUNT");
		Cursor cursor = mResolver.query(uri, null, null, null, null);
		if (null != cursor) {
			if (cursor.moveToNext()) {
				ret = cursor.getInt(cursor
						.getColumnIndex("num"));
			}
			cursor.close();
		}
		return ret;
	}

	public ContentValues setReadFlagValue() {
		ContentValues cv = new ContentValues();
		cv.put("read_flag", 0);
		return cv;
	}

	/**
	 * Sets read_flag to 0 for whatever rows the JOKE_UPDATE_UNREAD path matches, and returns the
	 * resolver's count.
	 */
	public int updateUnreadStatus() {
		Uri uri = Uri.withAppendedPath(DBTableJokes.URI_TABLE_JOKES,
				"JOKE_UPDATE_UNREAD");
		return mResolver.update(uri, setReadFlagValue(), null, null);
	}
}
