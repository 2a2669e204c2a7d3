/*
 * Reads and writes question data through the app's content resolver: single questions, question
 * threads and "my question" threads, each reached by a table URI with path segments appended. One
 * process-wide instance comes from getInstance, which must be called before any other method
 * because it binds the context and resolver the queries and writes use. Cursor rows become models
 * through the convertTo* readers, and models become ContentValues through the convertToValues and
 * convertToUpdateValues writers. Bulk saves first read the peers already stored, build insert
 * operations only for new peers, and apply them as one batch; single saves look for an existing
 * row and then either update it or insert.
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

import com.dalnovex.goutong.db.DBTableMessages;
import com.dalnovex.goutong.db.DBTableMyQuestionThread;
import com.dalnovex.goutong.db.DBTableQuestion;
import com.dalnovex.goutong.db.DBTableQuestionThread;
import com.dalnovex.goutong.model.MessageThreadModel;
import com.dalnovex.goutong.model.QuestionModel;
import com.dalnovex.goutong.model.QuestionThreadModel;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.ServerDateFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Title: 提问数据库操作类
 */
public class QuestionDbAdapter extends BaseDbAdapter {
    /**
     * Log标签
     */
    private static final String TAG = "QuestionDbAdapter";

    // 唯一实例对象
    private static QuestionDbAdapter sInstance;

    // 单例实现
    private QuestionDbAdapter() {
        // The pattern has a literal T between date and time, three millisecond digits and a
        // literal trailing Z, so strings look like 2000-01-01T08:30:00.000Z in shape.
        mDateFormat = new ServerDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /**
     * Builds a message-thread summary from the current cursor row without moving the cursor; the
     * column holding the last message depends on message_type.
     */
    private MessageThreadModel convertToMessageThread(Cursor cursor) {
        MessageThreadModel model = new MessageThreadModel();
        model.setFriendId((String) mDataAdapter.getValueFromCursor(cursor,
                "peer", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
        // Types 1 and 2 take thumbnail_path and type 0 takes text_content; any other type leaves
        // the last message id unset. The cast unboxes, so the value returned for message_type must
        // be a non-null Integer.
        switch ((Integer) mDataAdapter.getValueFromCursor(cursor,
                "message_type", BaseDbAdapter.DataAdapter.DataType.DT_INT)) {
            case 1:
            case 2:
                model.setLastMsgId((String) mDataAdapter.getValueFromCursor(cursor,
                        "thumbnail_path",
                        BaseDbAdapter.DataAdapter.DataType.DT_STRING));
                break;
            case 0:
                model.setLastMsgId((String) mDataAdapter.getValueFromCursor(cursor,
                        "text_content",
                        BaseDbAdapter.DataAdapter.DataType.DT_STRING));
                break;
        }
        model.setFriendDisplayName((String) mDataAdapter.getValueFromCursor(cursor,
                "screen_name", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
        // rs_time is read as a long and turned into a string by mDateFormat, so the model holds a
        // formatted time rather than the raw number.
        long timestamp = (Long) mDataAdapter.getValueFromCursor(cursor,
                "rs_time", BaseDbAdapter.DataAdapter.DataType.DT_LONG);
        model.setLastMsgTimestamp(mDateFormat.getUTCDateString(timestamp));
        model.setUnreadMsgCount((Integer) mDataAdapter.getValueFromCursor(cursor,
                "unread_count", BaseDbAdapter.DataAdapter.DataType.DT_INT));
        return model;
    }

    /**
     * 方法描述： 将cursor结果集转换成实体
     *
     * @param cursor
     */
    private QuestionModel convertToQuestion(Cursor cursor) {
        // Reads only the row the cursor is on and never moves it; a null cursor is logged and
        // gives null rather than an empty model.
        QuestionModel model = null;
        if (cursor == null) {
            Log.e(TAG, "cursor is null in convertToQuestion");
        } else {
            model = new QuestionModel();
            model.setPeer((String) mDataAdapter.getValueFromCursor(cursor,
                    "peer", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setAnswerID((Integer) mDataAdapter.getValueFromCursor(cursor,
                    "answer_id", BaseDbAdapter.DataAdapter.DataType.DT_INT));
            model.setSystemUid((String) mDataAdapter.getValueFromCursor(cursor,
                    "system_user_id", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setNickname((String) mDataAdapter.getValueFromCursor(cursor,
                    "nick_name", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setOwnerMsisdn((String) mDataAdapter.getValueFromCursor(cursor,
                    "owner_msisdn", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setTextContent((String) mDataAdapter.getValueFromCursor(cursor,
                    "text_content", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setCreateTime((String) mDataAdapter.getValueFromCursor(cursor,
                    "created_time", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setSrType((Integer) mDataAdapter.getValueFromCursor(cursor,
                    "sr_type", BaseDbAdapter.DataAdapter.DataType.DT_INT));
            model.setOwnerAvatarPath((String) mDataAdapter.getValueFromCursor(cursor,
                    "owner_avatar_path", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setIsRead((Integer) mDataAdapter.getValueFromCursor(cursor,
                    "is_read", BaseDbAdapter.DataAdapter.DataType.DT_INT));
        }
        return model;
    }

    /**
     * 方法描述：将cursor结果集（从当前位置起）转换成实体列表
     *
     * @param cursor
     */
    private List<QuestionModel> convertToQuestionList(Cursor cursor) {
        // The do-while reads the current row before advancing, so the caller must already have
        // moved the cursor onto a row (the callers here call moveToFirst first); a null cursor
        // gives an empty list.
        List<QuestionModel> list = new ArrayList<QuestionModel>();
        if (cursor != null) {
            do {
                QuestionModel model = convertToQuestion(cursor);
                if (model != null) {
                    list.add(model);
                }
            } while (cursor.moveToNext());
        }
        return list;
    }

    /**
     * 方法描述： 将cursor结果集转换成实体
     *
     * @param cursor
     */
    private QuestionThreadModel convertToQuestionThread(Cursor cursor) {
        // Same pattern as convertToQuestion but for the thread columns: the current row is mapped
        // field by field, and a null cursor is logged and gives null.
        QuestionThreadModel model = null;
        if (cursor == null) {
            Log.e(TAG, "cursor is null in convertToQuestion");
        } else {
            model = new QuestionThreadModel();
            model.setPeer((String) mDataAdapter.getValueFromCursor(cursor,
                    "peer", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setSystemUid((String) mDataAdapter.getValueFromCursor(cursor,
                    "system_user_id", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setNickName((String) mDataAdapter.getValueFromCursor(cursor,
                    "nick_name", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setOwnerMsisdn((String) mDataAdapter.getValueFromCursor(cursor,
                    "owner_msisdn", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setCreateTime((String) mDataAdapter.getValueFromCursor(cursor,
                    "created_time", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setUnreadCount((Integer) mDataAdapter.getValueFromCursor(cursor,
                    "unread_count", BaseDbAdapter.DataAdapter.DataType.DT_INT));
            model.setOwnerAvatarPath((String) mDataAdapter.getValueFromCursor(cursor,
                    "owner_avatar_path", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setQuestionTitle((String) mDataAdapter.getValueFromCursor(cursor,
                    "question_title", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setLastTextContent((String) mDataAdapter.getValueFromCursor(cursor,
                    "last_text_content", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setModifiedTime((String) mDataAdapter.getValueFromCursor(cursor,
                    "modified_time", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setSortTime((String) mDataAdapter.getValueFromCursor(cursor,
                    "sort_time", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
            model.setLastAnswerID((Integer) mDataAdapter.getValueFromCursor(cursor,
                    "last_answer_id", BaseDbAdapter.DataAdapter.DataType.DT_INT));
            model.setIsMyQuestion((Integer) mDataAdapter.getValueFromCursor(cursor,
                    "is_my_question", BaseDbAdapter.DataAdapter.DataType.DT_INT));
            model.setQuestionStatus((Integer) mDataAdapter.getValueFromCursor(cursor,
                    "question_status", BaseDbAdapter.DataAdapter.DataType.DT_INT));
            model.setHaveRequested((Integer) mDataAdapter.getValueFromCursor(cursor,
                    "have_requested", BaseDbAdapter.DataAdapter.DataType.DT_INT));
        }
        return model;
    }

    /**
     * 方法描述：将cursor结果集（从当前位置起）转换成实体列表
     *
     * @param cursor
     */
    private List<QuestionThreadModel> convertToQuestionThreadList(Cursor cursor) {
        // As with the question list, the first row is read before moveToNext, so the cursor must
        // already sit on a valid row when this is called.
        List<QuestionThreadModel> list = new ArrayList<>();
        if (cursor != null) {
            do {
                QuestionThreadModel model = convertToQuestionThread(cursor);
                if (model != null) {
                    list.add(model);
                }
            } while (cursor.moveToNext());
        }
        return list;
    }

    /**
     * 方法描述：将实体对象转换成ContentValues 键值对结构，用于更新记录（不含peer和system_user_id）
     *
     * @param thread
     * @return
     */
    private ContentValues convertToUpdateValues(QuestionThreadModel thread) {

        // peer and system_user_id are left out because the update URI already names the row by
        // peer, so an update keeps the row's identity columns unchanged.
        ContentValues values = new ContentValues();
        mDataAdapter.putStringToValues(values, "nick_name",
                thread.getNickName());
        mDataAdapter.putStringToValues(values, "owner_msisdn",
                thread.getOwnerMsisdn());
        mDataAdapter.putStringToValues(values, "question_title",
                thread.getQuestionTitle());
        mDataAdapter.putStringToValues(values, "last_text_content",
                thread.getLastTextContent());
        mDataAdapter.putStringToValues(values, "modified_time",
                thread.getModifiedTime());
        mDataAdapter.putStringToValues(values, "sort_time",
                thread.getSortTime());
        values.put("last_answer_id", thread.getLastAnswerID());
        values.put("created_time", thread.getCreateTime());
        values.put("unread_count", thread.getUnreadCount());
        values.put("is_my_question", thread.getIsMyQuestion());
        values.put("question_status", thread.getQuestionStatus());
        values.put("owner_avatar_path", thread.getOwnerAvatarPath());
        values.put("have_requested",
                thread.getHaveRequested());
        return values;
    }

    /**
     * Only peer and unread_count are carried over; the other message-thread fields are not
     * written.
     */
    private ContentValues convertToValues(MessageThreadModel thread) {

        ContentValues values = new ContentValues();
        mDataAdapter.putStringToValues(values, "peer",
                thread.getFriendId());
        values.put("unread_count", thread.getUnreadMsgCount());
        return values;
    }

    /**
     * 方法描述：将实体对象转换成ContentValues 键值对结构，用于插入记录
     *
     * @param question
     * @return
     */
    private ContentValues convertToValues(QuestionModel question) {
        // Used both for inserts and for updateQuestion; answer_id and peer here are the same pair
        // that checkQuestionExist searches by.
        ContentValues values = new ContentValues();
        mDataAdapter.putStringToValues(values, "peer",
                question.getPeer());
        mDataAdapter.putStringToValues(values, "system_user_id",
                question.getSystemUid());
        mDataAdapter.putStringToValues(values, "owner_msisdn",
                question.getOwnerMsisdn());
        mDataAdapter.putStringToValues(values, "text_content",
                question.getTextContent());
        mDataAdapter.putStringToValues(values, "nick_name",
                question.getNickname());
        values.put("answer_id", question.getAnswerID());
        values.put("created_time", question.getCreateTime());
        values.put("sr_type", question.getSrType());
        values.put("is_read", question.getIsRead());
        values.put("owner_avatar_path", question.getOwnerAvatarPath());
        return values;
    }

    /**
     * 方法描述：将实体对象转换成ContentValues 键值对结构，用于插入记录
     *
     * @param thread
     * @return
     */
    private ContentValues convertToValues(QuestionThreadModel thread) {
        // Unlike convertToUpdateValues this includes peer and system_user_id, since a new row
        // needs its identity columns.
        ContentValues values = new ContentValues();
        mDataAdapter.putStringToValues(values, "peer",
                thread.getPeer());
        mDataAdapter.putStringToValues(values, "system_user_id",
                thread.getSystemUid());
        mDataAdapter.putStringToValues(values, "nick_name",
                thread.getNickName());
        mDataAdapter.putStringToValues(values, "owner_msisdn",
                thread.getOwnerMsisdn());
        mDataAdapter.putStringToValues(values, "question_title",
                thread.getQuestionTitle());
        mDataAdapter.putStringToValues(values, "last_text_content",
                thread.getLastTextContent());
        mDataAdapter.putStringToValues(values, "modified_time",
                thread.getModifiedTime());
        mDataAdapter.putStringToValues(values, "sort_time",
                thread.getSortTime());
        values.put("last_answer_id", thread.getLastAnswerID());
        values.put("created_time", thread.getCreateTime());
        values.put("unread_count", thread.getUnreadCount());
        values.put("is_my_question", thread.getIsMyQuestion());
        values.put("question_status", thread.getQuestionStatus());
        values.put("owner_avatar_path", thread.getOwnerAvatarPath());
        values.put("have_requested",
                thread.getHaveRequested());
        return values;
    }

    /**
     * 方法描述：为我的问题表中尚不存在的提问构建插入操作，已存在的peer从friends中移除
     *
     * @param friends 已存在的peer列表
     * @param list 提问列表
     */
    private List<ContentProviderOperation> createInsertOrUpdateOperations(
            List<String> friends, List<QuestionThreadModel> list) {
        // A null list gives null rather than an empty list; callers cast the result to ArrayList
        // and pass it to applyBatch.
        if (list == null) {
            return null;
        }
        List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Inserts go to the my-question table with the myqution_insert segment appended to its
        // URI.
        Uri uri = Uri.withAppendedPath(DBTableMyQuestionThread.URI_TABLE_MYQUESTION_THREAD, "myqution_insert");
        for (QuestionThreadModel thread : list) {
            String msisdn = thread.getPeer();
            // Threads without a peer are skipped entirely, because the peer is what tells new rows
            // from stored ones.
            if (TextUtils.isEmpty(msisdn)) {
                continue;
            }
            // A peer already stored gets no operation; it is removed from friends so that a second
            // thread with the same peer in the list is inserted. Example: friends [A], list
            // threads A, A, B gives inserts for the second A and for B.
            if (friends != null && friends.contains(msisdn)) {
                ContentValues values = convertToValues(thread);
                if (values != null) {
                    friends.remove(msisdn);
                }
            } else {
                ContentValues values = convertToValues(thread);
                if (values != null) {
                    operations.add(ContentProviderOperation.newInsert(uri)
                            .withValues(values).build());
                }
            }
        }
        return operations;
    }

    /**
     * 方法描述：为提问表中尚不存在的提问构建插入操作，已存在的peer从friends中移除
     *
     * @param friends 已存在的peer列表
     * @param list 提问列表
     */
    private List<ContentProviderOperation> createMultiOperations(
            List<String> friends, List<QuestionThreadModel> list) {
        // Same selection as createInsertOrUpdateOperations, but the inserts target the
        // question-thread table URI with no extra segment.
        if (list == null) {
            return null;
        }
        List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Uri uri = DBTableQuestionThread.URI_TABLE_QUESTION_THREAD;
        for (QuestionThreadModel thread : list) {
            String msisdn = thread.getPeer();
            if (TextUtils.isEmpty(msisdn)) {
                continue;
            }
            // A stored peer gets no operation and is taken out of friends, so only peers missing
            // from the table produce inserts.
            if (friends != null && friends.contains(msisdn)) {
                ContentValues values = convertToValues(thread);
                if (values != null) {
                    friends.remove(msisdn);
                }
            } else {
                ContentValues values = convertToValues(thread);
                if (values != null) {
                    operations.add(ContentProviderOperation.newInsert(uri)
                            .withValues(values).build());
                }
            }
        }
        return operations;
    }

    /**
     * 获取提问数据库操作类实例
     *
     * @param context
     * @return
     */
    public static synchronized QuestionDbAdapter getInstance(Context context) {
        // Lazy creation under the class lock; every call, even on an existing instance, rebinds
        // the application context and resolver, so the instance never holds an activity context.
        if (sInstance == null) {
            sInstance = new QuestionDbAdapter();
        }
        sInstance.mContext = context.getApplicationContext();
        sInstance.mResolver = sInstance.mContext.getContentResolver();
        return sInstance;
    }

    /**
     * Returns the first row of the query as a model, or null when the cursor is null or empty; the
     * cursor is closed here in both cases.
     */
    private QuestionModel getQuestionModel(Uri uri) {
        QuestionModel model = null;
        Cursor cursor = defaultQuery(uri);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                model = convertToQuestion(cursor);
            }
            cursor.close();
        }
        return model;
    }

    /**
     * 将新的提问列表进行批量更新
     *
     * @param list 需要进行批量更新的提问列表
     */
    public void IUMultiQuestionThread(final List<QuestionThreadModel> list) {
        // Null or empty input only logs; otherwise the stored threads are read first so that peers
        // already present are not inserted again.
        if (list != null && list.size() != 0) {
            getAllQuestionThread(new DatabaseCallback.CursorQueryerCallBack() {

                @Override
                public void onQueryComplete(Cursor cursor) {
                    // getAllQuestionThread calls this callback before it returns, so the whole
                    // read-then-batch sequence runs on the caller's thread.
                    List<String> accounts = new ArrayList<String>();
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                String userId = cursor.getString(cursor
                                        .getColumnIndex("peer"));
                                accounts.add(userId);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                    // The list is non-null here, so the result is a non-null ArrayList and the
                    // cast in applyBatch holds.
                    List<ContentProviderOperation> operations = createMultiOperations(
                            accounts, list);
                    try {
                        // All inserts go to the database authority as one batch; a failure is only
                        // logged and nothing is reported to the caller.
                        mResolver.applyBatch("com.dalnovex.goutong.database", (ArrayList<ContentProviderOperation>) operations);
                    } catch (RemoteException e) {
                        Log.w(TAG, "Refresh friend's information failed: " + e);
                    } catch (OperationApplicationException e) {
                        Log.w(TAG, "Refresh friend's information failed: " + e);
                    }
                }
            });

        } else {
            LogUtil.log(TAG, "No question information need to be saved.");// 无提问需要保存
        }
    }

    /**
     * 方法描述：检查提问是否存在
     *
     * @param answerId
     * @param peer
     */
    public QuestionModel checkQuestionExist(int answerId, String peer) {
        // The path is search/peer/answerId, e.g. peer "abc" and answerId 5 give .../search/abc/5;
        // a null peer becomes the text "null" in the path.
        Uri uri = Uri.withAppendedPath(DBTableQuestion.URI_TABLE_QUESTION,
                "search/" + peer + "/" + answerId);
        return getQuestionModel(uri);
    }

    /**
     * 方法描述：删除消息
     *
     * @param id
     * @param peer
     * @return
     */
    public int deleteMessageById(long id, String peer) {
        // The path is id/peer/id; the return value is the row count the resolver reports as
        // deleted.
        Uri uri = Uri.withAppendedPath(DBTableMessages.URI_TABLE_MESSAGES,
                "id/" + peer + "/" + id);
        return mResolver.delete(uri, null, null);
    }

    /**
     * 方法描述：查询我的问题表的所有类容
     *
     * @param callBack
     * @return
     */
    public boolean getAllMyQuestionThread(DatabaseCallback.CursorQueryerCallBack callBack) {
        // The cursor is handed to the callback unread and unclosed, so the callback owns closing
        // it; the method returns false after the callback has run.
        Uri uri = Uri.withAppendedPath(DBTableMyQuestionThread.URI_TABLE_MYQUESTION_THREAD, "/alllist");
        Cursor cursor = mResolver.query(uri, null, null, null, null);
        callBack.onQueryComplete(cursor);
        return false;
    }

    /**
     * 获取所有提问人提交的问题列表，并将结果返回到回调接口中
     *
     * @param callBack 数据回调接口
     * @return 是否执行了查询
     */
    public boolean getAllQuestionByPeer(String peer, DatabaseCallback.ListQueryerCallBack callBack) {
        boolean result = false;
        if (!TextUtils.isEmpty(peer) && callBack != null) {
            // Page index 0 and size 0 are appended, e.g. peer "abc" gives .../list/abc/0/0.
            Uri uri = Uri.withAppendedPath(DBTableQuestion.URI_TABLE_QUESTION, "list/" + peer + "/" + 0 + "/" + 0);
            Cursor cursor = defaultQuery(uri);
            // When the cursor is null or has no rows the callback receives null, not an empty
            // list; it is only called when peer is non-empty and the callback is non-null.
            List<QuestionModel> questionModels = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    questionModels = convertToQuestionList(cursor);
                }
                cursor.close();
            }
            callBack.onQueryComplete(questionModels);
            result = true;
        }
        return result;
    }

    /**
     * 获取所有提问列表，并将结果返回到回调接口中
     *
     * @param callBack 数据回调接口
     */
    public boolean getAllQuestionThread(DatabaseCallback.CursorQueryerCallBack callBack) {
        // The callback receives the raw cursor and must close it; the method always returns false,
        // after the callback has run.
        Uri uri = Uri.withAppendedPath(DBTableQuestionThread.URI_TABLE_QUESTION_THREAD, "/alllist");
        Cursor cursor = mResolver.query(uri, null, null, null, null);
        callBack.onQueryComplete(cursor);
        return false;
    }

    /**
     * 方法描述：获取我的问题表中指定系统用户的提问信息
     *
     * @param systemUid
     * @return
     */
    public QuestionThreadModel getMyQuestionThreadModel(String systemUid) {
        QuestionThreadModel threadModel = null;
        // Looks the row up by the myquestionthread/systemUid path and returns the first row, or
        // null if there is none.
        Uri uri = Uri.withAppendedPath(DBTableMyQuestionThread.URI_TABLE_MYQUESTION_THREAD,
                "myquestionthread" + "/" + systemUid);
        Cursor cursor = defaultQuery(uri);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                threadModel = convertToQuestionThread(cursor);
            }
            cursor.close();
        }
        return threadModel;
    }

    /**
     * 方法描述：分页查询历史提问列表
     *
     * @param msisdn
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public List<QuestionThreadModel> getQuestionThreadByPage(int msisdn, int pageIndex,
                                                             int pageSize) {
        // The owner number, page index and page size go into the path, e.g. 1, 2, 20 give
        // .../list/1/2/20; an empty result gives null, not an empty list.
        Uri uri = Uri.withAppendedPath(
                DBTableQuestionThread.URI_TABLE_QUESTION_THREAD,
                "list/" + msisdn + "/" + pageIndex + "/" + pageSize);
        Cursor cursor = defaultQuery(uri);
        List<QuestionThreadModel> list = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                list = convertToQuestionThreadList(cursor);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 方法描述：查询有未读信息的好友数量
     *
     * @return
     */
    public int getQuestionThreadCount() {
        int count = 0;
        Uri uri = Uri.withAppendedPath(DBTableQuestionThread.URI_TABLE_QUESTION_THREAD,
                "question_thread_unread");
        Cursor cursor = mResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The count is read from the first column of the first row; with no row the result
                // stays 0.
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * 方法描述：获取提问表中指定系统用户的提问信息
     *
     * @param peer
     * @return
     */
    public QuestionThreadModel getQuestionThreadModel(String peer) {
        QuestionThreadModel threadModel = null;
        Uri uri = Uri.withAppendedPath(DBTableQuestionThread.URI_TABLE_QUESTION_THREAD,
                "questionthread" + "/" + peer);
        Cursor cursor = defaultQuery(uri);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                threadModel = convertToQuestionThread(cursor);
            }
            cursor.close();
        }
        return threadModel;
    }

    /**
     * 方法描述：查询有未读服务提醒的数量
     *
     * @return
     */
    public int getQuestionUnreadCount(String msisdn) {
        int count = 0;
        // Every thread row is read and mapped to a model so its owner and unread count can be
        // checked in code.
        Uri uri = Uri.withAppendedPath(DBTableQuestionThread.URI_TABLE_QUESTION_THREAD, "alllist");// 查询列表
        Cursor cursor = defaultQuery(uri);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    QuestionThreadModel questionThreadModel = convertToQuestionThread(cursor);
                    // Threads owned by the given number, compared without case, are left out.
                    // Example: rows (owner A, 3) and (owner B, 2) with msisdn "a" give 2.
                    if (questionThreadModel != null && !questionThreadModel.getOwnerMsisdn().equalsIgnoreCase(msisdn)) {
                        count += questionThreadModel.getUnreadCount();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return count;
    }

    /**
     * 方法描述：将新的提问列表进行插入
     *
     * @param list 需要进行批量更新的提问列表
     */
    public void insertMyQuestionThread(final List<QuestionThreadModel> list) {
        Uri uri = Uri.withAppendedPath(DBTableMyQuestionThread.URI_TABLE_MYQUESTION_THREAD, "myqution_insert");
        if (list != null && list.size() != 0) {
            // The stored my-question peers are read first, and only threads with new peers are
            // inserted, in one batch applied inside the callback.
            getAllMyQuestionThread(new DatabaseCallback.CursorQueryerCallBack() {

                @Override
                public void onQueryComplete(Cursor cursor) {
                    List<String> accounts = new ArrayList<String>();
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                String userId = cursor.getString(cursor
                                        .getColumnIndex("peer"));
                                accounts.add(userId);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                    List<ContentProviderOperation> operations = createInsertOrUpdateOperations(
                            accounts, list);
                    try {
                        mResolver.applyBatch("com.dalnovex.goutong.database", (ArrayList<ContentProviderOperation>) operations);
                    } catch (RemoteException e) {
                        Log.w(TAG, "Refresh friend's information failed: " + e);
                    } catch (OperationApplicationException e) {
                        Log.w(TAG, "Refresh friend's information failed: " + e);
                    }
                }
            });

        } else {
            LogUtil.log(TAG, "No my question information need to be saved.");
        }
    }

    /**
     * 方法描述：保存问题
     *
     * @param question
     * @return
     */
    public long insertQuestion(QuestionModel question) {
        long ret = -1;
        if (question == null) {
            Log.w(TAG, "Save question failed.");
        } else {
            Uri uri = DBTableQuestion.URI_TABLE_QUESTION;
            ContentValues values = convertToValues(question);
            if (values != null) {
                // The row id is read from the last path segment of the URI the resolver returns
                // and parsed as a long.
                ret = Long.valueOf(mResolver.insert(uri, values)
                        .getLastPathSegment());
            }
        }
        return ret;
    }

    /**
     * 保存提问人提交的问题列表
     *
     * @param list 提问人提交的问题列表
     * @return 成功保存入库的记录数量
     */
    public int insertQuestionList(List<QuestionModel> list) {
        // ret counts the operations built, not rows confirmed by the batch, and is reset to 0 if
        // applying the batch throws.
        int ret = 0;
        if (list != null && list.size() != 0) {
            Uri uri = DBTableQuestion.URI_TABLE_QUESTION;
            List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // 提问列表构建
            for (QuestionModel question : list) {
                ContentValues values = convertToValues(question);
                if (values != null) {
                    operations.add(ContentProviderOperation.newInsert(uri)
                            .withValues(values).build());
                    // convertToValues always returns a new object, so every question in the list
                    // adds one insert and one to the count.
                    ++ret;
                }
            }

            // All inserts are applied together; on failure the count returned is 0 even though
            // some rows might have been written.
            try {
                mResolver.applyBatch("com.dalnovex.goutong.database", (ArrayList<ContentProviderOperation>) operations);
            } catch (RemoteException e) {
                Log.w(TAG, "Insert question into database failed: " + e);
                ret = 0;
            } catch (OperationApplicationException e) {
                Log.w(TAG, "Insert question into database failed: " + e);
                ret = 0;
            }
        } else {
            Log.d(TAG, "No question's information need to be saved.");
        }
        return ret;
    }

    /**
     * 方法描述：保存问题列表
     *
     * @param questionThreadModle
     * @return
     */
    public long insertQuestionThread(QuestionThreadModel questionThreadModle) {
        long ret = -1;
        if (questionThreadModle == null) {
            Log.w(TAG, "Save question thread failed.");
        } else {
            Uri uri = DBTableQuestionThread.URI_TABLE_QUESTION_THREAD;
            ContentValues values = convertToValues(questionThreadModle);
            if (values != null) {
                // Returns the new row id from the inserted URI, or -1 when the model is null.
                ret = Long.valueOf(mResolver.insert(uri, values)
                        .getLastPathSegment());
            }
        }
        return ret;
    }

    /**
     * 方法描述：查询我的提问的列表
     *
     * @return
     */
    public boolean queryMyQuestionThreadByPage(int pageIndex,
                                               int pageSize, DatabaseCallback.CursorQueryerCallBack callBack) {
        // The cursor goes to the callback unread, so the callback must close it; the method
        // returns false.
        Uri uri = Uri.withAppendedPath(DBTableMyQuestionThread.URI_TABLE_MYQUESTION_THREAD, "/list/" + pageIndex + "/" + pageSize);
        Cursor cursor = mResolver.query(uri, null, null, null, null);
        callBack.onQueryComplete(cursor);
        return false;
    }

    /**
     * 方法描述：重置指定联系人的提问状态
     *
     * @param systemUid
     * @return
     */
    public int setMyQuestionThreadStateToRead(String systemUid) {
        Uri uri = Uri.withAppendedPath(DBTableMyQuestionThread.URI_TABLE_MYQUESTION_THREAD, "myquestionthread" + "/"
                + systemUid);
        ContentValues values = new ContentValues();
        // unread_count is set to 0 for the my-question row found by systemUid; the return is the
        // updated row count.
        values.put("unread_count", 0);
        return mResolver.update(uri, values, null, null);
    }

    /**
     * 方法描述：重置指定联系人的提问状态
     *
     * @param peer
     * @return
     */
    public int setQuestionStateToRead(String peer) {
        // The row set is chosen by the question_unread/peer path, so every question the provider
        // matches for that peer gets the new value.
        Uri uri = Uri.withAppendedPath(DBTableQuestion.URI_TABLE_QUESTION, "question_unread/" + peer);
        ContentValues values = new ContentValues();
        // The value 1 is written into is_read here.
        values.put("is_read", 1);
        return mResolver.update(uri, values, null, null);
    }

    /**
     * 方法描述：重置指定联系人的提问状态
     *
     * @param systemUid
     * @return
     */
    public int setQuestionThreadStateToRead(String systemUid) {
        Uri uri = Uri.withAppendedPath(DBTableQuestionThread.URI_TABLE_QUESTION_THREAD,
                "thread_unread/" + systemUid);
        ContentValues values = new ContentValues();
        // Clears the unread count of the thread found by the thread_unread/systemUid path.
        values.put("unread_count", 0);
        return mResolver.update(uri, values, null, null);
    }

    /**
     * 方法名：updateMyQuestionThread 功能描述：更新一条记录
     * @param thread 传过来的提问
     * @return 操作成功的条数
     */
    public int updateMyQuestionThread(QuestionThreadModel thread) {
        int count = 0;
        // Update-only: values leave out peer and system_user_id, and the row is found by the
        // thread's peer; when no row matches, the count is 0 and nothing is inserted.
        ContentValues values = convertToUpdateValues(thread);
        if (values != null) {
            String peer = thread.getPeer();
            Uri uri = Uri.withAppendedPath(DBTableMyQuestionThread.URI_TABLE_MYQUESTION_THREAD,
                    "myquestionthread/" + peer);
            count = mResolver.update(uri, values, null, null);
        }
        return count;
    }

    /**
     * 方法名：updateQuestion 功能描述：更新一条记录
     * @param question 传过来的提问
     * @return 操作成功的条数
     */
    public int updateQuestion(QuestionModel question) {
        int count = 0;
        ContentValues values = convertToValues(question);
        if (values != null) {
            // 更新记录
            int answerId = question.getAnswerID();
            String peer = question.getPeer();

            // The existence check and the update use the same search/peer/answerId path, so the
            // row that is found is the row that is updated.
            if (checkQuestionExist(answerId, peer) != null) {
                Uri uri = Uri.withAppendedPath(DBTableQuestion.URI_TABLE_QUESTION,
                        "search/" + peer + "/" + answerId);
                count = mResolver.update(uri, values, null, null);
            } else {
                // If the row is missing it is inserted instead, and a positive new id counts as
                // one changed row.
                if (insertQuestion(question) > 0) {
                    count = 1;
                }
            }
        }
        return count;
    }

    /**
     * 方法描述：更新一条记录，不存在时插入
     *
     * @param thread
     * @return
     */
    public int updateQuestionThread(final QuestionThreadModel thread) {
        int count = 0;
        final String peer = thread.getPeer();
        // The stored thread is looked up by peer first to choose between updating and inserting.
        QuestionThreadModel threadModel = getQuestionThreadModel(peer);
        if (threadModel != null) {// 更新一条提问
            ContentValues values = convertToUpdateValues(thread);
            if (values != null) {
                Uri uri = Uri.withAppendedPath(DBTableQuestionThread.URI_TABLE_QUESTION_THREAD,
                        "questionthread" + "/" + peer);
                // An update writes every field except peer and system_user_id; the result is the
                // row count from the resolver.
                count = mResolver.update(uri, values, null, null);
            }
        } else {// 插入一条提问
            // insertQuestionThread builds its own values, so this object is only tested for null;
            // a positive new id counts as one row.
            ContentValues values = convertToValues(thread);
            if (values != null) {
                if (insertQuestionThread(thread) > 0) {
                    count = 1;
                }
            }
        }
        return count;
    }

    /**
     * Plain int constants for the direction of a message: 0 for sent and 1 for received.
     */
    public interface SendReceiveType {
        /**
         * 发送的消息
         */
        int SEND = 0;
        /**
         * 接收的消息
         */
        int RECEIVE = 1;
    }

}
