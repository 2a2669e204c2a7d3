/*
 * Keeps city question threads in a content-provider table and converts rows to and from
 * CityQuestionModel objects, using URIs built on DBTableCityQuestionThread's table URI. Reads add
 * a path such as a page and page size or a peer to that URI, query it with defaultQuery, and map
 * each cursor row through convertToQuestionThread. Writes turn a model into ContentValues with
 * convertToValues. Bulk sync reads every stored peer first, then sends one applyBatch of inserts
 * for new peers and updates for known ones. getInstance must run before any other call, because it
 * sets the mContext and mResolver that every query and write uses.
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

import com.dalnovex.goutong.db.DBTableCityQuestionThread;
import com.dalnovex.goutong.dbadpter.BaseDbAdapter.DataAdapter.DataType;
import com.dalnovex.goutong.dbadpter.DatabaseCallback.CursorQueryerCallBack;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.ServerDateFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * A single shared instance, reached through getInstance. It relies on the inherited mDataAdapter
 * for typed cursor reads and string puts, and on the inherited mResolver for all provider access.
 */
public class CityQuestionDbAdapter extends BaseDbAdapter{
	private static final String TAG = "CityQuestionDbAdapter";
	/**
	 * This is created lazily under the class lock in getInstance and lives for the life of the
	 * process.
	 */
	private static CityQuestionDbAdapter sInstance;
	
	private CityQuestionDbAdapter() {
		// Sets the inherited mDateFormat to an ISO-8601 style pattern with milliseconds and a
		// literal trailing Z. No method here uses it directly.
		mDateFormat = new ServerDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	}
	
	// Expects the cursor to be positioned on its first row already.
	private List<CityQuestionModel> convertToQuestionThreadList(Cursor cursor) {
		List<CityQuestionModel> sessionList = new ArrayList<CityQuestionModel>();
		if (cursor != null) {
			CityQuestionModel session = null;
			// This is a do-while, so the row the caller already moved to is converted before
			// moveToNext runs. A null cursor gives an empty list, not null.
			do {
				session = convertToQuestionThread(cursor);
				if (session != null) {
					sessionList.add(session);
				}
			} while (cursor.moveToNext());
		}

		return sessionList;
	}
	
	/**
	 * Reads only the cursor's current row and never moves the cursor. Each column name must match
	 * a column the provider returns for the queried path. DT_INT values are cast to Integer and
	 * DT_STRING values to String.
	 */
	private CityQuestionModel convertToQuestionThread(Cursor cursor) {
		CityQuestionModel session = null;
		if (cursor == null) {
			Log.e(TAG, "cursor is null in convertToQuestion");
		} else {
			session = new CityQuestionModel();
			session.setPeer((String) mDataAdapter.getValueFromCursor(cursor,"peer", DataType.DT_STRING));
			session.setSystemUid((String) mDataAdapter.getValueFromCursor(cursor,"system_user_id", DataType.DT_STRING));
			session.setQuestionTitle((String) mDataAdapter.getValueFromCursor(cursor,"question_title", DataType.DT_STRING));
			session.setReviewStatus((Integer) mDataAdapter.getValueFromCursor(cursor,"review_status",DataType.DT_INT));
			session.setUnreadCount((Integer) mDataAdapter.getValueFromCursor(cursor,"unread_count",DataType.DT_INT));
			session.setCreateTime((String) mDataAdapter.getValueFromCursor(cursor,"created_time",DataType.DT_STRING));
			session.setSolveStatus((Integer) mDataAdapter.getValueFromCursor(cursor,"solve_status",DataType.DT_INT));
			session.setPrice((Integer) mDataAdapter.getValueFromCursor(cursor,"price",DataType.DT_INT));
			session.setNickName((String) mDataAdapter.getValueFromCursor(cursor,"nick_name",DataType.DT_STRING));
			session.setOwnerMsisdn((String) mDataAdapter.getValueFromCursor(cursor,"owner_msisdn",DataType.DT_STRING));
			session.setOwnerAvatarPath((String) mDataAdapter.getValueFromCursor(cursor,"owner_avatar_path",DataType.DT_STRING));
			session.setOwnerAddress((String) mDataAdapter.getValueFromCursor(cursor,"owner_address",DataType.DT_STRING));
			session.setModifiedTime((String)mDataAdapter.getValueFromCursor(cursor,"modified_time",DataType.DT_STRING));
			session.setSortTime((String)mDataAdapter.getValueFromCursor(cursor,"sort_time",DataType.DT_STRING));
			session.setAddress((String)mDataAdapter.getValueFromCursor(cursor,"address",DataType.DT_STRING));
			session.setPushCount((Integer)mDataAdapter.getValueFromCursor(cursor,"push_count",DataType.DT_INT));
			session.setQuestionScope((String)mDataAdapter.getValueFromCursor(cursor,"question_scope",DataType.DT_STRING));
			session.setIsMyQuestion((Integer)mDataAdapter.getValueFromCursor(cursor,"is_myquestion",DataType.DT_INT));
			session.setIsSos((Integer)mDataAdapter.getValueFromCursor(cursor,"is_sos",DataType.DT_INT));
			session.setIsUnread((Integer)mDataAdapter.getValueFromCursor(cursor,"is_unread",DataType.DT_INT));
			session.setIsMyanswer((Integer)mDataAdapter.getValueFromCursor(cursor,"is_myanswer",DataType.DT_INT));
			session.setLocalAnswer((Integer)mDataAdapter.getValueFromCursor(cursor,"local_answer",DataType.DT_INT));
			session.setAnswerCount((Integer)mDataAdapter.getValueFromCursor(cursor,"answer_count",DataType.DT_INT));
			session.setTimeRemaining((String)mDataAdapter.getValueFromCursor(cursor,"time_remaining",DataType.DT_STRING));
			session.setImgUrls((String)mDataAdapter.getValueFromCursor(cursor, "img_urls", DataType.DT_STRING));
			session.setIsAccepted((Integer)mDataAdapter.getValueFromCursor(cursor, "is_accepted", DataType.DT_INT));
		}

		return session;
	}
	
	
	/**
	 * String fields go through mDataAdapter.putStringToValues. The remaining fields are put
	 * directly, so their getters' values are stored as they are.
	 */
	private ContentValues convertToValues(CityQuestionModel question) {
		ContentValues values = new ContentValues();
		mDataAdapter.putStringToValues(values, "peer", question.getPeer());
		mDataAdapter.putStringToValues(values, "system_user_id", question.getSystemUid());
		mDataAdapter.putStringToValues(values, "question_title", question.getQuestionTitle());
		mDataAdapter.putStringToValues(values, "created_time", question.getCreateTime());
		mDataAdapter.putStringToValues(values, "nick_name", question.getNickName());
		mDataAdapter.putStringToValues(values, "owner_msisdn", question.getOwnerMsisdn());
		mDataAdapter.putStringToValues(values, "owner_avatar_path", question.getOwnerAvatarPath());
		mDataAdapter.putStringToValues(values, "owner_address", question.getOwnerAddress());
		mDataAdapter.putStringToValues(values, "modified_time", question.getModifiedTime());
		mDataAdapter.putStringToValues(values, "sort_time", question.getSortTime());
		mDataAdapter.putStringToValues(values, "address", question.getAddress());
		
		values.put("review_status", question.getReviewStatus());
		values.put("unread_count", question.getUnreadCount());
		values.put("solve_status", question.getSolveStatus());
		values.put("price", question.getPrice());
		values.put("push_count", question.getPushCount());
		values.put("question_scope", question.getQuestionScope());
		values.put("is_myquestion", question.getIsMyQuestion());
		// A negative value leaves the stored sos flag untouched
		if (question.getIsSos()>=0) {
			values.put("is_sos",question.getIsSos());
		}
		
		values.put("is_myanswer", question.getIsMyanswer());
		values.put("local_answer", question.getLocalAnswer());
		values.put("time_remaining", question.getTimeRemaining());
		values.put("img_urls", question.getImgUrls());
		values.put("answer_count", question.getAnswerCount());
		values.put("is_unread", question.getIsUnread());
		values.put("is_accepted",question.getIsAccepted());
		return values;
	}
	
	/**
	 * Builds one provider operation per model with a non-empty peer. Peers already in locals
	 * become updates, and other peers become inserts. Matched peers are removed from locals, so
	 * the caller's list is changed. Example: locals [a, b] and newList [b, c, ""] give an update
	 * for b and an insert for c, skip "", and leave locals as [a]. A repeated b in newList would
	 * then be inserted, since b is no longer in locals. It returns null only when newList is null.
	 */
	private List<ContentProviderOperation> createInsertOrUpdateOperations(List<String> locals, List<CityQuestionModel> newList) {
		if (newList == null) {
			return null;
		}
		List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Uri uri = DBTableCityQuestionThread.URI_TABLE_CITY_QUESTION_THREAD;

		for (CityQuestionModel session : newList) {
			String peer = session.getPeer();
			if (TextUtils.isEmpty(peer)) {
				continue;
			}
			if (locals == null || !locals.contains(peer)) {
				ContentValues values = convertToValues(session);
				if (values != null) {
					operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
				}
			} else {
				// An update targets one row through the provider path questionthread/<peer> rather
				// than through a selection clause.
				Uri updateUri = Uri.withAppendedPath(DBTableCityQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "questionthread/" + peer);
				ContentValues values = convertToValues(session);
				operations.add(ContentProviderOperation.newUpdate(updateUri).withValues(values).build());
				if (values != null) {
					locals.remove(peer);
				}
			}
		}

		return operations;
	}
	
	/**
	 * Every call rebinds the context to the application context and refreshes the resolver, so the
	 * singleton does not hold on to the caller's own context. The context must not be null.
	 */
	public synchronized static CityQuestionDbAdapter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CityQuestionDbAdapter();
		}
		sInstance.mContext = context.getApplicationContext();
		sInstance.mResolver = sInstance.mContext.getContentResolver();
		return sInstance;
	}
	
	/**
	 * Returns null, not an empty list, when the cursor is null or has no rows. Example: page 2 and
	 * pageSize 20 query .../myquestionlist/2/20. How the provider reads these numbers is not shown
	 * here.
	 */
	public List<CityQuestionModel> getMyQuestionThreadByPage(int page,int pageSize){
		List<CityQuestionModel> questionList = null;
		Uri uri = Uri.withAppendedPath(DBTableCityQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "myquestionlist/"+page+"/"+pageSize);
		Cursor cursor = defaultQuery(uri);
		if (cursor!=null) {
			// moveToFirst must succeed before convertToQuestionThreadList is called, because that
			// method reads the current row first.
			if (cursor.moveToFirst()) {
				questionList = convertToQuestionThreadList(cursor);
			}
			// The cursor is closed here whether or not it had rows, after the models have been
			// copied out of it.
			cursor.close();
		}
		
		return questionList;
	}
	
	/**
	 * isSos becomes the first path segment. Example: isSos 1, page 0 and pageSize 20 query
	 * .../list/1/0/20.
	 */
	public List<CityQuestionModel> getQuestionThreadByPage(int isSos,int page,int pageSize){
		List<CityQuestionModel> questionList = null;
		Uri uri = Uri.withAppendedPath(DBTableCityQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "list/"+isSos+"/"+page+"/"+pageSize);
		Cursor cursor = defaultQuery(uri);
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				questionList = convertToQuestionThreadList(cursor);
			}
			cursor.close();
		}
		
		return questionList;
	}
	
	/**
	 * Same paging and null-on-empty behaviour as getMyQuestionThreadByPage, but on the soslist
	 * path.
	 */
	public List<CityQuestionModel> getSosQuestionThreadByPage(int page,int pageSize){
		List<CityQuestionModel> questionList = null;
		Uri uri = Uri.withAppendedPath(DBTableCityQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "soslist/"+page+"/"+pageSize);
		Cursor cursor = defaultQuery(uri);
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				questionList = convertToQuestionThreadList(cursor);
			}
			cursor.close();
		}
		
		return questionList;
	}
	
	/**
	 * Same paging and null-on-empty behaviour, but on the myattendquestionlist path.
	 */
	public List<CityQuestionModel> getAttendQuestionThreadByPage(int page,int pageSize){
		List<CityQuestionModel> questionList = null;
		Uri uri = Uri.withAppendedPath(DBTableCityQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "myattendquestionlist"+"/"+page+"/"+pageSize);
		Cursor cursor = defaultQuery(uri);
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				questionList = convertToQuestionThreadList(cursor);
			}
			cursor.close();
		}
		
		return questionList;
	}
	
	
	/**
	 * Only the first returned row is converted. The method returns null when the peer has no row
	 * or the cursor is null.
	 */
	public CityQuestionModel getQuestionThreadModel(String peer){
		CityQuestionModel questionModel = null;
		Uri uri = Uri.withAppendedPath(DBTableCityQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "singlequestion/"+peer);
		Cursor cursor = defaultQuery(uri);
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				questionModel = convertToQuestionThread(cursor);
			}
			cursor.close();
		}
		
		return questionModel;
	}
	
	/**
	 * On success it returns the row id, parsed from the last path segment of the URI that insert
	 * returns. It returns -1 when the model is null.
	 */
	public long insertQuestionThread(CityQuestionModel questionModel){
		long operate = -1;
		if (questionModel == null) {
			Log.w(TAG, "Save city question thread failed.");
		} else {
			Uri uri = DBTableCityQuestionThread.URI_TABLE_CITY_QUESTION_THREAD;
			ContentValues values = convertToValues(questionModel);
			if (values!=null) {
				
				Uri resultUri = mResolver.insert(uri, values);
				operate = Long.valueOf(resultUri.getLastPathSegment());
			}
		}
		
		return operate;
	}
	
	/**
	 * Works as an upsert. If a row for the peer exists, it returns the provider's count of updated
	 * rows. If not, it inserts and returns 1 when the new id is positive, or 0 otherwise.
	 * questionModel must not be null, because getPeer is called before any check.
	 */
	public int updateQuestionThread(CityQuestionModel questionModel){
		int operate = 0;
		String peer = questionModel.getPeer();
		CityQuestionModel question = getQuestionThreadModel(peer);
		if (question!=null) {
			ContentValues values = convertToValues(questionModel);
			if (values!=null) {
				Uri uri = Uri.withAppendedPath(DBTableCityQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "questionthread/"+peer);
				operate = mResolver.update(uri, values, null, null);
			}
		} else {
			ContentValues values = convertToValues(questionModel);
			if (values!=null) {
				if (insertQuestionThread(questionModel)>0) {
					operate = 1;
				}
			}
		}
		return operate;
	}
	
	
	/**
	 * Runs the query on the calling thread and hands the possibly null cursor to the callback
	 * before returning. The callback must close the cursor. The return value is always false.
	 */
	public boolean getAllCityQuestion(final CursorQueryerCallBack callback){
		Uri uri = Uri.withAppendedPath(DBTableCityQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "/alllist");
		Cursor cursor = mResolver.query(uri, null, null, null, null);
		callback.onQueryComplete(cursor);
		return false;
	}
	
	public void updateCityQuestionThreadList(final List<CityQuestionModel> items) {
		Uri.withAppendedPath(DBTableCityQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "insertquestion");
		if (items == null || items.size() == 0) {
			LogUtil.log(TAG, "No my question information need to be saved.");
			return ;
		}
		// The callback runs synchronously inside getAllCityQuestion, so the batch has finished or
		// failed by the time this method returns.
		getAllCityQuestion(new CursorQueryerCallBack() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				
				List<String> systemIds = new ArrayList<String>();
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							// Collects the peer of every stored row.
							// createInsertOrUpdateOperations then uses this list to choose between
							// insert and update.
							systemIds.add(cursor.getString(cursor.getColumnIndex("peer")));
						} while (cursor.moveToNext());
					}
					cursor.close();
				}

				// The cast holds because createInsertOrUpdateOperations builds an ArrayList, and
				// items is not null at this point, so the result is not null. applyBatch takes an
				// ArrayList.
				ArrayList<ContentProviderOperation> operations = (ArrayList<ContentProviderOperation>) createInsertOrUpdateOperations(systemIds, items);

				try {
					// The authority string must match the provider that serves the table URI. If
					// the batch fails, the exception is logged and swallowed, so the caller gets
					// no signal of success or failure.
					mResolver.applyBatch("com.dalnovex.goutong.database", operations);
				} catch (RemoteException e) {
					Log.w(TAG, "Refresh friend's information failed: " + e);
				} catch (OperationApplicationException e) {
					Log.w(TAG, "Refresh friend's information failed: " + e);
				}
			}
		});
		
	}
	
	/**
	 * Returns the number of rows the provider reports as deleted for the deletebyid/<peer> path.
	 */
	public int deleteCityQuestionById(String peer){
		Uri uri = Uri.withAppendedPath(DBTableCityQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "deletebyid/"+peer);
		return mResolver.delete(uri, null, null);
	}
	
}
