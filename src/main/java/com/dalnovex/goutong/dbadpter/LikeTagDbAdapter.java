/*
 * Keeps like tags in step between the content provider under DBTableLikeTag.URI_LIKETAG and
 * LikeTagListCache. The batch save and updateUnReadStatus change both the cache and the database.
 * A batch save chooses update or insert for each tag by checking its id against the ids held in
 * the cache, not in the database. Rows become LikeTagModel objects through convertToLikeTag, and
 * the list readers need the cursor already on its first row before their do-while loops run.
 */
package com.dalnovex.goutong.dbadpter;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.dalnovex.goutong.cache.LikeTagListCache;
import com.dalnovex.goutong.db.DBTableLikeTag;
import com.dalnovex.goutong.model.LikeTagModel;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to do some operation for the like tag database table.
 */

public class LikeTagDbAdapter extends BaseDbAdapter {
	private static LikeTagDbAdapter sInstance = null;
	private static final String TAG = "LikeTagDbAdapter";

	/**
	 * Ids found in tagIdList become updates on update/<id>, and the rest become inserts. Each
	 * matched id is removed from the list, so a tag id appearing twice gives an update and then an
	 * insert. Each model is put into the cache while the list is built, before any batch runs. The
	 * result is an ArrayList, which the caller casts it to.
	 */
	private List<ContentProviderOperation> UpdateOperations(
			List<String> tagIdList, List<LikeTagModel> operationList) {
		List<ContentProviderOperation> ret = null;
		ContentProviderOperation operation = null;
		ContentValues values = null;

		if (null == operationList) {
			ret = null;
		} else {
			ret = new ArrayList<ContentProviderOperation>();
			Uri baseUri = Uri.withAppendedPath(DBTableLikeTag.URI_LIKETAG,
					"insert");

			for (LikeTagModel likeTagModel : operationList) {
				String tagId = likeTagModel.getTagId();
				if (null != tagIdList && tagIdList.contains(tagId)) {
					values = convertToValues(likeTagModel);
					operation = ContentProviderOperation
							.newUpdate(
									Uri.withAppendedPath(
											DBTableLikeTag.URI_LIKETAG,
											"update/" + tagId))
							.withValues(values).build();

					tagIdList.remove(tagId);
				} else {
					values = convertToValues(likeTagModel);
					operation = ContentProviderOperation.newInsert(baseUri)
							.withValues(values).build();
				}
				LikeTagListCache.getInstance(mContext).putLikeTag(likeTagModel);
				ret.add(operation);
			}
		}
		return ret;
	}

	/**
	 * The do-while converts the current row before moving, so callers call moveToFirst first.
	 */
	private List<LikeTagModel> convertToAnswerList(Cursor cursor) {
		LikeTagModel likeTagModel = null;
		List<LikeTagModel> ret = new ArrayList<LikeTagModel>();

		if (null != cursor) {
			do {
				likeTagModel = convertToLikeTag(cursor);
				if (null != likeTagModel) {
					ret.add(likeTagModel);
				}
			} while (cursor.moveToNext());
		}
		return ret;
	}

	/**
	 * checked is true only when the stored integer is 1.
	 */
	private LikeTagModel convertToLikeTag(Cursor cursor) {
		LikeTagModel ret = null;
		if (null == cursor) {
			Log.e(TAG, "cursor is null in convertToQuestion");
			ret = null;
		} else {
			ret = new LikeTagModel();
			ret.setTagId((String) mDataAdapter.getValueFromCursor(cursor,
					"tag_id",
					BaseDbAdapter.DataAdapter.DataType.DT_STRING));
			ret.setTagName((String) mDataAdapter.getValueFromCursor(cursor,
					"tag_name",
					BaseDbAdapter.DataAdapter.DataType.DT_STRING));
			ret.setChecked((Integer) mDataAdapter.getValueFromCursor(cursor,
					"checked",
					BaseDbAdapter.DataAdapter.DataType.DT_INT) == 1);
		}
		return ret;
	}

	private List<String> convertToTagidList(Cursor cursor) {
		LikeTagModel likeTag = null;
		List<String> ret = new ArrayList<String>();

		if (null != cursor) {
			do {
				likeTag = convertToLikeTag(cursor);
				if (null != likeTag) {
					ret.add(likeTag.getTagId());
				}
			} while (cursor.moveToNext());
		}
		return ret;
	}

	private ContentValues convertToValues(LikeTagModel model) {
		ContentValues ret = new ContentValues();

		mDataAdapter.putStringToValues(ret, "tag_id",
				model.getTagId());
		mDataAdapter.putStringToValues(ret,
				"tag_name", model.getTagName());
		ret.put("checked", model.getChecked());
		return ret;
	}

	/**
	 * Sets both the application context, which the cache calls use, and the resolver on every
	 * call.
	 */
	public static synchronized LikeTagDbAdapter getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new LikeTagDbAdapter();
		}
		sInstance.mContext = context.getApplicationContext();
		sInstance.mResolver = sInstance.mContext.getContentResolver();
		return sInstance;
	}

	/**
	 * Returns null rather than an empty list when there is no cursor or no rows.
	 */
	public List<LikeTagModel> getAllLikeTag() {
		Uri uri = Uri.withAppendedPath(DBTableLikeTag.URI_LIKETAG,
				"alllist");
		Cursor likeTagCursor = defaultQuery(uri);
		List<LikeTagModel> ret = null;

		if (null != likeTagCursor) {
			if (likeTagCursor.moveToFirst()) {
				ret = convertToAnswerList(likeTagCursor);
			}
			likeTagCursor.close();
		}
		return ret;
	}

	/**
	 * Runs the same query as getAllLikeTag but keeps only the tag ids, and gives null on no cursor
	 * or no rows.
	 */
	public List<String> getAllLikeTagByPeer() {
		Uri uri = Uri.withAppendedPath(DBTableLikeTag.URI_LIKETAG,
				"alllist");
		Cursor likeTagCursor = defaultQuery(uri);
		List<String> ret = null;

		if (null != likeTagCursor) {
			if (likeTagCursor.moveToFirst()) {
				ret = convertToTagidList(likeTagCursor);
			}
			likeTagCursor.close();
		}
		return ret;
	}

	public LikeTagModel getLikeTagModel(Uri uri) {
		LikeTagModel ret = null;
		Cursor likeTagCursor = defaultQuery(uri);

		if (likeTagCursor != null) {
			if (likeTagCursor.moveToFirst()) {
				ret = convertToLikeTag(likeTagCursor);
			}
			likeTagCursor.close();
		}

		return ret;
	}

	/**
	 * Known ids come from the cache. A failed applyBatch is only logged, after the cache has
	 * already been updated.
	 */
	public void insertOrUpdateCityAnwsers(List<LikeTagModel> likeTagModels) {
		if (null == likeTagModels || likeTagModels.size() == 0) {
			Log.d(TAG, "No question's information need to be saved.");
		} else {
			List<String> tagIdList = new ArrayList<String>();
			List<LikeTagModel> likeTagList = LikeTagListCache.getInstance(
					mContext).getAllTags();
			for (LikeTagModel model : likeTagList) {
				tagIdList.add(model.getTagId());
			}
			List<ContentProviderOperation> opList = UpdateOperations(tagIdList,
					likeTagModels);
			try {
				mResolver.applyBatch(
						"com.dalnovex.goutong.database",
						(ArrayList<ContentProviderOperation>) opList);
			} catch (RemoteException e) {
				Log.w(TAG, "Refresh friend's information failed: " + e);
			} catch (OperationApplicationException e) {
				Log.w(TAG, "Refresh friend's information failed: " + e);
			}
		}

	}

	/**
	 * Updates the row addressed by update/<tagId> and returns the resolver's count; this method
	 * leaves the cache untouched.
	 */
	public int updateLikeTag(LikeTagModel model) {
		ContentValues values = convertToValues(model);
		int ret = 0;
		if (null == values) {
			ret = 0;
		} else {
			String tagId = model.getTagId();
			Uri uri = Uri.withAppendedPath(DBTableLikeTag.URI_LIKETAG,
					"update/" + tagId);
			ret = mResolver.update(uri, values, null, null);
		}
		return ret;
	}

	/**
	 * Resets the check status in the cache first, then sets checked to 0 for the rows the
	 * updatecheckstatus path matches.
	 */
	public void updateUnReadStatus() {
		LikeTagListCache.getInstance(mContext).updateCheckStatus();
		Uri uri = Uri.withAppendedPath(DBTableLikeTag.URI_LIKETAG,
				"updatecheckstatus");
		ContentValues values = new ContentValues();
		values.put("checked", 0);
		mResolver.update(uri, values, null, null);
	}

}
