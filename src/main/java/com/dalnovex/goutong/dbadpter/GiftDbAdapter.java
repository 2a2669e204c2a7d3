/*
 * Maps gift (TreasureBoxItem) records to content values and sends them through the app's
 * ContentResolver to URIs under DBTableGifts.URI_TABLE_GIFTS. A path suffix picks the action:
 * single or batch insert, lookup by id, paged list, unread count, or one of several updates. The
 * constructor is private, so callers get the shared instance from getInstance, which also sets the
 * resolver that the other methods use. Both inserts and the whole-gift update go through
 * coverModelToValue, which decides whether an item is stored at all.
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

import com.dalnovex.goutong.db.DBTableGifts;
import com.dalnovex.goutong.model.TreasureBoxItem;
import com.dalnovex.goutong.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class GiftDbAdapter extends BaseDbAdapter {
	private static GiftDbAdapter sInstance = null;
	private static final String TAG = "GiftDbAdapter";

	private GiftDbAdapter() {

	}

	/**
	 * Lazily creates the single instance under the class lock. The resolver is taken from the
	 * application context, so the instance keeps no reference to a shorter-lived context.
	 */
	public static synchronized GiftDbAdapter getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new GiftDbAdapter();
		}
		sInstance.mResolver = context.getApplicationContext()
				.getContentResolver();
		return sInstance;
	}

	/**
	 * Returns null for a null model, or when the certificate number or win time is empty, and the
	 * insert methods then skip that item. Ids, cost and read flag are stored as strings through
	 * String.valueOf.
	 */
	public ContentValues coverModelToValue(TreasureBoxItem model) {
		ContentValues ret = null;
		if (null != model) {
			ContentValues cv = new ContentValues();
			String certificateNumber = model.prize_certificatenum;
			String winprize_time = model.winprize_time;
			if (!TextUtils.isEmpty(certificateNumber)
					&& !TextUtils.isEmpty(winprize_time)) {
				cv.put("prize_id",
						String.valueOf(model.prize_id));
				cv.put("activity_id",
						String.valueOf(model.activity_id));
				cv.put("id", String.valueOf(model.id));
				cv.put("img_url", model.img_url);
				cv.put("prize_certificatenum",
						model.prize_certificatenum);
				cv.put("prize_cost",
						String.valueOf(model.prize_cost));
				cv.put("prize_description", model.prize_description);
				cv.put("prize_name", model.prize_name);
				cv.put("user_id", model.user_id);
				cv.put("winprize_description", model.winprize_description);
				cv.put("winprize_time", model.winprize_time);
				cv.put("prize_end_date", model.prize_end_date);
				cv.put("prize_start_date",
						model.prize_start_date);
				cv.put("certificatenum_url", model.certificatenum_url);
				cv.put("winprize_time", model.winprize_time);
				// Takes expiry_result from the model, or from status when that is empty. For
				// example, expiry_result "" with status "X" stores "X"; if both are empty, the
				// column is left out.
				if (!TextUtils.isEmpty(model.expiry_result))
					cv.put("expiry_result",
							model.expiry_result);
				else if (!TextUtils.isEmpty(model.status))
					cv.put("expiry_result", model.status);
				cv.put("read_flag",
						String.valueOf(model.read_flag));
				cv.put("is_virtual", model.is_virtual);
				ret = cv;
			}
		}
		return ret;
	}

	/**
	 * Inserts one gift only when coverModelToValue accepts it; a rejected item causes no resolver
	 * call.
	 */
	public void insertGift(TreasureBoxItem treasureBoxModel) {
		Uri contentUri = Uri.withAppendedPath(DBTableGifts.URI_TABLE_GIFTS,
				"/GIFT_INSERT");
		ContentValues cv = coverModelToValue(treasureBoxModel);
		if (null != cv) {
			LogUtil.log("b619", "contentValue = " + cv.toString());
			Uri uri = mResolver.insert(contentUri, cv);
			long insertId = -1;
			if (null != uri)
				insertId = Long.valueOf(uri.getLastPathSegment());
		}
	}

	/**
	 * Queues one insert per accepted item and applies them all in one applyBatch on the provider
	 * authority. The result is the number queued: 5 items with 2 missing a win time give 3. The
	 * result drops to 0 if the batch throws.
	 */
	public int insertGifts(List<TreasureBoxItem> giftList) {
		int count = 0;
		Uri contentUri = Uri.withAppendedPath(DBTableGifts.URI_TABLE_GIFTS,
				"GIFTS_INSERT");
		if (null == giftList || 0 == giftList.size()) {
			LogUtil.log(TAG, "No gifts information need to be saved.");
		} else {
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			for (TreasureBoxItem giftItem : giftList) {
				ContentValues cv = coverModelToValue(giftItem);
				if (null != cv) {
					operationList.add(ContentProviderOperation
							.newInsert(contentUri).withValues(cv).build());
					count++;
				}
			}
			try {
				mResolver.applyBatch(
						"com.dalnovex.goutong.database",
						operationList);
			} catch (RemoteException e) {
				Log.w(TAG, "Insert gifts into database failed: " + e);
				count = 0;
			} catch (OperationApplicationException e) {
				Log.w(TAG, "Insert gifts into database failed: " + e);
				count = 0;
			}
		}
		return count;
	}

	/**
	 * Hands the cursor to the callback on the calling thread. The cursor may be null, and it is
	 * not closed here.
	 */
	public boolean queryGiftByKey(String id,
			DatabaseCallback.CursorQueryerCallBack callBack) {
		Uri uri = Uri.withAppendedPath(DBTableGifts.URI_TABLE_GIFTS,
				"/item/" + id);
		Cursor giftCursor = mResolver.query(uri, null, null, null, null);
		callBack.onQueryComplete(giftCursor);
		return false;
	}

	/**
	 * Puts skip and rowcount into the path, so 20 and 10 give /list/20/10. The cursor goes to the
	 * callback unclosed.
	 */
	public boolean queryGiftByPage(int skip, int rowcount,
			DatabaseCallback.CursorQueryerCallBack callBack) {
		Uri uri = Uri.withAppendedPath(DBTableGifts.URI_TABLE_GIFTS,
				"/list/" + skip + "/" + rowcount);
		Cursor giftCursor = mResolver.query(uri, null, null, null, null);
		callBack.onQueryComplete(giftCursor);
		return false;
	}

	/**
	 * Reads column 0 of the first row as the count, which gives 0 for a null cursor or no rows.
	 */
	public int queryGiftUnreadCount() {
		int ret = 0;
		Uri uri = Uri.withAppendedPath(DBTableGifts.URI_TABLE_GIFTS,
				"GIFT_QUERY_UNREAD");
		Cursor cursor = mResolver.query(uri, null, null, null, null);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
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
	 * The provider picks the row from the id in the path rather than from a selection.
	 */
	public int updateExprityStatus(String giftId, String expiryResult) {
		Uri uri = Uri.withAppendedPath(DBTableGifts.URI_TABLE_GIFTS,
				"GIFTS_UPDATE_EXPIRY_RESULT/" + giftId);
		ContentValues cv = new ContentValues();
		cv.put("expiry_result", expiryResult);
		return mResolver.update(uri, cv, null, null);
	}

	public int updateUnreadStatus() {
		Uri uri = Uri.withAppendedPath(DBTableGifts.URI_TABLE_GIFTS,
				"GIFTS_UPDATE_UNREND");
		int ret = mResolver.update(uri, setReadFlagValue(), null, null);
		return ret;
	}

	/**
	 * Rewrites the row with the same columns an insert of this model would write.
	 */
	public int updateWholeGift(String id, TreasureBoxItem treasureBoxModel) {
		Uri uri = Uri.withAppendedPath(DBTableGifts.URI_TABLE_GIFTS,
				"GIFTS_UPDATE_WHOLE_GIFT/" + id);
		return mResolver.update(uri, coverModelToValue(treasureBoxModel),
				null, null);
	}
}
