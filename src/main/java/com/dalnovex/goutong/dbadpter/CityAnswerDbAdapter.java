/*
 * Keeps the locally stored answers of a city conversation in sync through a content provider,
 * converting between CityAnswerModel objects and column values. Reads query URIs under the answer
 * table, such as "alllist/<peer>", and turn each cursor row into a model; writes build
 * ContentValues from a model and insert or update by URI. insertOrUpdateCityAnwsers ties these
 * together: it fetches the answer IDs already stored for a peer, pairs each incoming answer with
 * an update or an insert operation, and applies them all as one provider batch.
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

import com.dalnovex.goutong.db.DBTableCityAnswer;
import com.dalnovex.goutong.model.CityAnswerModel;
import com.dalnovex.goutong.utils.ServerDateFormat;

import java.util.ArrayList;
import java.util.List;

public class CityAnswerDbAdapter extends BaseDbAdapter {

    private static CityAnswerDbAdapter      sInstance = null;
    private static final String TAG = "CityAnswerDbAdapter";
    /**
     * Creates the instance once, and each call refreshes the context and resolver from the
     * application context.
     */
    public static synchronized CityAnswerDbAdapter getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new CityAnswerDbAdapter();
        }
        sInstance.mContext = context.getApplicationContext();
        sInstance.mResolver = sInstance.mContext.getContentResolver();
        return sInstance;
    }

    /**
     * Precondition: the cursor already sits on a row, because the do-while converts the current
     * row before moving; callers call moveToFirst first.
     */
    private List<CityAnswerModel> convertToAnswerList(Cursor cursor) {
        List<CityAnswerModel> results = new ArrayList<CityAnswerModel>();
        if (null != cursor) {
            do {
                CityAnswerModel answer = convertToCityAnswer(cursor);
                if (null != answer) {
                    results.add(answer);
                }
            } while (cursor.moveToNext());
        }
        return results;
    }

    /**
     * String fields are written only when they are non-empty, while the integer fields and
     * answer_id are always written from the model.
     */
    private ContentValues convertToValues(CityAnswerModel answer) {

        ContentValues values = new ContentValues();

        mDataAdapter.putStringToValues(values, "peer", answer.getPeer());
        mDataAdapter.putStringToValues(values, "system_user_id", answer.getSystemUid());
        mDataAdapter.putStringToValues(values, "owner_msisdn",answer.getOwnerMsisdn());
        mDataAdapter.putStringToValues(values, "text_content",answer.getTextContent());
        mDataAdapter.putStringToValues(values, "nick_name",answer.getNickname());
        mDataAdapter.putStringToValues(values, "top_time",answer.getTopTime());

        values.put("is_accepted",answer.getIsAccepted());
        values.put("is_top", answer.getIsTop());
        values.put("screening_number",answer.getScreening_number());
        values.put("coin_count", answer.getCoinCount());
            values.put("answer_id", answer.getAnswerID());
            mDataAdapter.putStringToValues(values, "created_time", answer.getCreateTime());
            values.put("sr_type", answer.getSrType());
            values.put("is_read", answer.getIsRead());
            mDataAdapter.putStringToValues(values, "owner_avatar_path", answer.getOwnerAvatarPath());

        return values;
    }

    /**
     * Columns absent from the cursor read as 0 for integer fields and as null for strings, via
     * getValueFromCursor.
     */
    private CityAnswerModel convertToCityAnswer(Cursor cursor) {
        if (null == cursor) {
            Log.e(TAG, "cursor is null in convertToQuestion");
            return null;
        }

        CityAnswerModel model = new CityAnswerModel();
        model.setPeer((String) mDataAdapter.getValueFromCursor(cursor, "peer", DataAdapter.DataType.DT_STRING));
        model.setAnswerID((Integer)mDataAdapter.getValueFromCursor(cursor,"answer_id", DataAdapter.DataType.DT_INT));
        model.setSystemUid((String) mDataAdapter.getValueFromCursor(cursor, "system_user_id", DataAdapter.DataType.DT_STRING));
        model.setNickname((String) mDataAdapter.getValueFromCursor(cursor, "nick_name", DataAdapter.DataType.DT_STRING));
        model.setOwnerMsisdn((String)mDataAdapter.getValueFromCursor(cursor,"owner_msisdn", DataAdapter.DataType.DT_STRING));
        model.setTextContent((String)mDataAdapter.getValueFromCursor(cursor,"text_content", DataAdapter.DataType.DT_STRING));
        model.setCreateTime((String)mDataAdapter.getValueFromCursor(cursor,"created_time", DataAdapter.DataType.DT_STRING));
        model.setSrType((Integer)mDataAdapter.getValueFromCursor(cursor,"sr_type", DataAdapter.DataType.DT_INT));
        model.setOwnerAvatarPath((String)mDataAdapter.getValueFromCursor(cursor,"owner_avatar_path", DataAdapter.DataType.DT_STRING));
        model.setTopTime((String)mDataAdapter.getValueFromCursor(cursor,"top_time", DataAdapter.DataType.DT_STRING));

        model.setIsRead((Integer)mDataAdapter.getValueFromCursor(cursor,"is_read", DataAdapter.DataType.DT_INT));
        model.setIsAccepted((Integer)mDataAdapter.getValueFromCursor(cursor,"is_accepted", DataAdapter.DataType.DT_INT));
        model.setIsTop((Integer)mDataAdapter.getValueFromCursor(cursor,"is_top", DataAdapter.DataType.DT_INT));

        model.setScreening_number((Integer)mDataAdapter.getValueFromCursor(cursor,"screening_number", DataAdapter.DataType.DT_INT));
        model.setIsTop((Integer)mDataAdapter.getValueFromCursor(cursor,"is_top", DataAdapter.DataType.DT_INT));
        model.setCoinCount((Integer)mDataAdapter.getValueFromCursor(cursor,"coin_count", DataAdapter.DataType.DT_INT));

        return model;
    }
    /**
     * Builds each full model only to read its answer ID, which is turned into a string such as 42
     * -> "42" so that it matches String.valueOf in UpdateOperations.
     */
    private List<String> convertToAnswerIDList(Cursor cursor) {
        List<String> results = new ArrayList<String>();
        if (null != cursor) {
            do {
                CityAnswerModel answer = convertToCityAnswer(cursor);
                if (null != answer) {
                    results.add(answer.getAnswerID() + "");
                }
            } while (cursor.moveToNext());
        }
        return results;
    }
    public interface SendReceiveType {
        int SEND = 0;
        int RECEIVE = 1;
    }

    /**
     * Returns null, not an empty list, when peer is empty, when the query returns no cursor, or
     * when no row matches.
     */
    public List<CityAnswerModel> getAllCityAnswer(String peer) {
        List<CityAnswerModel> allAnswer = null;
        if (!TextUtils.isEmpty(peer)) {
            Uri uri = null;
            uri = Uri.withAppendedPath(DBTableCityAnswer.URI_TABLE_CITY_ANSWER,"alllist/"+peer);
            Cursor cursor = defaultQuery(uri);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    allAnswer = convertToAnswerList(cursor);
                }
                cursor.close();
            }
        }
        return allAnswer;
    }
    /**
     * Does the same lookup as getAllCityAnswer but keeps only the answer IDs; a null result here
     * makes UpdateOperations insert every answer.
     */
    public List<String> getAllCityAnswerByPeer(String peer) {
        List<String> allAnswer = null;
        if (!TextUtils.isEmpty(peer)) {
            Uri uri = null;
            uri = Uri.withAppendedPath(DBTableCityAnswer.URI_TABLE_CITY_ANSWER,"alllist/"+peer);
            Cursor cursor = defaultQuery(uri);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    allAnswer = convertToAnswerIDList(cursor);
                }
                cursor.close();
            }
        }
        return allAnswer;
    }
    /**
     * A null or empty answer list returns at once, with no query and no batch.
     */
    public void insertOrUpdateCityAnwsers(String peer, List<CityAnswerModel> answers) {
        if (null == answers || 0 == answers.size()) {
            Log.d(TAG, "No question's information need to be saved.");
            return;
        }

        // UpdateOperations consumes this list, removing each ID it matches.
        List<String> currentAnswerIDs = getAllCityAnswerByPeer(peer);
        List<ContentProviderOperation> ops = UpdateOperations(currentAnswerIDs, answers);
        try {
            // The cast holds because UpdateOperations builds an ArrayList; the batch goes to the
            // "com.dalnovex.goutong.database" authority, and on either exception the method logs
            // the failure and returns normally.
            mResolver.applyBatch("com.dalnovex.goutong.database", (ArrayList<ContentProviderOperation>)ops);
        } catch (RemoteException e) {
            Log.w(TAG, "Refresh friend's information failed: " + e);
        } catch (OperationApplicationException e) {
            Log.w(TAG, "Refresh friend's information failed: " + e);
        }
    }

    // Answers already stored for the peer are updated, all others are inserted.
    private List<ContentProviderOperation> UpdateOperations(List<String> currentAnswerIDs, List<CityAnswerModel> answers) {
        List<ContentProviderOperation> ops = null;
        if(answers == null) {
            return ops;
        }

        ops = new ArrayList<ContentProviderOperation>();
        Uri uri = Uri.withAppendedPath(DBTableCityAnswer.URI_TABLE_CITY_ANSWER,
                "insert");
        for (CityAnswerModel answer : answers) {
            String answerId = String.valueOf(answer.getAnswerID());
            // Example: stored IDs ["3", "5"] with incoming answers 5 then 7 give an update on
            // "update/5" and an insert for 7; with a null ID list, every answer is inserted.
            if (null != currentAnswerIDs && currentAnswerIDs.contains(answerId)) {
                ContentValues values = convertToValues(answer);
                Uri updateUri = Uri.withAppendedPath(
                        DBTableCityAnswer.URI_TABLE_CITY_ANSWER,
                        "update/" + answerId);
                ContentProviderOperation oper = ContentProviderOperation
                        .newUpdate(updateUri).withValues(values).build();
                ops.add(oper);
                // Because the matched ID is removed, a second incoming answer with the same ID
                // falls through to an insert.
                currentAnswerIDs.remove(answerId);
            } else {
                ContentValues values = convertToValues(answer);

                ContentProviderOperation oper = ContentProviderOperation
                        .newInsert(uri).withValues(values).build();
                ops.add(oper);
            }
        }
        return ops;
    }

    /**
     * Returns the new row ID parsed from the last segment of the URI the provider returns, or -1
     * for a null answer.
     */
    public long insertAnswer(CityAnswerModel answer) {
        if (null == answer) {
            Log.w(TAG, "Save question failed.");
            return -1;
        }

        Uri uri = DBTableCityAnswer.URI_TABLE_CITY_ANSWER;
        ContentValues values = convertToValues(answer);
        if (null != values) {
            Uri ret = mResolver.insert(uri, values);
            return Long.valueOf(ret.getLastPathSegment());
        }
        return -1;
    }

    /**
     * Targets the row by peer and answer ID, for example "search/p1/42", and returns the number of
     * rows the provider reports as updated.
     */
    public int updateCityAnswer(CityAnswerModel answer) {
        ContentValues values = convertToValues(answer);
        if (null == values) {
            return 0;
        }

        int answerId = answer.getAnswerID();
        String peer = answer.getPeer();
        Uri uri = Uri.withAppendedPath(DBTableCityAnswer.URI_TABLE_CITY_ANSWER,
                "search/" + peer + "/" + answerId);

        return mResolver.update(uri, values, null, null);
    }

    /**
     * Reads only the first row at the given URI, and returns null when there is no cursor or no
     * row.
     */
    public CityAnswerModel getCityAnswerModel(Uri uri) {
        CityAnswerModel model = null;
        Cursor cursor = defaultQuery(uri);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                model = convertToCityAnswer(cursor);
            }
            cursor.close();
        }
        return model;
    }

    /**
     * Replaces the base class's default date format with a pattern for ISO-style UTC timestamps
     * that include milliseconds.
     */
    private CityAnswerDbAdapter() {
        mDateFormat = new ServerDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }
}
