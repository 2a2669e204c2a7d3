/*
 * Builds the request maps and parses the responses for the message service's POST calls. Each
 * public method passes its ContentValues and a request code to BaseAgent. The inner
 * MessageRestCreator uses that code to build a map whose "url" and "requestStr" entries give the
 * endpoint and the body. It uses the same code to pick a parser for the reply. The bodies are
 * hand-built, single-quoted JSON-like strings, and each value is escaped by jsonValue first.
 * Chat-message loading takes a separate route: it downloads a path directly and uses no request
 * code.
 */
package com.dalnovex.goutong.serveragent;

import android.content.ContentValues;
import android.util.Log;

import com.dalnovex.goutong.utils.GTServerConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAgent extends BaseAgent {

    private static final String TAG = "MessageAgent";

    /**
     * Request codes tie each public method to a builder in createRequestStr and a parser in
     * parseResponseStr. They are case labels in both switches, so they must stay distinct within
     * this class, where a duplicate would not compile. They may reuse numbers from other agents,
     * because each creator switches only on its own codes.
     */
    private static final int CREATE_AVATAR_MESSAGE = 1;

    private static final int DELETE_AVATAR_MESSAGE = 4;

    private static final int GET_AVATAR_MESSAGE = 3;

    private static final int GET_AVATAR_MESSAGE_LIST = 2;

    private static final int GET_BROADCAST_LIST = 5;

    private static final int UPDATE_PHOTO_BY_BASE64 = 6;

    protected MessageAgent(UserSession session) {
        super();
        mRestCreator = new MessageRestCreator(session);
    }

    /**
     * Makes a value safe to place between single quotes in the hand-built request strings. It puts
     * a backslash before backslash and both quote kinds, and turns newline, carriage return and
     * tab into their escape forms. A null value becomes the text null through String.valueOf.
     * Example: a'b becomes a\'b, so the inner quote no longer ends the field early.
     */
    private static String jsonValue(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    public void createAvatarMessage(ContentValues args, AgentCallback callback) {
        sendPostRequest(args, callback, CREATE_AVATAR_MESSAGE);
    }

    public void deleteAvatarMessage(ContentValues args, AgentCallback callback) {
        sendPostRequest(args, callback, DELETE_AVATAR_MESSAGE);
    }

    public void getAvatarMessage(ContentValues args, AgentCallback callback) {
        sendPostRequest(args, callback, GET_AVATAR_MESSAGE);
    }

    public void getAvatarMessageList(ContentValues args, AgentCallback callback) {
        sendPostRequest(args, callback, GET_AVATAR_MESSAGE_LIST);
    }

    // 群发接口
    public void getBroadcastList(ContentValues args, AgentCallback callback) {
        sendPostRequest(args, callback, GET_BROADCAST_LIST);
    }

    // 加载聊天消息
    public void loadAMXChatMessage(String path,DownloadCallback callback){
        sendDownloadGetRequest(path,callback);
    }

    // 修改成base64字符串
    public void updatePhotoByBase64(ContentValues args, AgentCallback callback) {
        sendPostRequest(args, callback, UPDATE_PHOTO_BY_BASE64);
    }

    /**
     * Turns request codes into maps keyed "url" and "requestStr", and turns response text into
     * JSONObjects. A null map results from null args or from an unknown code.
     */
    private class MessageRestCreator extends RestCreator {

        private static final String SUFFIX_CREATE_MESSAGE = "/avatarMsgs/create";

        private static final String SUFFIX_MESSAGES = "/avatarMsgs/";

        public MessageRestCreator(UserSession session) {
            super(session);
        }
        /**
         * Returns null when args is null. Example: ZOOM_VERTICAL 1 and base64Data xyz produce
         * {'ZOOM_VERTICAL':'1','IMG_STR':'xyz'}, which is posted to the draw URL with CW0231
         * appended.
         */
        private HashMap<String, String> updatePhotoByBase64Req(
                ContentValues args) {
            HashMap<String, String> reqMap = new HashMap<String, String>();
            if (args == null) {
                Log.e(TAG, "Params for update photo is null");
                reqMap = null;
            } else {
                String url = GTServerConfig.getDrawUrl() + "CW0231";
                String jsonStr = "{'ZOOM_VERTICAL':'" + jsonValue(args.getAsString("ZOOM_VERTICAL"))
                        + "','IMG_STR':'"
                        + jsonValue(args.getAsString("base64Data")) + "'}";
                Log.d(TAG, "JSON string for get profile: " + jsonStr);
                reqMap.put("url", url);
                reqMap.put("requestStr", jsonStr);
            }

            return reqMap;
        }
        protected HashMap<String, String> createMessageReq(ContentValues args) {
            HashMap<String, String> reqMap;
            if (args == null) {
                Log.e(TAG, "params is null on creating message");
                reqMap = null;
            } else {
                reqMap = new HashMap<String, String>();
            }

            return reqMap;
        }

        /**
         * An unrecognized code returns null: reqMap starts as null and the default branch leaves
         * it unchanged.
         */
        public HashMap<String, String> createRequestStr(ContentValues rawdata, int requestCode) {
            HashMap<String, String> reqMap = null;

            switch (requestCode) {
                case CREATE_AVATAR_MESSAGE:
                    reqMap = createMessageReq(rawdata);
                    break;
                case DELETE_AVATAR_MESSAGE:
                    reqMap = deleteMessageReq(rawdata);
                    break;
                case GET_AVATAR_MESSAGE:
                    reqMap = getMessageReq(rawdata);
                    break;
                case GET_AVATAR_MESSAGE_LIST:
                    reqMap = getMessageListReq(rawdata);
                    break;
                case GET_BROADCAST_LIST:
                    reqMap = getBroadcastListReq(rawdata);
                    break;
                case UPDATE_PHOTO_BY_BASE64:
                    reqMap = updatePhotoByBase64Req(rawdata);
                    break;
                default:
                    break;
            }

            return reqMap;
        }


        protected HashMap<String, String> deleteMessageReq(ContentValues args) {
            HashMap<String, String> reqMap = new HashMap<String, String>();

            return reqMap;
        }

        /**
         * Returns null when args is null. Otherwise it posts {'USER_ID':'<escaped userId>'} to the
         * draw URL with CW0203 appended. If the userId key is missing, getAsString yields null and
         * the body carries USER_ID 'null'.
         */
        protected HashMap<String, String> getBroadcastListReq(ContentValues args) {
            HashMap<String, String> reqMap = new HashMap<String, String>();
            if (args == null) {
                return reqMap = null;
            }else {
                String url = GTServerConfig.getDrawUrl() + "CW0203";
                String requestParams = "{'USER_ID':'"
                        + jsonValue(args.getAsString("userId"))
                        + "'}";
                reqMap.put("url",url);
                reqMap.put("requestStr",requestParams);
            }
            return reqMap;
        }

        protected HashMap<String, String> getMessageListReq(ContentValues args) {
            HashMap<String, String> reqMap = new HashMap<String, String>();

            return reqMap;
        }

        protected HashMap<String, String> getMessageReq(ContentValues args) {
            HashMap<String, String> messageEntity = new HashMap<String, String>();

            return messageEntity;
        }

        protected JSONObject parseMessage(String responseStr) {
            JSONObject obj = null;

            return obj;
        }

        protected JSONObject parseMessageList(String responseStr) {
            JSONObject obj = null;

            return obj;
        }

        /**
         * Create and broadcast replies go through the shared parseDefault, and the base64 photo
         * reply goes through parseUpdatePhoto. Delete and unknown codes return null without
         * reading the response.
         */
        public JSONObject parseResponseStr(String responseStr, int requestCode) {
            JSONObject obj = null;
            switch (requestCode) {
                case CREATE_AVATAR_MESSAGE:
                    obj = parseDefault(responseStr);
                    break;
                case DELETE_AVATAR_MESSAGE:
                    break;
                case GET_AVATAR_MESSAGE:
                    obj = parseMessage(responseStr);
                    break;
                case GET_AVATAR_MESSAGE_LIST:
                    obj = parseMessageList(responseStr);
                    break;
                case GET_BROADCAST_LIST:
                    obj = parseDefault(responseStr);
                    break;
                case UPDATE_PHOTO_BY_BASE64:
                    obj = parseUpdatePhoto(responseStr);
                    break;
                default:
                    break;
            }

            return obj;
        }
        /**
         * Parses the whole body as one JSONObject. On malformed text it prints the stack trace and
         * returns null, so callers must handle a null result.
         */
        protected JSONObject parseUpdatePhoto(String responseStr) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(responseStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
    }
}
