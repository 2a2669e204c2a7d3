/*
 * Stores and reads chat messages and per-peer message threads through a content provider, turning
 * cursor rows into message and thread models and models back into ContentValues. Each query builds
 * a URI by appending a path such as "list/<peer>/<offset>/<count>" to a table URI and runs it
 * through defaultQuery. Converters then read the cursor from its current row. Writes go through
 * mResolver's insert, update, delete or applyBatch. Deleting a message calls updateThreadsLastMsg,
 * which copies one message of that peer into the thread's lm_ columns. getInstance must run before
 * use, because it is where mContext and mResolver are set.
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

import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.db.DBTableMessageThreads;
import com.dalnovex.goutong.db.DBTableMessages;
import com.dalnovex.goutong.db.DBViewMessageThreads;
import com.dalnovex.goutong.dbadpter.BaseDbAdapter.DataAdapter.DataType;
import com.dalnovex.goutong.dbadpter.DatabaseCallback.CursorQueryerCallBack;
import com.dalnovex.goutong.dbadpter.DatabaseCallback.ListQueryerCallBack;
import com.dalnovex.goutong.model.DisplayMessageModel;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.model.MessageThreadModel;
import com.dalnovex.goutong.utils.LogUtil;
import com.dalnovex.goutong.utils.ServerDateFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton adapter; mContext, mResolver, mDataAdapter and mDateFormat come from
 * BaseDbAdapter and are shared by every caller of getInstance.
 */
public class MessagesDbAdapter extends BaseDbAdapter {
    private static final String TAG = "MessagesDbAdapter";

    /**
     * Values written to the sr_type and lm_sr_type columns, derived from MessageModel.isSent(),
     * and used as the last segment of "send_receive_type/" URIs.
     */
    public interface SendReceiveType {
        int SEND = 0;
        int RECEIVE = 1;
    }

    /**
     * Created lazily by getInstance and kept for the process lifetime; guarded only by getInstance
     * being synchronized.
     */
    private static MessagesDbAdapter sInstance = null;

    /**
     * Creates the instance on first call, but rebinds mContext and mResolver on every call, so the
     * latest caller's application context wins. Keeping the application context rather than the
     * passed context avoids holding a shorter-lived context in a static field.
     */
    public static synchronized MessagesDbAdapter getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new MessagesDbAdapter();
        }
        sInstance.mContext = context.getApplicationContext();
        sInstance.mResolver = sInstance.mContext.getContentResolver();

        return sInstance;
    }

    private MessagesDbAdapter() {
        // Used only by convertToMessageThread, to turn the numeric rs_time column into a string
        // with a literal 'T' separator and a literal 'Z' suffix.
        mDateFormat = new ServerDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /**
     * Builds a display model from a joined row, combining the message columns read by
     * convertToMessage with the peer's nick_name, system_user_id and friends_thumbnail_path
     * columns. The cursor must already be positioned on a row.
     */
    private DisplayMessageModel convertToDisplayMessage(Cursor cursor) {
        DisplayMessageModel result = new DisplayMessageModel();
        MessageModel msgModel = convertToMessage(cursor);
        String peerDisplayName = (String) mDataAdapter.getValueFromCursor(cursor, "nick_name",
                DataType.DT_STRING);
        String peersSystemUid = (String) mDataAdapter.getValueFromCursor(cursor, "system_user_id",
                DataType.DT_STRING);
        String peersThumbnailPath = (String) mDataAdapter.getValueFromCursor(cursor,
                "friends_thumbnail_path", DataType.DT_STRING);

        result.setMessage(msgModel);
        result.setPeersDisplayName(peerDisplayName);
        result.setPeersSystemUid(peersSystemUid);
        result.setPeersThumbnailPath(peersThumbnailPath);

        return result;
    }

    /**
     * Precondition: the cursor is non-null and already on its first row, because the do-while
     * converts before it calls moveToNext. Callers ensure this by checking moveToFirst, so an
     * empty cursor never reaches this loop.
     */
    private List<DisplayMessageModel> convertToDisplayMessageList(Cursor cursor) {
        List<DisplayMessageModel> result = new ArrayList<DisplayMessageModel>();
        do {
            DisplayMessageModel dmm = convertToDisplayMessage(cursor);
            result.add(dmm);
        } while (cursor.moveToNext());

        return result;
    }

    /**
     * Reads one message row column by column through mDataAdapter. A null cursor only logs and
     * returns null, so list builders must skip null results. Integer columns are unboxed where a
     * boolean is derived, so those columns are expected to hold a value.
     */
    private MessageModel convertToMessage(Cursor cursor) {
        MessageModel result = null;
        if (null == cursor) {
            Log.e(TAG, "cursor is null in convertToMessage");
        } else {
            result = new MessageModel();
            result.setRowId((Integer) mDataAdapter.getValueFromCursor(cursor,
                    "_id", DataType.DT_INT));
            result.setMsgId((Long) mDataAdapter.getValueFromCursor(cursor,
                    "message_oid", DataType.DT_LONG));
            result.setReceiver((String) mDataAdapter.getValueFromCursor(cursor,
                    "peer", DataType.DT_STRING));
            result.setMsgContent((String) mDataAdapter.getValueFromCursor(
                    cursor, "text_content",
                    DataType.DT_STRING));
            result.setMediaDownloadUrl((String) mDataAdapter.getValueFromCursor(cursor,
                    "media_url", DataType.DT_STRING));
            result.setSourcePath((String) mDataAdapter.getValueFromCursor(cursor,
                    "local_path", DataType.DT_STRING));
            result.setPhotoPath((String) mDataAdapter.getValueFromCursor(cursor,
                    "photo_path", DataType.DT_STRING));
            result.setName((String) mDataAdapter.getValueFromCursor(cursor,
                    "name", DataType.DT_STRING));
            result.setDescription((String) mDataAdapter.getValueFromCursor(
                    cursor, "description",
                    DataType.DT_STRING));
            result.setCreateTime((String) mDataAdapter.getValueFromCursor(
                    cursor, "created_time",
                    DataType.DT_STRING));
            result.setMsgType((Integer) mDataAdapter.getValueFromCursor(cursor,
                    "message_type", DataType.DT_INT));
            result.setMsgTimestamp((String) mDataAdapter.getValueFromCursor(
                    cursor, "sr_time",
                    DataType.DT_STRING));
            result.setMsgStatus((Integer) mDataAdapter.getValueFromCursor(
                    cursor, "state",
                    DataType.DT_INT));
            result.setDuration((Integer) mDataAdapter.getValueFromCursor(
                    cursor, "duration",
                    DataType.DT_INT));
            result.setSize((Integer) mDataAdapter.getValueFromCursor(
                    cursor, "file_size",
                    DataType.DT_INT));
            // A flag is true only when the column equals exactly 1. For example, 1 gives true,
            // while 0 or any other number gives false, matching the 1/0 encoding in
            // convertToValues.
            result.setPlayed(1 == (Integer) mDataAdapter.getValueFromCursor(
                    cursor, "is_played",
                    DataType.DT_INT));
            result.setRead(1 == (Integer) mDataAdapter.getValueFromCursor(
                    cursor, "is_read",
                    DataType.DT_INT));
        }

        return result;
    }

    /**
     * Unlike the other list builders, this one accepts a null cursor and returns an empty list. It
     * still expects a non-null cursor to be on its first row, and it drops rows that convert to
     * null.
     */
    private List<MessageModel> convertToMessageList(Cursor cursor) {
        List<MessageModel> result = new ArrayList<MessageModel>();
        if (null != cursor) {
            do {
                MessageModel msgModel = convertToMessage(cursor);
                if (null != msgModel) {
                    result.add(msgModel);
                }
            } while (cursor.moveToNext());
        }

        return result;
    }

    /**
     * Builds a thread summary from one row. The peer becomes the friend id, screen_name becomes
     * the display name, and unread_count is copied. Which column fills the last-message field
     * depends on message_type.
     */
    private MessageThreadModel convertToMessageThread(Cursor cursor) {
        MessageThreadModel result = new MessageThreadModel();
        String lastMsgContent = null;
        result.setFriendId((String) mDataAdapter.getValueFromCursor(cursor,
                "peer", DataType.DT_STRING));
        // Type 0 takes text_content, as the inline comment says. Types 1 and 2 take thumbnail_path
        // instead. Any other type leaves lastMsgContent null and never calls setLastMsgId, so the
        // model keeps its default value.
        switch ((Integer) mDataAdapter.getValueFromCursor(cursor,
                "message_type", DataType.DT_INT)) {
            case 0:
                // 文本类型的消息来自数据库的text_content
                lastMsgContent = (String) mDataAdapter.getValueFromCursor(
                        cursor, "text_content",
                        DataType.DT_STRING);
                result.setLastMsgId(lastMsgContent);
                break;

            case 1:
            case 2:
                lastMsgContent = (String) mDataAdapter.getValueFromCursor(
                        cursor, "thumbnail_path",
                        DataType.DT_STRING);
                result.setLastMsgId(lastMsgContent);
                break;

            default:
                break;
        }
        result.setFriendDisplayName((String) mDataAdapter.getValueFromCursor(
                cursor, "screen_name",
                DataType.DT_STRING));
        // rs_time is read as a long and cast-unboxed, then formatted with mDateFormat. The thread
        // model therefore holds a formatted string, not the raw number.
        long timestamp = (Long)mDataAdapter.getValueFromCursor(cursor,
                "rs_time",
                DataType.DT_LONG);
        result.setLastMsgTimestamp(mDateFormat.getUTCDateString(timestamp));
        result.setUnreadMsgCount((Integer) mDataAdapter.getValueFromCursor(
                cursor, "unread_count",
                DataType.DT_INT));

        return result;
    }

    /**
     * Same precondition as the other do-while builders: a non-null cursor on its first row. Each
     * row adds one thread, with no null filtering.
     */
    private List<MessageThreadModel> convertToMessageThreadList(Cursor cursor) {
        List<MessageThreadModel> result = new ArrayList<MessageThreadModel>();
        do {
            MessageThreadModel messageThreadModel = convertToMessageThread(cursor);
            result.add(messageThreadModel);
        } while (cursor.moveToNext());

        return result;
    }

    /**
     * Currently delegates entirely to convertToMessage, so only message columns are read, even
     * when the cursor comes from a "display/" query that also carries peer columns.
     */
    private MessageModel convertToMessageWithAvatarInfo(Cursor cursor) {
        MessageModel result = convertToMessage(cursor);

        return result;
    }

    private List<MessageModel> convertToMessageWithAvatarInfoList(
            Cursor cursor) {
        List<MessageModel> result = new ArrayList<MessageModel>();
        do {
            MessageModel msgModel = convertToMessageWithAvatarInfo(cursor);
            result.add(msgModel);
        } while (cursor.moveToNext());

        return result;
    }

    /**
     * Maps a message model to column values for both insert and update. String fields go through
     * mDataAdapter.putStringToValues, and the remaining fields are put directly. Booleans are
     * stored as 1/0, and the sent flag becomes SendReceiveType.
     */
    private ContentValues convertToValues(MessageModel messageModel) {
        ContentValues values = new ContentValues();
        mDataAdapter.putStringToValues(values, "peer",
                messageModel.getReceiver());
        mDataAdapter.putStringToValues(values,
                "text_content", messageModel.getMsgContent());
        mDataAdapter.putStringToValues(values,
                "media_url", messageModel.getMediaDownloadUrl());
        mDataAdapter.putStringToValues(values,
                "local_path", messageModel.getSourcePath());
        mDataAdapter.putStringToValues(values, "photo_path",
                messageModel.getPhotoPath());
        mDataAdapter.putStringToValues(values, "name",
                messageModel.getName());
        mDataAdapter.putStringToValues(values,
                "description",
                messageModel.getDescription());
        values.put("created_time",
                messageModel.getCreateTime());
        values.put("message_type",
                messageModel.getMsgType());
        values.put("sr_time",
                messageModel.getMsgTimestamp());
        values.put("state",
                messageModel.getMsgStatus());
        // sr_type is written here but never read back by convertToMessage. It is instead part of
        // the lookup key used by checkMessageExist, deleteMessageByMsgId and updateMessage.
        values.put("sr_type",
                messageModel.isSent() ? SendReceiveType.SEND
                        : SendReceiveType.RECEIVE);
        values.put("is_read",
                messageModel.isRead() ? 1 : 0);
        values.put("duration",
                messageModel.getDuration());
        values.put("file_size",
                messageModel.getSize());
        values.put("message_oid",
                messageModel.getMsgId());
        values.put("is_played",
                messageModel.isPlayed() ? 1 : 0);

        return values;
    }

    /**
     * A thread row written by insertMessageThread carries only the peer and its unread count; the
     * lm_ and is_active columns are filled later through updateThreadsLastMsg and the remove
     * methods.
     */
    private ContentValues convertToValues(MessageThreadModel messageThreadModel) {
        ContentValues values = new ContentValues();
        mDataAdapter.putStringToValues(values, "peer",
                messageThreadModel.getFriendId());
        values.put("unread_count",
                messageThreadModel.getUnreadMsgCount());

        return values;
    }

    /**
     * Returns null for a null message. Otherwise it returns a thread keyed by the message
     * receiver, with every other field left at the model defaults.
     */
    private MessageThreadModel createMessageThreadByMessage(MessageModel msg) {
        MessageThreadModel result = null;

        if (null != msg) {
            result = new MessageThreadModel();
            result.setFriendId(msg.getReceiver());
        }

        return result;
    }

    /**
     * Shared single-row reader. It returns null when the cursor is null or empty, and it closes
     * the cursor in both non-null cases. Only the first row is converted even if the URI matches
     * several.
     */
    private MessageModel getMessageModel(Uri uri) {
        MessageModel result = null;

        Cursor cursor = defaultQuery(uri);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                result = convertToMessage(cursor);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Looks up a thread by numeric row id. For example, id 7 queries the thread table URI with "7"
     * appended. The result is null when no row matches.
     */
    private MessageThreadModel getMessageThreadById(long id) {
        MessageThreadModel result;

        Uri uri = Uri.withAppendedPath(
                DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS,
                String.valueOf(id));
        result = getMessageThreadModel(uri);

        return result;
    }

    /**
     * Empty or null uids are rejected with a warning before any query. Otherwise the uid is used
     * under the "uid/" path rather than resolved to a peer through the friend cache.
     */
    private MessageThreadModel getMessageThreadBySystemUid(String systemUid) {
        MessageThreadModel result = null;

        if (TextUtils.isEmpty(systemUid)) {
            Log.w(TAG, "Invalid key for query message thread.");
        } else {
            Uri uri = Uri.withAppendedPath(
                    DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS,
                    "uid/" + systemUid);
            result = getMessageThreadModel(uri);
        }

        return result;
    }

    private MessageThreadModel getMessageThreadModel(Uri uri) {
        MessageThreadModel result = null;

        Cursor cursor = defaultQuery(uri);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                result = convertToMessageThread(cursor);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Inserts a thread row and returns its id, parsed from the last path segment of the URI
     * returned by insert. For example, a returned URI ending in "/12" yields 12. It returns -1 for
     * a null model.
     */
    private long insertMessageThread(MessageThreadModel messageThreadModel) {
        long result = -1L;

        if (null != messageThreadModel) {
            Log.d(TAG, "Create message thread for ["
                    + messageThreadModel.getFriendId() + "].");
            Uri uri = DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS;
            ContentValues values = convertToValues(messageThreadModel);
            if (null != values) {
                result = Long.valueOf(mResolver.insert(uri, values)
                        .getLastPathSegment());
            }
        }

        return result;
    }

    /**
     * Updates by numeric id. Observers of the thread view URI are notified only when at least one
     * row changed, so an id with no row stays silent.
     */
    private int updateMessageThreadById(long id, ContentValues values) {
        int result = 0;

        Uri uri = Uri.withAppendedPath(
                DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS,
                String.valueOf(id));
        result = mResolver.update(uri, values, null, null);

        if (result > 0) {
            mResolver.notifyChange(
                    DBViewMessageThreads.URI_VIEW_MESSAGE_THREADS, null);
        }

        return result;
    }

    /**
     * Targets the "jid/<peer>" path. An empty peer only logs a warning and the update still runs.
     * As in the id variant, the view URI is notified only when the count is positive.
     */
    private int updateMessageThreadByPeer(String peer, ContentValues values) {
        int result = 0;

        if (TextUtils.isEmpty(peer)) {
            Log.w(TAG, "No message thread will be updated.");
        }

        Uri uri = Uri.withAppendedPath(
                DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS,
                "jid/" + peer);
        result = mResolver.update(uri, values, null, null);

        if (result > 0) {
            mResolver.notifyChange(
                    DBViewMessageThreads.URI_VIEW_MESSAGE_THREADS, null);
        }

        return result;
    }

    /**
     * Rebuilds the thread summary for a peer from the single row returned for offset 0 and count
     * 1. The return value only reports that the query was issued, not that a thread row was
     * updated.
     */
    private boolean updateThreadsLastMsg(final String peer) {
        boolean result = false;

        if (TextUtils.isEmpty(peer)) {
            Log.w(TAG, "No chat records about " + peer);
        } else {
            // getMessagesByPeer invokes this callback synchronously before it returns. That means
            // the thread update has already happened when updateThreadsLastMsg returns true.
            getMessagesByPeer(peer, 0, 1, new ListQueryerCallBack() {

                @Override
                public void onQueryComplete(List list) {
                    ContentValues values = new ContentValues();
                    // With a row, every lm_ column is overwritten from that message and the thread
                    // is made active. With no rows (null list), only is_active is cleared and the
                    // old lm_ values stay in place.
                    if (list != null && list.size() > 0) {
                        MessageModel mm = (MessageModel) list.get(0);
                        values.put(
                                "last_message_id",
                                mm.getRowId());
                        values.put(
                                "lm_description",
                                mm.getDescription());
                        values.put("lm_duration",
                                mm.getDuration());
                        values.put("lm_file_size",
                                mm.getSize());
                        values.put("lm_is_played",
                                mm.isPlayed() ? 1 : 0);
                        values.put("lm_local_path",
                                mm.getSourcePath());
                        values.put("lm_media_url",
                                mm.getMediaDownloadUrl());
                        values.put(
                                "lm_message_oid",
                                mm.getMsgId());
                        values.put(
                                "lm_message_type",
                                mm.getMsgType());
                        values.put("lm_name",
                                mm.getName());
                        values.put("lm_sr_time",
                                mm.getMsgTimestamp());
                        values.put("lm_sr_type",
                                mm.isSent() ? SendReceiveType.SEND
                                        : SendReceiveType.RECEIVE);
                        values.put("lm_state",
                                mm.getMsgStatus());
                        values.put(
                                "lm_text_content",
                                mm.getMsgContent());
                        values.put("is_active", 1);
                        // Pins the thread by setting is_top to 1 only when the receiver equals
                        // this literal, ignoring case. Every other peer gets is_top 0 each time
                        // its summary is rebuilt.
                        if (mm.getReceiver().equalsIgnoreCase("kefu888")) {
                            values.put("is_top", 1);
                        } else {
                            values.put("is_top", 0);
                        }
                    } else {
                        values.put("is_active", 0);
                    }
                    updateMessageThreadByPeer(peer, values);
                }

            });

            result = true;
        }

        return result;
    }

    /**
     * Looks up a message by the composite key peer, msgId and direction. For example, peer p,
     * msgId 42 and SEND query ".../send_receive_type/p/42/0". It returns null when there is no
     * match.
     */
    public MessageModel checkMessageExist(long msgId, int sendReceiveType,
            String peer) {
        MessageModel messageModel = null;
        messageModel = getMessageModel(Uri.withAppendedPath(
                DBTableMessages.URI_TABLE_MESSAGES, "send_receive_type/" + peer + "/" + msgId
                        + "/" + sendReceiveType));
        return messageModel;
    }

    /**
     * Deletes by local row id within the peer's path, then refreshes that peer's thread summary.
     * The summary refresh runs even when no row was deleted.
     */
    public int deleteMessageById(long id, String peer) {

        Uri uri = Uri.withAppendedPath(DBTableMessages.URI_TABLE_MESSAGES,
                "id/" + peer + "/" + id);
        int recNum = mResolver.delete(uri, null, null);
        updateThreadsLastMsg(peer);
        return recNum;
    }

    /**
     * Same as deleteMessageById, but the row is matched by server message id and direction instead
     * of local row id.
     */
    public int deleteMessageByMsgId(long msgId, int sendReceiveType, String peer) {
        int recNum = 0;
        Uri uri = Uri.withAppendedPath(DBTableMessages.URI_TABLE_MESSAGES,
                "send_receive_type/" + peer + "/" + msgId + "/" + sendReceiveType);
        recNum = mResolver.delete(uri, null, null);
        updateThreadsLastMsg(peer);
        return recNum;
    }

    /**
     * Resolves the thread's peer first and then deletes by peer. An unknown id returns 0 without
     * touching the provider.
     */
    public int deleteMessageThreadById(long threadId) {
        int result = 0;

        MessageThreadModel messageThread = getMessageThreadById(threadId);
        if (null != messageThread) {
            result = deleteMessageThreadByPeer(messageThread.getFriendId());
        }

        return result;
    }

    /**
     * Deletes the thread row under "jid/<peer>". It then notifies observers of the messages table
     * URI, whether or not any row was removed.
     */
    public int deleteMessageThreadByPeer(String peer) {
        int result = 0;

        if (TextUtils.isEmpty(peer)) {
            Log.w(TAG, "Invalid key for delete message thread.");
        } else {
            Uri uri = Uri.withAppendedPath(
                    DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS,
                    "jid/" + peer);
            result = mResolver.delete(uri, null, null);
            mResolver.notifyChange(DBTableMessages.URI_TABLE_MESSAGES, null);
        }

        return result;
    }

    /**
     * Maps the uid to a jid through the friend cache. If the cache has no match, the resulting
     * null peer is rejected by deleteMessageThreadByPeer and 0 is returned.
     */
    public int deleteMessageThreadBySystemUid(String systemUid) {
        int result = 0;

        if (TextUtils.isEmpty(systemUid)) {
            Log.w(TAG, "Invalid key for delete message thread.");
        } else {
            result = deleteMessageThreadByPeer(getFriendJidByUid(systemUid));
        }

        return result;
    }

    /**
     * Offset 0 and count 0 in the path form the "all records" request noted below.
     */
    public boolean getAllDisplayMessageByPeer(String key,
            CursorQueryerCallBack callBack) {
        boolean result = false;

        if (!TextUtils.isEmpty(key) && null != callBack) {
            // 返回全量的聊天记录
            Cursor cursor = defaultQuery(Uri
                    .withAppendedPath(DBTableMessages.URI_TABLE_MESSAGES,
                            "display/list/" + key + "/"
                                    + 0 + "/" + 0));
            // The raw cursor, which may be null, is handed to the callback. This method never
            // closes it, so the callback owns it.
            callBack.onQueryComplete(cursor);
            result = true;
        }

        return result;
    }

    public boolean getAllMessagesByPeer(String key,
            CursorQueryerCallBack callBack) {
        boolean result = false;

        if (!TextUtils.isEmpty(key) && null != callBack) {
            // 返回全量的聊天记录
            Cursor cursor = defaultQuery(Uri
                    .withAppendedPath(DBTableMessages.URI_TABLE_MESSAGES,
                            "list/" + key + "/"
                                    + 0 + "/" + 0));
            callBack.onQueryComplete(cursor);
            result = true;
        }

        return result;
    }

    /**
     * Forwards the resolved jid to getAllMessagesByPeer. That method's boolean is not kept, so
     * this method returns false even when the callback was invoked.
     */
    public boolean getAllMessagesBySystemUid(String key,
            CursorQueryerCallBack callBack) {
        boolean result = false;

        if (!TextUtils.isEmpty(key) && null != callBack) {
            // 返回全量的聊天记录
            getAllMessagesByPeer(getFriendJidByUid(key), callBack);
        }

        return result;
    }

    /**
     * Reads one joined display row by local row id, using the same "display/id/<peer>/<id>"
     * addressing pattern as getMessageById. It returns null when nothing matches, and it closes
     * the cursor.
     */
    public DisplayMessageModel getDisplayMessageById(long msgId, String peer) {
        DisplayMessageModel result = null;

        Uri uri = Uri.withAppendedPath(DBTableMessages.URI_TABLE_MESSAGES,
                "display/id/" + peer + "/" + msgId);
        Cursor cursor = defaultQuery(uri);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                result = convertToDisplayMessage(cursor);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Pages joined rows. For example, offset 20 and count 10 for peer p request
     * "display/list/p/20/10".
     */
    public boolean getDisplayMessagesByPeer(String peer, int offset,
            int count, ListQueryerCallBack callBack) {
        boolean result = false;

        if (!TextUtils.isEmpty(peer) && null != callBack) {
            Cursor cursor = defaultQuery(Uri
                    .withAppendedPath(DBTableMessages.URI_TABLE_MESSAGES,
                            "display/list/" + peer
                                    + "/" + offset + "/" + count));
            List<DisplayMessageModel> msgModels = null;
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    msgModels = convertToDisplayMessageList(cursor);
                }
                cursor.close();
            }
            // The callback receives null, not an empty list, when the cursor is null or has no
            // rows, so callbacks must handle null.
            callBack.onQueryComplete(msgModels);
            result = true;
        }

        return result;
    }

    /**
     * Looks up the friend by key in FriendListCache. It returns null when no friend matches, which
     * the SystemUid variants then pass on as the peer.
     */
    public String getFriendJidByUid(String key) {
        String jid = null;
        FriendModel mdl = FriendListCache.getInstance(mContext.getApplicationContext()).getFriendByKey(key);
        if (null != mdl) {
            jid = mdl.getFriendJid();
        }

        return jid;
    }

    /**
     * Addresses a single message by peer and local row id. Reading and closing are done by
     * getMessageModel.
     */
    public MessageModel getMessageById(long id, String peer) {
        Uri uri = Uri.withAppendedPath(DBTableMessages.URI_TABLE_MESSAGES,
                "id/" + peer + "/" + id);

        return getMessageModel(uri);
    }

    public MessageThreadModel getMessageThreadByPeer(String key) {
        MessageThreadModel result = null;

        if (TextUtils.isEmpty(key)) {
            Log.w(TAG, "Invalid key for query message thread.");
        } else {
            Uri uri = Uri.withAppendedPath(
                    DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS,
                    "jid/" + key);
            result = getMessageThreadModel(uri);
        }

        return result;
    }

    /**
     * Pages thread rows using "list/<offset>/<pageSize>". As with message pages, the callback gets
     * null when there are no rows, and the cursor is closed here.
     */
    public boolean getMessageThreads(int offset, int pageSize,
            ListQueryerCallBack callBack) {
        boolean result = false;

        if (null != callBack) {
            List<MessageThreadModel> modelList = null;

            Uri uri = Uri
                    .withAppendedPath(
                            DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS,
                            "list/" + offset
                                    + "/" + pageSize);
            Cursor cursor = defaultQuery(uri);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    modelList = convertToMessageThreadList(cursor);
                }
                cursor.close();
            }

            callBack.onQueryComplete(modelList);
            result = true;
        }

        return result;
    }

    /**
     * Offset 0 and size 0 request the full thread list. The open cursor is passed to the callback
     * and not closed here, so the callback owns it.
     */
    public boolean getMessageThreads(CursorQueryerCallBack callBack) {
        boolean result = false;

        if (null != callBack) {
            Uri uri = Uri
                    .withAppendedPath(
                            DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS,
                            "list/" + 0 + "/"
                                    + 0);
            Cursor cursor = defaultQuery(uri);

            callBack.onQueryComplete(cursor);
            result = true;
        }

        return result;
    }

    /**
     * Pages plain message rows for one peer and delivers a list of models. This is also the query
     * behind updateThreadsLastMsg, which requests offset 0 and count 1.
     */
    public boolean getMessagesByPeer(String peer, int offset, int count,
            ListQueryerCallBack callBack) {
        boolean result = false;

        if (!TextUtils.isEmpty(peer) && null != callBack) {
            Cursor cursor = defaultQuery(Uri
                    .withAppendedPath(DBTableMessages.URI_TABLE_MESSAGES,
                            "list/" + peer
                                    + "/" + offset + "/" + count));
            List<MessageModel> msgModels = null;
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    msgModels = convertToMessageList(cursor);
                }
                cursor.close();
            }
            callBack.onQueryComplete(msgModels);
            result = true;
        }

        return result;
    }

    /**
     * If the cache has no friend for the key, getMessagesByPeer receives null and returns without
     * calling the callback, yet this method still returns true.
     */
    public boolean getMessagesBySystemUid(String key, int offset, int count,
            ListQueryerCallBack callBack) {
        boolean result = false;

        if (!TextUtils.isEmpty(key) && null != callBack) {
            getMessagesByPeer(getFriendJidByUid(key), offset, count, callBack);
            result = true;
        }

        return result;
    }

    /**
     * Queries the same "display/list/" path as getDisplayMessagesByPeer. Each row, however,
     * becomes a plain MessageModel through convertToMessageWithAvatarInfo, so the peer columns are
     * read but discarded.
     */
    public boolean getMessagesWithAvatarInfoByPeer(String peer, int offset,
            int count, ListQueryerCallBack callBack) {
        boolean result = false;

        if (!TextUtils.isEmpty(peer) && null != callBack) {
            Cursor cursor = defaultQuery(Uri
                    .withAppendedPath(DBTableMessages.URI_TABLE_MESSAGES,
                            "display/list/" + peer
                                    + "/" + offset + "/" + count));
            List<MessageModel> msgModels = null;
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    msgModels = convertToMessageWithAvatarInfoList(cursor);
                }
                cursor.close();
            }
            callBack.onQueryComplete(msgModels);
            result = true;
        }

        return result;
    }

    /**
     * Inserts under "thread_key/<receiver>" and returns the new row id, parsed from the last
     * segment of the returned URI. It returns -1 for a null model.
     */
    public long insertMessage(MessageModel messageModel) {
        long result = -1L;

        if (null == messageModel) {
            Log.w(TAG, "Save message failed.");
        } else {
            Uri uri = Uri.withAppendedPath(
                    DBTableMessages.URI_TABLE_MESSAGES,
                    "thread_key/"
                            + messageModel.getReceiver());
            ContentValues values = convertToValues(messageModel);
            if (null != values) {
                result = Long.valueOf(mResolver.insert(uri, values)
                        .getLastPathSegment());
            }
        }

        return result;
    }

    /**
     * Batches one insert per model into a single applyBatch call on the provider authority. Each
     * insert uses the same "thread_key/<receiver>" path as insertMessage.
     */
    public int insertMessages(List<MessageModel> msgModelList) {
        int result = 0;

        if (null == msgModelList || 0 == msgModelList.size()) {
            LogUtil.log(TAG, "No message information need to be saved.");
        } else {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            for (MessageModel messageModel : msgModelList) {
                ContentValues values = convertToValues(messageModel);
                if (null != values) {
                    operations
                            .add(ContentProviderOperation
                                    .newInsert(
                                            Uri.withAppendedPath(
                                                    DBTableMessages.URI_TABLE_MESSAGES,
                                                    "thread_key/"
                                                            + messageModel.getReceiver()))
                                    .withValues(values).build());
                    // The count tracks operations queued, not rows the provider reports as
                    // inserted. For example, 3 models give 3 if applyBatch returns normally.
                    ++result;
                }
            }

            // Either checked exception from applyBatch resets the count to 0 and is only logged.
            // An empty or null input returns 0 before any batch is built.
            try {
                mResolver.applyBatch("com.dalnovex.goutong.database", operations);
            } catch (RemoteException e) {
                result = 0;
                Log.w(TAG, "Insert friends into database failed: " + e);
            } catch (OperationApplicationException e) {
                result = 0;
                Log.w(TAG, "Insert friends into database failed: " + e);
            }
        }

        return result;
    }

    /**
     * Hides the thread by clearing is_active instead of deleting the row. It returns true only
     * when the update touched at least one row.
     */
    public boolean removeMessageThreadById(long id) {
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put("is_active", 0);
        result = updateMessageThreadById(id, values) > 0;

        return result;
    }

    public boolean removeMessageThreadByPeer(String key) {
        boolean result = false;

        // 如果只是删除聊天会话，则需要将IS_ACTIVE字段设置为false，而不是删除整条记录
        if (TextUtils.isEmpty(key)) {
            Log.w(TAG, "No message thread will be remove.");
        } else {
            ContentValues values = new ContentValues();
            values.put("is_active", 0);
            if (updateMessageThreadByPeer(key, values) > 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Marks the peer's rows under the "question_unread/" path as read. It then notifies the thread
     * table URI unconditionally, so thread lists can refresh their unread state.
     */
    public int setQuestionStateToRead(String peer) {
        Uri uri = Uri.withAppendedPath(DBTableMessages.URI_TABLE_MESSAGES,
                "question_unread/" + peer);
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        int result = mResolver.update(uri, values, null, null);
        mResolver.notifyChange(DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS,
                null);

        return result;
    }

    /**
     * Same pattern as setQuestionStateToRead, but it targets the "thread_unread/" path for the
     * peer. It returns the number of rows the provider reports as updated.
     */
    public int setThreadStateToRead(String peer) {
        Uri uri = Uri.withAppendedPath(DBTableMessages.URI_TABLE_MESSAGES,
                "thread_unread/" + peer);
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        int result = mResolver.update(uri, values, null, null);
        mResolver.notifyChange(DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS, null);

        return result;
    }

    /**
     * Works as an upsert keyed by peer, msgId and direction. An existing row is overwritten with
     * all values from convertToValues; otherwise the message is inserted.
     */
    public int updateMessage(MessageModel messageModel) {
        int result = 0;

        ContentValues values = convertToValues(messageModel);
        if (null != values) {
            int sr_type = messageModel.isSent() ? SendReceiveType.SEND
                    : SendReceiveType.RECEIVE;
            long msgId = messageModel.getMsgId();
            String peer = messageModel.getReceiver();
            // The direction is derived here the same way convertToValues derives sr_type, so the
            // lookup key matches the stored column.
            MessageModel mm = checkMessageExist(msgId, sr_type, peer);
            if (null != mm) {
                Log.v(TAG, "Update Message: " + messageModel.getMsgId() + ", " + messageModel.getMsgContent() + ", " + messageModel.getReceiver() +
                		", " + peer + ", " + messageModel.getMsgStatus());
                Uri uri = Uri.withAppendedPath(
                        DBTableMessages.URI_TABLE_MESSAGES,
                                "send_receive_type/" + peer + "/"
                                 + msgId + "/" + sr_type);
                result = mResolver.update(uri, values, null, null);
                mResolver.notifyChange(
                        DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS, null);
            } else {
                Log.d(TAG, "No message can be updated, insert new one: "
                        + messageModel.getMsgId());
                // An insert counts as 1 only when the returned id is positive. An id of -1 or 0
                // yields 0, the same result as when no update happens.
                result = insertMessage(messageModel) > 0 ? 1 : 0;
            }
        }

        return result;
    }
}
