/*
 * Mirrors a city feed's question threads into a local content-provider table keyed by the peer
 * column. Reading turns each cursor row into a CityQuestionModel one column at a time, and writing
 * turns a model back into ContentValues over the same 27 columns. updateMainQuestionThreadList
 * loads the peers already stored through getAllCityQuestion and passes them with the incoming
 * models to createInsertOrUpdateOperations. That method picks an update or an insert for each
 * model, and all the operations run in one applyBatch call. The single shared instance comes from
 * getInstance, which also sets the context and resolver that every query and batch depends on.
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

import com.dalnovex.goutong.db.DBTableMainQuestionThread;
import com.dalnovex.goutong.model.CityQuestionModel;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.ServerDateFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed cursor reads and string puts go through the inherited mDataAdapter, and provider access
 * goes through the inherited mResolver and defaultQuery.
 */
public class MainCityQuestionDbAdapter extends BaseDbAdapter {
    private static final String TAG = "MainCityQuestionDbAdapter";

    /**
     * Created once by getInstance and reused by every later call.
     */
    private static MainCityQuestionDbAdapter sInstance;

    /**
     * Private so the only way to get an instance is getInstance, which also sets the resolver that
     * this constructor leaves unset.
     */
    private MainCityQuestionDbAdapter() {
        mDateFormat = new ServerDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /**
     * 把从数据库读取的cursor转化成CityQuestionModel
     *
     * @param cursor
     * @return
     */
    private CityQuestionModel convertToQuestionThread(Cursor cursor) {
        // A null cursor gives null rather than an empty model, and convertToQuestionThreadList
        // drops such nulls.
        if (cursor == null) {
            Log.e(TAG, "cursor is null in convertToQuestion");
            return null;
        }
        // Reads only the row the cursor currently points at and never moves it, so the caller
        // positions and advances the cursor.
        CityQuestionModel questionThread = new CityQuestionModel();
        questionThread.setPeer((String) mDataAdapter.getValueFromCursor(cursor,
                "peer", DataAdapter.DataType.DT_STRING));
        questionThread.setSystemUid((String) mDataAdapter.getValueFromCursor(cursor,
                "system_user_id", DataAdapter.DataType.DT_STRING));
        questionThread.setQuestionTitle((String) mDataAdapter.getValueFromCursor(cursor,
                "question_title", DataAdapter.DataType.DT_STRING));
        questionThread.setReviewStatus((Integer) mDataAdapter.getValueFromCursor(cursor,
                "review_status", DataAdapter.DataType.DT_INT));
        questionThread.setUnreadCount((Integer) mDataAdapter.getValueFromCursor(cursor,
                "unread_count", DataAdapter.DataType.DT_INT));
        questionThread.setCreateTime((String) mDataAdapter.getValueFromCursor(cursor,
                "created_time", DataAdapter.DataType.DT_STRING));
        questionThread.setSolveStatus((Integer) mDataAdapter.getValueFromCursor(cursor,
                "solve_status", DataAdapter.DataType.DT_INT));
        questionThread.setPrice((Integer) mDataAdapter.getValueFromCursor(cursor,
                "price", DataAdapter.DataType.DT_INT));
        questionThread.setNickName((String) mDataAdapter.getValueFromCursor(cursor,
                "nick_name", DataAdapter.DataType.DT_STRING));
        questionThread.setOwnerMsisdn((String) mDataAdapter.getValueFromCursor(cursor,
                "owner_msisdn", DataAdapter.DataType.DT_STRING));
        questionThread.setOwnerAvatarPath((String) mDataAdapter.getValueFromCursor(cursor,
                "owner_avatar_path", DataAdapter.DataType.DT_STRING));
        questionThread.setOwnerAddress((String) mDataAdapter.getValueFromCursor(cursor,
                "owner_address", DataAdapter.DataType.DT_STRING));
        questionThread.setModifiedTime((String) mDataAdapter.getValueFromCursor(cursor,
                "modified_time", DataAdapter.DataType.DT_STRING));
        questionThread.setSortTime((String) mDataAdapter.getValueFromCursor(cursor,
                "sort_time", DataAdapter.DataType.DT_STRING));
        questionThread.setAddress((String) mDataAdapter.getValueFromCursor(cursor,
                "address", DataAdapter.DataType.DT_STRING));
        questionThread.setPushCount((Integer) mDataAdapter.getValueFromCursor(cursor,
                "push_count", DataAdapter.DataType.DT_INT));
        questionThread.setQuestionScope((String) mDataAdapter.getValueFromCursor(cursor,
                "question_scope", DataAdapter.DataType.DT_STRING));
        questionThread.setIsMyQuestion((Integer) mDataAdapter.getValueFromCursor(cursor,
                "is_myquestion", DataAdapter.DataType.DT_INT));
        questionThread.setIsSos((Integer) mDataAdapter.getValueFromCursor(cursor,
                "is_sos", DataAdapter.DataType.DT_INT));
        questionThread.setIsUnread((Integer) mDataAdapter.getValueFromCursor(cursor,
                "is_unread", DataAdapter.DataType.DT_INT));
        questionThread.setIsMyanswer((Integer) mDataAdapter.getValueFromCursor(cursor,
                "is_myanswer", DataAdapter.DataType.DT_INT));
        questionThread.setLocalAnswer((Integer) mDataAdapter.getValueFromCursor(cursor,
                "local_answer", DataAdapter.DataType.DT_INT));
        questionThread.setAnswerCount((Integer) mDataAdapter.getValueFromCursor(cursor,
                "answer_count", DataAdapter.DataType.DT_INT));
        questionThread.setTimeRemaining((String) mDataAdapter.getValueFromCursor(cursor,
                "time_remaining", DataAdapter.DataType.DT_STRING));
        questionThread.setImgUrls((String) mDataAdapter.getValueFromCursor(cursor,
                "img_urls", DataAdapter.DataType.DT_STRING));
        questionThread.setIsAccepted((Integer) mDataAdapter.getValueFromCursor(cursor,
                "is_accepted", DataAdapter.DataType.DT_INT));

        questionThread.setIsTop((Integer) mDataAdapter.getValueFromCursor(cursor,
                "is_top", DataAdapter.DataType.DT_INT));

        return questionThread;
    }
    /**
     * 将从数据库读取的cursor 转化成CityQuestionModel 集合
     *
     * @param cursor
     * @return
     */
    private List<CityQuestionModel> convertToQuestionThreadList(Cursor cursor) {
        List<CityQuestionModel> questionList = new ArrayList<>();
        if (cursor != null) {
            // The do-while reads the current row before moving, so the cursor must already sit on
            // a valid first row, as getMainQuestionThreadByPage ensures with moveToFirst before
            // calling.
            do {
                CityQuestionModel questionThread = convertToQuestionThread(cursor);
                if (questionThread != null) {
                    questionList.add(questionThread);
                }
            } while (cursor.moveToNext());
        }
        return questionList;
    }
    /**
     * 将CityQuestionModel 对象装换成ContentValues，以便更新和插入时用
     *
     * @param questionThreadModel
     * @return
     */
    private ContentValues convertToValues(CityQuestionModel questionThreadModel) {
        // Writes the same 27 columns that convertToQuestionThread reads, so a stored model reads
        // back with the same fields, except is_sos as noted below.
        ContentValues values = new ContentValues();
        mDataAdapter.putStringToValues(values, "peer", questionThreadModel.getPeer());
        mDataAdapter.putStringToValues(values,"system_user_id", questionThreadModel.getSystemUid());
        mDataAdapter.putStringToValues(values,"question_title", questionThreadModel.getQuestionTitle());
        mDataAdapter.putStringToValues(values,"created_time", questionThreadModel.getCreateTime());
        mDataAdapter.putStringToValues(values,"nick_name", questionThreadModel.getNickName());
        mDataAdapter.putStringToValues(values,"owner_msisdn", questionThreadModel.getOwnerMsisdn());
        mDataAdapter.putStringToValues(values,"owner_avatar_path", questionThreadModel.getOwnerAvatarPath());
        mDataAdapter.putStringToValues(values,"owner_address", questionThreadModel.getOwnerAddress());
        mDataAdapter.putStringToValues(values,"modified_time", questionThreadModel.getModifiedTime());
        mDataAdapter.putStringToValues(values,"sort_time", questionThreadModel.getSortTime());
        mDataAdapter.putStringToValues(values,"address", questionThreadModel.getAddress());
        values.put("review_status", questionThreadModel.getReviewStatus());
        values.put("unread_count", questionThreadModel.getUnreadCount());
        values.put("solve_status", questionThreadModel.getSolveStatus());
        values.put("price", questionThreadModel.getPrice());
        values.put("push_count", questionThreadModel.getPushCount());
        values.put("question_scope", questionThreadModel.getQuestionScope());
        values.put("is_myquestion", questionThreadModel.getIsMyQuestion());
        // A negative is_sos is left out of the values, so an update keeps the stored is_sos: a
        // model with is_sos -1 updates every other column but not that one.
        if(questionThreadModel.getIsSos()>=0)
            values.put("is_sos", questionThreadModel.getIsSos());
        values.put("is_myanswer", questionThreadModel.getIsMyanswer());
        values.put("local_answer", questionThreadModel.getLocalAnswer());
        values.put("time_remaining", questionThreadModel.getTimeRemaining());
        values.put("img_urls", questionThreadModel.getImgUrls());
        values.put("answer_count", questionThreadModel.getAnswerCount());
        values.put("is_unread", questionThreadModel.getIsUnread());
        values.put("is_top", questionThreadModel.getIsTop());
        values.put("is_accepted", questionThreadModel.getIsAccepted());
        return values;
    }

    /**
     * @param insertedPhoneNumbers peers already stored in the local database
     * @param models               questions to save
     * @return
     */
    private List<ContentProviderOperation> createInsertOrUpdateOperations(List<String> insertedPhoneNumbers, List<CityQuestionModel> models) {
        // Null models yield null instead of an empty list; the only caller here has already
        // rejected null and empty input.
        if (models == null) {
            return null;
        }
        // for insert
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder = null;
        ContentValues values = null;
        Uri table = DBTableMainQuestionThread.URI_TABLE_CITY_QUESTION_THREAD;
        // for update
        Uri rowUri = null;
        String itemUsername = null;
        // insertedPhoneNumbers is changed in place: each peer that gets an update is removed from
        // it, so a second model with the same peer later in the same list is queued as an insert.
        for (CityQuestionModel model : models) {
            // check the data in local database
            itemUsername = model.getPeer();
            // Models without a peer are skipped, because peer is both the match key and part of
            // the row URI.
            if (TextUtils.isEmpty(itemUsername)) {
                continue;
            }
            if (insertedPhoneNumbers != null && insertedPhoneNumbers.contains(itemUsername)) {
                // prepare update
                rowUri = Uri.withAppendedPath(
                        DBTableMainQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "questionthread/" + itemUsername);
                values = convertToValues(model);
                builder = ContentProviderOperation.newUpdate(rowUri).withValues(values);
                operations.add(builder.build());
                if(values!=null)
                    insertedPhoneNumbers.remove(itemUsername);
            } else {
                // prepare insert
                values = convertToValues(model);
                if (values!=null){
                    // Inserts go to the table URI itself, while updates address a single row by
                    // peer.
                    builder = ContentProviderOperation.newInsert(table).withValues(values);
                    operations.add(builder.build());
                }
            }
        }
        // Operations keep the order of the input list, and applyBatch runs them in that order.
        return operations;
    }
    /**
     * Get the instance of MainCityQuestionDbAdapter instance.
     *
     * @param context The context of the application.
     * @return The instance of MainCityQuestionDbAdapter instance.
     */
    public static synchronized MainCityQuestionDbAdapter getInstance(Context context) {
        // Synchronized so that concurrent first calls still create only one instance.
        if (sInstance == null) {
            sInstance = new MainCityQuestionDbAdapter();
        }
        // Every call replaces the context and resolver with ones taken from the application
        // context, so the latest caller's context wins, and the singleton never holds a
        // short-lived context such as an Activity.
        sInstance.mContext = context.getApplicationContext();
        sInstance.mResolver = sInstance.mContext.getContentResolver();

        return sInstance;
    }

    /**
     * 查询数据库广场表格中的所有问题
     *
     * @param callback
     * @return
     */
    public boolean getAllCityQuestion(final DatabaseCallback.CursorQueryerCallBack callback) {
        // Runs the query synchronously and hands the cursor, possibly null, to the callback on the
        // calling thread. The callback owns the cursor and must close it, and the method returns
        // false in every case.
        Uri queryUri = Uri.withAppendedPath(DBTableMainQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "/alllist");
        Cursor cursor = mResolver.query(queryUri, null, null, null, null);
        callback.onQueryComplete(cursor);
        return false;
    }

    /**
     * 从数据库中以分页的形式查询问题列表
     *
     * @param pageIndex    页索引
     * @param itemsPerPage 每页的条数
     * @return 查询到的问题列表
     */
    public List<CityQuestionModel > getMainQuestionThreadByPage(final int pageIndex, final int itemsPerPage) {
        // The page is encoded in the path: pageIndex 2 and itemsPerPage 20 give list/2/20 under
        // the table URI.
        Uri queryUri = Uri.withAppendedPath(DBTableMainQuestionThread.URI_TABLE_CITY_QUESTION_THREAD, "list/" + pageIndex + "/" + itemsPerPage);
        Cursor cursor = defaultQuery(queryUri);
        List<CityQuestionModel > questionList = null;
        // Returns null, not an empty list, when the query gives no cursor or the page has no rows;
        // a non-null cursor is closed on both paths.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                questionList = convertToQuestionThreadList(cursor);
            }
            cursor.close();
        }
        return questionList;
    }

    /**
     * 更新广场问题列表
     *
     * @param models 更新的问题列表
     */
    public void updateMainQuestionThreadList(final List<CityQuestionModel > models) {
        // Null or empty input returns before any query, so no batch is applied.
        if (models == null || models.size() == 0) {
            LogUtil.log(TAG, "No my question information need to be saved.");
            return;
        }
        getAllCityQuestion(new DatabaseCallback.CursorQueryerCallBack() {
            @Override
            public void onQueryComplete(Cursor cursor) {
                // Collects the peer of every stored row, and finishes before the cursor is closed
                // because a closed cursor cannot be read.
                List<String> insertedPhoneNumbers = new ArrayList<>();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            insertedPhoneNumbers.add(cursor.getString(cursor.getColumnIndex("peer")));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                // models is non-null here, so the result is the ArrayList built in
                // createInsertOrUpdateOperations and the cast below holds.
                List<ContentProviderOperation> operations = createInsertOrUpdateOperations(insertedPhoneNumbers, models);
                try {
                    // The authority string must name the provider that owns the table URI. Either
                    // exception is only logged, and the method still returns normally to its
                    // caller.
                    mResolver.applyBatch("com.dalnovex.goutong.database", (ArrayList<ContentProviderOperation>) operations);
                } catch (RemoteException e) {
                    Log.w(TAG, "Refresh friend's information failed: " + e);
                } catch (OperationApplicationException e) {
                    Log.w(TAG, "Refresh friend's information failed: " + e);
                }
            }
        });
    }
}
