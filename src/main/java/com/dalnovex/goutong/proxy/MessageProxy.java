/*
 * Keeps chat messages moving between the local message database, an HTTP message agent and the
 * XMPP connection, as one shared instance. An outgoing message is checked and time-stamped on the
 * caller's thread. A private handler thread then writes one database row per recipient, uploads
 * media through the agent when no download URL exists yet, and sends a JSON body over XMPP. Upload
 * and XMPP callbacks look the message up by id in mSendingMessages, skip ids that are no longer
 * tracked or whose row was deleted, then save the new status and notify the status observers.
 * Incoming XMPP messages go through onReceivedMessage, which marks media messages as downloading
 * before notifying the received-message observers. Broadcasts fetched from the agent are stored as
 * notification messages.
 */
package com.dalnovex.goutong.proxy;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.dbadpter.DatabaseCallback;
import com.dalnovex.goutong.dbadpter.FriendsDbAdapter;
import com.dalnovex.goutong.dbadpter.MessagesDbAdapter;
import com.dalnovex.goutong.dbadpter.PropertiesDbAdapter;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.GTMessage;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.model.MessageThreadModel;
import com.dalnovex.goutong.serveragent.BaseAgent;
import com.dalnovex.goutong.serveragent.MessageAgent;
import com.dalnovex.goutong.serveragent.ServerAgent;
import com.dalnovex.goutong.utils.DateUtil;
import com.dalnovex.goutong.utils.GTServerConfig;
import com.dalnovex.goutong.utils.JsonFactory;
import com.dalnovex.goutong.utils.ServerDateFormat;
import com.dalnovex.goutong.xmpp.ISendingStatusCallback;
import com.dalnovex.goutong.xmpp.XmppProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered with XmppProxy in the constructor, so onReceivedMessage and onReceivedConflict are
 * driven by the XMPP layer from the moment the instance exists.
 */
public class MessageProxy extends BaseProxy implements XmppProxy.XmppMessageObserver {
    private static final String TAG = "MessageProxy";
    private static final String AMX_FILE_EXT = ".amx";

    /**
     * Created lazily by getInstance and never reset, not even by unInitialize.
     */
    private static MessageProxy sInstance;

    /**
     * Runs the body of sendMessage on its own HandlerThread, so database writes and upload or XMPP
     * calls stay off the caller's thread; posted runnables run one at a time in the order they
     * were posted.
     */
    private Handler mProxyHandler;
    /**
     * Stays null when ServerAgent.getInstance returns null; uploadMediaFile,
     * uploadPhotoFileByBase64 and getBroadcastList each check it before making a request.
     */
    private MessageAgent mMessageAgent;
    /**
     * Guarded by synchronizing on the list itself; the notify methods copy it under that lock
     * before calling out.
     */
    private ArrayList<MessageStatusObserver> mMessageStatusObservers =
            new ArrayList<MessageStatusObserver>();
    private ArrayList<MessageReceivedObserver> mMessageReceivedObservers =
            new ArrayList<MessageReceivedObserver>();

    /**
     * Outgoing messages keyed by message id, from when they are queued until an upload failure or
     * an XMPP result arrives. The map is synchronized because it is used by sendMessage's caller,
     * by the handler thread and by the agent and XMPP callbacks.
     */
    private Map<Long, MessageModel> mSendingMessages =
            Collections.synchronizedMap(new HashMap<Long, MessageModel>());
    /**
     * Messages whose media download is in progress, keyed by id; an entry blocks a second download
     * of the same message and is removed in MessageDownloadCallback.onDownloadCompleted.
     */
    private Map<Long, MessageModel> mDownloadingMessages = new HashMap<Long, MessageModel>();
    private MessagesDbAdapter mMsgDb;
    private FriendsDbAdapter mFriendDb;

    private ServerDateFormat mDateFormat = new ServerDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Synchronized so that concurrent first calls create only one instance; the context matters
     * only on the first call and is ignored afterwards.
     */
    public static synchronized MessageProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessageProxy(context);
        }
        return sInstance;
    }

    /**
     * Fields are set before the XmppProxy registration at the end, so every field is ready when
     * the first incoming-message callback arrives.
     */
    private MessageProxy(Context context) {
        super(context);

        mContext = context;
        ServerAgent agent = ServerAgent.getInstance();
        if (agent != null) {
            mMessageAgent = agent.getMessageAgent();
        }

        HandlerThread thread = new HandlerThread("MessageProxy");
        thread.start();
        mProxyHandler = new Handler(thread.getLooper());

        // The long-lived singleton holds the application context rather than the one passed in,
        // and both database adapters are built from it.
        mContext = context.getApplicationContext();
        mMsgDb = MessagesDbAdapter.getInstance(mContext);
        mFriendDb = FriendsDbAdapter.getInstance(mContext);

        XmppProxy.getInstance(mContext).registerMessageObserver(this);
    }

    @Override
    protected void initialize() {

    }

    /**
     * The null check on mContext makes a repeated call a no-op; the instance stays in sInstance,
     * so getInstance keeps returning it.
     */
    public void unInitialize() {
        Log.d(TAG, "unInitialize");

        if (null != mContext) {
            XmppProxy.getInstance(mContext).unregisterMessageObserver(this);
            mContext = null;
        }
    }

    /**
     * Returns whatever the friends adapter returns for the jid; onReceivedMessage passes the
     * result straight to observers without a null check.
     */
    private FriendModel getFriendInfoByJid(String jid) {
        FriendModel friend = mFriendDb.getFriendByJid(jid);

        return friend;
    }

    private FriendModel getFriendInfoBySystemId(String systemUid) {
        FriendModel friend = mFriendDb.getFriendBySystemUid(systemUid);

        return friend;
    }

    /**
     * Every caller in this class passes the new message status as msgIdChanged, not an id;
     * errorCode carries the server status for upload failures and 0 otherwise.
     */
    public interface MessageStatusObserver {
        public void onMessageStatusChanged(int msgIdChanged, MessageModel model, int errorCode);
    }

    /**
     * Register an object to receive notification when any message sending event occurs.
     *
     * @param observer the target observer to register.
     */
    public void registerMessageStatusObserver(MessageStatusObserver observer) {
        // The contains check makes registering the same observer twice a no-op, so it is called at
        // most once per event.
        synchronized (mMessageStatusObservers) {
            if (!mMessageStatusObservers.contains(observer)) {
                mMessageStatusObservers.add(observer);
            }
        }
    }

    /**
     * Unregister an object from receiving notification when message sending events occur.
     *
     * @param observer the target observer to unregister, must be one that has already been registered
     *                 previously.
     *
     * @return true if this observer is unregistered successfully, false otherwise.
     */
    public boolean unRegisterMessageStatusObserver(MessageStatusObserver observer) {
        boolean result;

        synchronized (mMessageStatusObservers) {
            // Returns false when the observer was never registered or was already removed.
            result = mMessageStatusObservers.remove(observer);
        }

        return result;
    }

    public interface MessageReceivedObserver {
        public void onMessageReceived(FriendModel friend, MessageModel message);
    }

    /**
     * Register an object to receive notification when any message receiving event occurs.
     *
     * @param observer the target observer to register.
     */
    public void registerMessageReceivedObserver(MessageReceivedObserver observer) {
        synchronized (mMessageReceivedObservers) {
            if (!mMessageReceivedObservers.contains(observer)) {
                mMessageReceivedObservers.add(observer);
            }
        }
    }

    public boolean unRegisterMessageReceivedObserver(MessageReceivedObserver observer) {
        boolean result;

        synchronized (mMessageReceivedObservers) {
            result = mMessageReceivedObservers.remove(observer);
        }

        return result;
    }

    /**
     * The observer array is copied under the lock and the callbacks run outside it, on whichever
     * thread reported the change: the handler thread, an agent callback or an XMPP callback.
     */
    private void notifyMessageStatusChanged(int msgIdChanged, final MessageModel message,
                                    int errorCode) {
        Log.d(TAG, "notifyMessageStatusChanged: msgId[" + message.getMsgId() + "]");
        // Do not call observer inside synchronize block. This may lead dead lock.
        MessageStatusObserver[] messageStatusObservers = null;
        synchronized (mMessageStatusObservers) {
            if (mMessageStatusObservers.size() > 0) {
                messageStatusObservers = new MessageStatusObserver[mMessageStatusObservers.size()];
                mMessageStatusObservers.toArray(messageStatusObservers);
            }
        }

        if (null != messageStatusObservers) {
            for (MessageStatusObserver observer : messageStatusObservers) {
                observer.onMessageStatusChanged(msgIdChanged, message, errorCode);
            }
        }
    }

    /**
     * friend can be null when the sender's jid matches no stored friend; observers receive it
     * unchanged.
     */
    private void notifyNewMessage(FriendModel friend, MessageModel message) {
        Log.d(TAG, "notifyNewMessage: msgId[" + message.getMsgId() + "]");
        // Do not call observer inside synchronize block. This may lead dead lock.
        MessageReceivedObserver[] messageReceivedObservers = null;
        synchronized (mMessageReceivedObservers) {
            if (mMessageReceivedObservers.size() > 0) {
                messageReceivedObservers = new MessageReceivedObserver[mMessageReceivedObservers.size()];
                mMessageReceivedObservers.toArray(messageReceivedObservers);
            }
        }

        if (null != messageReceivedObservers) {
            for (MessageReceivedObserver observer : messageReceivedObservers) {
                observer.onMessageReceived(friend, message);
            }
        }
    }

    /**
     * msgNum is the size of the returned list, or 0 when the query gave no list, and requestOffset
     * echoes the offset the caller asked for.
     */
    public interface MessageListCallback {
        public void onLocalGet(ArrayList<MessageModel> messages, int msgNum, int requestOffset);
    }

    public interface ThreadListCallback {
        public void onLocalGet(ArrayList<MessageThreadModel> threads, int threadNum, int offset);
    }

    public interface UploadPhotoCallback {
        public void onSuccess(String url, String base64data);

        public void onFailed(int status, String url);
    }

    /**
     * Bound to a single message id; the model itself is looked up in mDownloadingMessages when the
     * download finishes.
     */
    private class MessageDownloadCallback implements DownloadProgressListener {

        public MessageDownloadCallback(long msgId) {
            mMsgId = msgId;
        }

        private long mMsgId;

        @Override
        public void onProgress(float progress) {
            // do not update the progress to UI at present.
        }

        @Override
        public void onDownloadCompleted(String resultPath, int errorCode) {

            Log.d(TAG, "onDownloadCompleted msgId[" + mMsgId + "]");
            // No entry means downloadMessage did not register this id, so the result is dropped.
            MessageModel model = mDownloadingMessages.get(mMsgId);
            if (model == null) {
                Log.w(TAG, "onDownloadCompleted error, invailed message id.");
                return;
            }

            // checkMessageExist returns null once the row is gone, so a message deleted while
            // downloading is neither saved back nor reported to observers.
            if (null == mMsgDb.checkMessageExist(mMsgId, 1,
                    model.getReceiver())) {
                Log.w(TAG, "This message has been deleted by user.");
                return;
            }

            int msgStatus = model.getMsgStatus();
            // Only 200 counts as success: for example errorCode 200 stores resultPath and status
            // 12 (downloaded), while 404 leaves the path unchanged and sets status 11 (download
            // failed).
            if (200 == errorCode) {
                // downloaded
                msgStatus = 12;
                model.setSourcePath(resultPath);

                Log.d(TAG, "MessageDownloadCallback: ... success");
            } else {
                // download failed
                msgStatus = 11;

                Log.w(TAG, "MessageDownloadCallback: ... failed");
            }

            model.setMsgStatus(msgStatus);

            // The row is saved before the entry is removed and observers are notified, so an
            // observer that reads the database sees the new status.
            saveMessageToDB(model);

            mDownloadingMessages.remove(mMsgId);
            notifyMessageStatusChanged(msgStatus, model, 0);
        }
    }

    /**
     * True only when the adapter reports at least one updated row, so a message whose row no
     * longer exists gives false.
     */
    private boolean saveMessageToDB(MessageModel message) {
        Log.d(TAG, "saveMessageToDB: msgId[" + message.getMsgId() + "].");
        return (mMsgDb.updateMessage(message) > 0);
    }

    /**
     * One upload serves every id in mMsgIds, because sendMessage uploads the shared media file
     * once for all recipients; the single response is therefore applied to each message in turn.
     */
    private class MessageUploadCallback implements BaseAgent.AgentCallback {

        private ArrayList<Long> mMsgIds;

        public MessageUploadCallback(ArrayList<Long> msgIds) {
            mMsgIds = msgIds;
        }

        @Override
        public void onObjectReceived(int status, JSONObject response) {
            String amxDownloadUrl = null;

            if ((200 == status) && (response != null)) {
                Log.d(TAG, "Upload media file successfully.");

                // optString returns an empty string when the key is missing, which the
                // TextUtils.isEmpty check below treats as failure.
                amxDownloadUrl = response.optString("amxDownloadUrl");
            }

            for (long msgId : mMsgIds) {
                MessageModel model = mSendingMessages.get(msgId);
                if (model == null) {
                    Log.w(TAG, "onObjectReceived error, invailed message id.");
                    continue;
                }

                if (null == mMsgDb.checkMessageExist(msgId,
                        0, model.getReceiver())) {
                    Log.w(TAG, "This message has been deleted by user.");
                    continue;
                }

                boolean bSuccess = false;
                // Success needs both status 200 and a non-empty URL; for example a 200 response
                // without amxDownloadUrl takes the failure branch, sets status 3 and passes 200 to
                // observers as the error code.
                if ((200 == status) && !TextUtils.isEmpty(amxDownloadUrl)) {
                    bSuccess = true;
                }

                if (bSuccess) {
                    // The URL is saved before the XMPP send, so a later sendMessage call on this
                    // model skips the upload; the message stays in mSendingMessages until the XMPP
                    // callback reports the result.
                    model.setMediaDownloadUrl(amxDownloadUrl);

                    saveMessageToDB(model);

                    String jsonBody = createXmppJsonBody(model);
                    if (jsonBody != null)
                        sendXmppMsgRequest(model.getReceiver(), jsonBody, msgId);
                } else {
                    // Removed here because no XMPP send, and so no XMPP callback, follows a failed
                    // upload.
                    mSendingMessages.remove(msgId);
                    if (status == 5133) {
                        // rejected as illegal content
                        model.setMsgStatus(4);
                    } else {
                        // upload failed
                        model.setMsgStatus(3);
                    }
                    saveMessageToDB(model);

                    notifyMessageStatusChanged(model.getMsgStatus(), model, status);
                }
            }
        }
    }

    /**
     * Returns null when systemUid matches no stored friend; sendMessage skips such contacts.
     */
    private String getJid(String systemUid) {
        String jid = null;
        FriendModel friend = mFriendDb.getFriendBySystemUid(systemUid);
        if (friend != null) {
            jid = friend.getFriendJid();
        }

        return jid;
    }

    /**
     * Id 0 is rejected for every type. Text (0) and reply (3) messages need non-empty content; amx
     * (1) needs an avatar code, a local file path and a positive duration and size; audio (2)
     * needs a local path and a positive duration and size. Any other type, including notifications
     * (4), is rejected.
     */
    private boolean checkMsgValidity(MessageModel message) {
        Log.d(TAG, "checkMsgValidity: msgId[" + message.getMsgId() + "].");

        boolean isValid = false;
        long msgId = message.getMsgId();
        if (0 == msgId) {
            Log.d(TAG, "Message id is invalid.");
            return isValid;
        }

        switch (message.getMsgType()) {
            case 0: { // text message
                String content = message.getMsgContent();
                if (!TextUtils.isEmpty(content)) {
                    isValid = true;
                } else {
                    Log.d(TAG, "Invalid text message.");
                }
            }
            break;

            case 1: { // amx message
                int duration = message.getDuration();
                long size = message.getSize();
                String avatarCode = message.getAvatarCode();
                String fileLocalPath = message.getSourcePath();

                if ((TextUtils.isEmpty(avatarCode)) || (TextUtils.isEmpty(fileLocalPath))
                        || (duration <= 0) || (size <= 0)) {
                    Log.d(TAG, "Invalid amx message.");
                } else {
                    isValid = true;
                }
            }
            break;

            case 2: { // audio message
                int duration = message.getDuration();
                long size = message.getSize();
                String avatarCode = message.getAvatarCode();
                String fileLocalPath = message.getSourcePath();

                if (((TextUtils.isEmpty(fileLocalPath)) && (TextUtils.isEmpty(avatarCode)))
                        || (TextUtils.isEmpty(fileLocalPath)) || (duration <= 0) || (size <= 0)) {
                    Log.d(TAG, "Invalid audio message.");
                } else {
                    isValid = true;
                }
            }
            break;

            case 3: { // reply message
                String content = message.getMsgContent();
                if (!TextUtils.isEmpty(content)) {
                    isValid = true;
                } else {
                    Log.d(TAG, "Invalid reply message.");
                }
            }
            break;

            default: {
                Log.d(TAG, "Invalid message type.");
            }
            break;
        }

        return isValid;
    }

    private void downloadMediaFile(final String url, final long msgId) {

    }

    /**
     * The callback is keyed by msgId: success sets status 2 (sent), an error sets status 3 (send
     * failed), and each saves the row, drops the id from mSendingMessages and notifies observers.
     * If the send call itself throws RemoteException, the exception is only logged, the message
     * keeps its current status and entry, and no observer is told.
     */
    private void sendXmppMsgRequest(String receiver, String jsonBody, long msgId) {

        Log.v(TAG, "Send xmpp msg to: " + receiver);

        try {
            XmppProxy.getInstance(mContext).send(
                    receiver, jsonBody, msgId, new ISendingStatusCallback.Stub() {
                        @Override
                        public void onError(long msgId, int errorCode) throws RemoteException {
                            Log.d(TAG, "Send failed: " + msgId + " status: " + errorCode);
                            MessageModel model = mSendingMessages.get(msgId);
                            // An id missing from mSendingMessages means this message is not
                            // tracked here, so its result is ignored.
                            if (model == null) {
                                return;
                            }

                            if (null == mMsgDb.checkMessageExist(msgId, 0, model.getReceiver())) {
                                Log.w(TAG, "This message has been deleted by user.");
                                return;
                            }

                            // send failed
                            model.setMsgStatus(3);
                            saveMessageToDB(model);
                            mSendingMessages.remove(msgId);
                            notifyMessageStatusChanged(model.getMsgStatus(), model, 0);
                        }

                        @Override
                        public void onSended(long msgId) throws RemoteException {
                            Log.d(TAG, "Send success: " + msgId);
                            MessageModel model = mSendingMessages.get(msgId);
                            if (model == null) {
                                return;
                            }

                            if (null == mMsgDb.checkMessageExist(msgId, 0, model.getReceiver())) {
                                Log.w(TAG, "This message has been deleted by user.");
                                return;
                            }


                            // sent
                            model.setMsgStatus(2);

                            saveMessageToDB(model);
                            mSendingMessages.remove(msgId);
                            notifyMessageStatusChanged(model.getMsgStatus(), model, 0);
                        }
                    });
        } catch (RemoteException e) {
            Log.w(TAG, "Send message exception :" + e.toString());
        }
    }

    /**
     * Returns true once the agent request has been issued, not when the upload succeeds; the
     * upload result reaches MessageUploadCallback, which handles every id in msgIds.
     */
    private boolean uploadMediaFile(ArrayList<Long> msgIds, String filePath, String avatarCode,
                                    String name) {
        boolean success = false;
        Log.d(TAG, "uploadMediaFile: For " + msgIds.size() + " messages, filePath[" + filePath + "]");
        if (mMessageAgent == null) {
            Log.d(TAG, "MessageAgent is invalid, can not upload file.");
        } else {
            ContentValues values = new ContentValues();
            values.put("fileLocalPath", filePath);
            values.put("renderVideo", Boolean.valueOf(false));
            values.put("avatarCode", avatarCode);
            values.put("name", name);
            mMessageAgent.createAvatarMessage(values, new MessageUploadCallback(msgIds));
            success = true;
        }
        return success;
    }

    /**
     * Builds the XMPP JSON payload: text and reply messages carry their content, while audio (2)
     * and amx (1, sent as VIDEO) carry size, description, download URL, avatar code and duration,
     * which is why media must be uploaded first. Any other type yields null, which callers treat
     * as a send failure.
     */
    private String createXmppJsonBody(MessageModel message) {
        String jsonBody = null;
        GTMessage gtMsg = null;

        JsonFactory.JsonCreator<GTMessage> creator = new JsonFactory.MessageCreator();
        switch (message.getMsgType()) {
            case 0: { // text message
                gtMsg = new GTMessage(GTMessage.MsgType.TEXT);
                gtMsg.setMsgContent(message.getMsgContent());
                break;
            }

            case 2: { // audio message
                gtMsg = new GTMessage(GTMessage.MsgType.AUDIO);
                gtMsg.setMsgSize(message.getSize());
                gtMsg.setMsgDesc(message.getDescription());
                gtMsg.setMsgUrl(message.getMediaDownloadUrl());
                gtMsg.setAvatarCode(message.getAvatarCode());
                gtMsg.setMsgDuration(message.getDuration());


                break;
            }

            case 1: { // amx message
                gtMsg = new GTMessage(GTMessage.MsgType.VIDEO);
                gtMsg.setMsgSize(message.getSize());
                gtMsg.setMsgDesc(message.getDescription());
                gtMsg.setMsgUrl(message.getMediaDownloadUrl());
                gtMsg.setAvatarCode(message.getAvatarCode());
                gtMsg.setMsgDuration(message.getDuration());

                break;
            }

            case 3: { // reply message
                Log.e(TAG, "++++MessageModel.REPLY_MESSAGE++++");
                gtMsg = new GTMessage(GTMessage.MsgType.REPLY);
                gtMsg.setMsgContent(message.getMsgContent());
                break;
            }
            default:
                break;
        }

        // Create time and message id are added to every recognised type, so the receiving side
        // gets the same id this side tracks.
        if (gtMsg != null) {
            gtMsg.setCreateTime(message.getCreateTime());
            gtMsg.setMsgId(message.getMsgId());
            jsonBody = creator.create(gtMsg);
            Log.v(TAG, "Message json Body:" + jsonBody);
        }

        return jsonBody;
    }

    /**
     * The response body is stored and the activation property set only when the HTTP status is
     * 200, a response exists and its head rtnCode matches the expected code; any other response is
     * ignored without notifying anyone.
     */
    private class BroadcastCallback implements BaseAgent.AgentCallback {

        @Override
        public void onObjectReceived(int status, JSONObject response) {
            if (status == 200 && response != null) {
                if (response.optJSONObject("head").optString("rtnCode").equalsIgnoreCase("000000")) {
                    parseAndSaveBroadcast(response.optJSONArray("body"));

                    // The property is set even when the body has no broadcasts, because
                    // parseAndSaveBroadcast returns early on a null array without touching it.
                    PropertiesDbAdapter.getInstance(mContext).updateProperty(
                            "prop_activation_key", 1);
                }
            }
        }
    }

    /**
     * Each broadcast entry becomes a notification message (type 4) with status 12, a fresh id from
     * createMsgId, its createtime as both create time and timestamp, and the admin jid on the
     * configured XMPP address as receiver; all are inserted in one batch.
     */
    protected void parseAndSaveBroadcast(JSONArray jsonArray) {
        if (jsonArray == null) {
            Log.i(TAG, "No broadcast");
            return;
        }
        mFriendDb.getFriendByJid("admin@" + GTServerConfig.getXmppAddress());

        List<MessageModel> array = new ArrayList<MessageModel>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject broadcast = jsonArray.optJSONObject(i);
            MessageModel message = new MessageModel();
            message.setMsgId(createMsgId());
            message.setCreateTime(broadcast.optString("createtime"));

            message.setMsgContent(broadcast.optString("content"));
            message.setMsgStatus(12);

            // notification message
            message.setMsgType(4);
            message.setMsgTimestamp(broadcast.optString("createtime"));
            message.setReceiver("admin@" + GTServerConfig.getXmppAddress());
            array.add(message);
        }

        mMsgDb.insertMessages(array);
    }

    public void updateModelThumbnail(MessageModel message) {
    }

    /**
     * Last id handed out by createMsgId; together with that method being synchronized it keeps ids
     * strictly increasing within this process.
     */
    private long mLastMsgId;

    public synchronized long createMsgId() {
        Random rand = new Random();

        int rnum = rand.nextInt(100);
        // The id is the current time in milliseconds times 100 plus a random value from 0 to 99,
        // raised to one above the previous id when it would not exceed it, so ids are unique and
        // always sort by time. For example,
        // 1700000000000 ms and a random 42 give 170000000000042.
        long msgId = System.currentTimeMillis() * 100 + rnum;
        // Two ids made in the same millisecond can collide or go backwards: if the last id was
        // 170000000000042 and the new random value is 10, the raw id 170000000000010 is not
        // larger, so 170000000000043 is used instead.
        if (msgId <= mLastMsgId) {
            msgId = mLastMsgId + 1;
        }
        mLastMsgId = msgId;
        return msgId;
    }

    /**
     * Validation and time-stamping run on the caller's thread, and the rest is posted to the
     * handler thread. The return value is false only when validation fails; true means the work
     * was queued, and the actual outcome reaches status observers. With exactly one contact the
     * message enters mSendingMessages here, so isSending is already true before the handler runs.
     */
    public boolean sendMessage(final ArrayList<String> contactIds, final MessageModel message) {

        boolean success = true;
        Log.d(TAG, "sendMessage: msgId[" + message.getMsgId() + "].");
        if (!checkMsgValidity(message)) {
            success = false;
            return success;
        }

        if (contactIds != null && contactIds.size() == 1) {
            mSendingMessages.put(message.getMsgId(), message);
        }
        if (message.getMsgTimestamp().isEmpty()) {
            String timeMS = DateUtil.getCurrentDateStr();
            message.setMsgTimestamp(timeMS);
            message.setCreateTime(timeMS);
        }
        // The create time is overwritten with the timestamp on both paths, so the two always
        // match, including a timestamp the caller set beforehand.
        message.setCreateTime(message.getMsgTimestamp());
        mProxyHandler.post(new Runnable() {

            @Override
            /**
             * will be called in handler thread, no need to add synchronized.
             */
            public void run() {
                Log.d(TAG, "Sending message on handler: msgId[" + message.getMsgId() + "].");

                // sending
                message.setMsgStatus(1);
                message.setRead(true);
                ArrayList<Long> msgIds = new ArrayList<Long>();
                ArrayList<MessageModel> addMessages = new ArrayList<MessageModel>();
                MessageModel child;
                String jid;

                // With a contact list, one database row is written per contact whose jid can be
                // resolved; contacts without a jid are skipped.
                if (null != contactIds) {
                    for (String contactId : contactIds) {
                        child = new MessageModel();
                        jid = getJid(contactId);
                        if (jid == null) {
                            Log.d(TAG, "Can not find friend[" + contactId + "] jid.");
                            continue;
                        }

                        MessageModel dbEntry;
                        // A single recipient reuses the caller's model and id. Several recipients
                        // each get a copy with a fresh id, so three contacts produce three rows
                        // with three ids, and the original message itself is not saved in that
                        // case.
                        if (contactIds.size() == 1) {
                            dbEntry = message;
                        } else {
                            dbEntry = message.copyModel();
                            dbEntry.setMsgId(createMsgId());
                        }

                        dbEntry.setReceiver(jid);
                        saveMessageToDB(dbEntry);

                        // For a single recipient the entry was already put on the caller's thread;
                        // the check keeps it instead of adding it again.
                        if (!mSendingMessages.containsKey(dbEntry.getMsgId())) {
                            mSendingMessages.put(dbEntry.getMsgId(), dbEntry);
                        }

                        msgIds.add(dbEntry.getMsgId());
                        addMessages.add(dbEntry);
                    }

                    // No contact resolved to a jid, so nothing was saved; observers get status 3
                    // (send failed) for the original message.
                    if (addMessages.size() <= 0) {
                        // send failed
                        notifyMessageStatusChanged(3, message, 0);
                    } else {
                        // The do-while(false) block lets the upload branch break out and skip the
                        // XMPP send; after an upload, MessageUploadCallback sends each message
                        // once the download URL is known.
                        do {
                            // Any non-text message without a download URL is uploaded once for all
                            // recipient ids; a message that already has a URL goes straight to
                            // XMPP.
                            if ((message.getMsgType() != 0)
                                    && TextUtils.isEmpty(message.getMediaDownloadUrl())) {
                                Log.d(TAG, "Send message, media file need upload.");
                                uploadMediaFile(msgIds, message.getSourcePath(),
                                        message.getAvatarCode(), message.getName());
                                break;
                            }

                            Log.d(TAG, "Send xmpp message.");

                            for (MessageModel msg : addMessages) {

                                String jsonBody = createXmppJsonBody(message);
                                if (TextUtils.isEmpty(jsonBody)) {
                                    Log.d(TAG, "create Xmpp Json Body failed ");
                                    continue;
                                }
                                sendXmppMsgRequest(
                                        msg.getReceiver(),
                                        jsonBody,
                                        msg.getMsgId());

                            }
                        } while (false);
                    }
                } else {
                    // Without a contact list the message is sent as it stands to its own receiver,
                    // with no database write, no upload and no entry in mSendingMessages.
                    Log.e(TAG, "++++++++Before contact list is null++++++++");
                    String jsonBody = createXmppJsonBody(message);
                    if (TextUtils.isEmpty(jsonBody)) {
                        Log.d(TAG, "create Xmpp Json Body failed " + message.getReceiver());
                        // send failed
                        notifyMessageStatusChanged(3, message, 0);
                        return;
                    }
                    sendXmppMsgRequest(
                            message.getReceiver(),
                            jsonBody,
                            message.getMsgId());
                    Log.e(TAG, "++++++++After contact list is null++++++++");
                }
            }
        });
        return success;
    }

    /**
     * A direct, synchronous database lookup by message id and friend id.
     */
    public MessageModel getMessageInfo(long msgId, String friendIdId) {

        Log.d(TAG, "getMessageInfo: msg rawId[" + msgId + "].");

        MessageModel message = mMsgDb.getMessageById(msgId, friendIdId);
        return message;
    }

    /**
     * friendId is first resolved to a jid through the message database. requestOffset is used as
     * the query offset and echoed back to the callback, and a null result is reported as a null
     * list with count 0.
     */
    public void getMessageList(String friendId, final int pageSize, int requestOffset,
                               final MessageListCallback cb) {

        Log.d(TAG, "getMessageList: friendId[" + friendId + "].");

        final int pageIndex = requestOffset;

        String jid = mMsgDb.getFriendJidByUid(friendId);
        mMsgDb.getMessagesWithAvatarInfoByPeer(jid, requestOffset, pageSize,
                new DatabaseCallback.ListQueryerCallBack() {
                    @Override
                    public void onQueryComplete(List list) {
                        if (null == list) {
                            cb.onLocalGet(null, 0, pageIndex);
                        } else {
                            cb.onLocalGet((ArrayList<MessageModel>) list, ((ArrayList<MessageModel>) list).size(),
                                    pageIndex);
                        }
                    }
                });

    }

    /**
     * Same pattern as getMessageList, but over conversation threads rather than the messages of
     * one peer.
     */
    public void getThreadList(final int pageSize, final int requestOffset,
                              final ThreadListCallback cb) {

        Log.d(TAG, "getThreadList: pageNum:" + requestOffset);

        final int pageIndex = requestOffset;

        mMsgDb.getMessageThreads(requestOffset, pageSize, new DatabaseCallback.ListQueryerCallBack() {
            @Override
            public void onQueryComplete(List list) {
                if (null == list) {
                    cb.onLocalGet(null, 0, pageIndex);
                } else {
                    cb.onLocalGet((ArrayList<MessageThreadModel>) list, ((ArrayList<MessageThreadModel>) list).size(),
                            pageIndex);
                }
            }
        });
    }

    /**
     * Returns the count reported by the adapter; type is passed through unchanged.
     */
    public int deleteMessages(long msgId, int type, String friendJid){
         return mMsgDb.deleteMessageByMsgId(msgId, type, friendJid);
    }

    /**
     * A null or empty list returns at once. Rows are deleted one by one and the tracking maps are
     * left alone; pending upload and XMPP callbacks for a deleted message stop at their
     * checkMessageExist test.
     */
    public void deleteMessages(ArrayList<Long> msgIds, String friendJid) {
        if ((msgIds == null) || (msgIds.isEmpty())) {
            Log.d(TAG, "deleteMessages: invalid input parameter.");
            return;
        }

        Log.d(TAG, "deleteMessages: msgIds:" + msgIds.size());

        for (Long msgId : msgIds) {
            Log.d(TAG, "deleteMessages: msgId:" + msgId);
            mMsgDb.deleteMessageById(msgId, friendJid);
        }

    }

    /**
     * Deletes the whole stored conversation for each jid in the list, one adapter call per jid.
     */
    public void deleteThreads(ArrayList<String> friendJids) {
        Log.d(TAG, "deleteThreads: friendIds:" + friendJids.size());

        for (String friendJid : friendJids) {
            Log.d(TAG, "deleteThreads: systemUid: " + friendJid);
            mMsgDb.deleteMessageThreadBySystemUid(friendJid);
        }
    }

    /**
     * Only non-text messages with a download URL qualify. An id already in mDownloadingMessages is
     * rejected, so repeated calls start at most one download. The status is saved as 13
     * (downloading) before the id is tracked and the download started.
     */
    public void downloadMessage(MessageModel message) {
        Log.d(TAG, "downloadMessage: msg msgId[" + message.getMsgId() + "].");

        if ((null != message) && (0 != message.getMsgType())
                && (!message.getMediaDownloadUrl().isEmpty())) {
            if (mDownloadingMessages.containsKey(message.getMsgId())) {
                Log.w(TAG, "Message is downloading.");
                return;
            }
            // downloading
            message.setMsgStatus(13);
            saveMessageToDB(message);

            mDownloadingMessages.put(message.getMsgId(), message);
            downloadMediaFile(message.getMediaDownloadUrl(), message.getMsgId());
        } else {
            Log.w(TAG, "This is not a valid media message.");
        }
    }

    /**
     * True from downloadMessage until onDownloadCompleted removes the id.
     */
    public boolean isDownloading(Long msgId) {
        boolean isDownloading = mDownloadingMessages.containsKey(msgId);

        return isDownloading;
    }

    /**
     * True while the id waits for an upload failure or an XMPP result.
     */
    public boolean isSending(Long msgId) {
        boolean isSending = mSendingMessages.containsKey(msgId);

        return isSending;
    }

    /**
     * Sets the played flag on the model and writes the whole model back to the database.
     */
    public void setMediaMsgToPlayed(MessageModel message) {

        if ((null == message)) {
            Log.d(TAG, "Can not find this message.");
            return;
        }

        Log.d(TAG, "setMediaMsgToPlayed: msgIds[" + message.getMsgId() + "].");

        message.setPlayed(true);
        mMsgDb.updateMessage(message);
    }

    /**
     * Fails with 702 without any request when there is no agent or base64Data is null or empty. On
     * status 200 the response's body string is passed to onSuccess; url is not sent to the agent
     * and is only echoed back to the callback, which may be null.
     */
    public void uploadPhotoFileByBase64(final String url, String amZoomTrue, String base64Data,
                                        final UploadPhotoCallback cb) {

        if (mMessageAgent == null) {
            if (cb != null) {
                cb.onFailed(702, url);
            }
        } else if ((base64Data == null) || (base64Data.isEmpty())) {
            if (cb != null) {
                cb.onFailed(702, url);
            }
        } else {

            ContentValues header = new ContentValues();
            header.put("ZOOM_VERTICAL", amZoomTrue);
            header.put("base64Data", base64Data);
            mMessageAgent.updatePhotoByBase64(header, new BaseAgent.AgentCallback() {

                @Override
                public void onObjectReceived(int status, JSONObject response) {

                    if (status == 200) {
                        if (cb != null) {
                            String photoBase64 = response.optString("body");
                            cb.onSuccess(url, photoBase64);
                        }
                    } else {
                        if (cb != null) {
                            cb.onFailed(status, url);
                        }
                    }

                }
            });
        }

    }


    /**
     * A null friendId is ignored; otherwise the adapter marks that friend's conversation as read.
     */
    public void setThreadStateToRead(String friendId) {
        if (friendId == null) {
            Log.d(TAG, "Can not find this message.");
            return;
        }
        mMsgDb.setThreadStateToRead(friendId);
    }

    /**
     * Same null guard as setThreadStateToRead, forwarding to the adapter's question-state update.
     */
    public void setQuestionStateToRead(String friendId) {
        if (friendId == null) {
            Log.d(TAG, "Can not find the user's message.");
            return;
        }
        mMsgDb.setQuestionStateToRead(friendId);
    }

    /**
     * Sets status 5 on the model and writes it back; a null message is ignored.
     */
    public void setSentMsgState(MessageModel message) {
        if ((null == message)) {
            Log.d(TAG, "Can not find this message.");
            return;
        }
        message.setMsgStatus(5);
        mMsgDb.updateMessage(message);

    }

    /**
     * Returns false only when there is no agent; true means the request was issued, and the result
     * is handled by BroadcastCallback.
     */
    public boolean getBroadcastList(String user_id) {
        if (mMessageAgent == null) {
            return false;
        }
        ContentValues header = new ContentValues();
        header.put("userId", user_id);
        mMessageAgent.getBroadcastList(header, new BroadcastCallback());
        return true;
    }

    /**
     * Only status 20 (draft) is saved, and any other status is silently ignored; the save is an
     * update, so an existing row for the draft is what gets changed.
     */
    public void saveDraftMessage(MessageModel message) {
        if (message == null) {
            Log.d(TAG, "saveDraftMessage: invalid input parameter.");
            return;
        }

        Log.d(TAG, "saveDraftMessage: msgId[" + message.getMsgId() + "].");

        // only drafts are saved here
        if (20 == message.getMsgStatus()) {
            saveMessageToDB(message);
        }

    }

    /**
     * Text (0) and notification (4) messages are passed to observers directly, and replies (3) are
     * passed on without a download. Amx (1) and any other type first go through downloadMessage,
     * which marks them as downloading and saves them, so observers see status 13 when notified.
     */
    @Override
    public void onReceivedMessage(String from, MessageModel message) {
        FriendModel friend = this.getFriendInfoByJid(from);
        // text and notification messages carry no media
        if ((message.getMsgType() == 0)
                || (4 == message.getMsgType())) {

            notifyNewMessage(friend, message);

        } else {
            if (1 == message.getMsgType()) {
                updateModelThumbnail(message);
            } else if (3 == message.getMsgType()) {
                notifyNewMessage(friend, message);
                return;
            }

            downloadMessage(message);
            notifyNewMessage(friend, message);
        }

    }

    @Override
    public void onReceivedConflict(String error) {

    }
}
