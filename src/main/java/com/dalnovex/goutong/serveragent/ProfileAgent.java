/*
 * Builds requests for a user's own account and parses their replies. The requests cover fetching
 * and editing the profile, changing nickname, password, phone number and photo, deleting the
 * account, and resending or checking verification. Each public method gives BaseAgent its args and
 * a request code, and ProfileRestCreator maps that code to a builder that fills "url" and
 * "requestStr". Some builders take their identity from the shared session's user id instead of the
 * args, so callers pass null args for them. Every reply goes through the same default parser.
 */
package com.dalnovex.goutong.serveragent;

import android.content.ContentValues;
import android.util.Log;

import com.dalnovex.goutong.utils.GTServerConfig;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileAgent extends BaseAgent {

    /**
     * These values are case labels in createRequestStr, so they must stay distinct within this
     * class. They run from 1 to 13 with no gaps.
     */
    private static final int CHANGE_NICKNAME = 12;

    private static final int CHANGE_PASSWORD = 4;

    private static final int DELETE_USER = 3;

    private static final int EDIT_PROFILE = 2;

    private static final int GET_PHOTO = 6;

    private static final int GET_PROFILE = 1;

    private static final int GET_PROFILE_CW0137 = 13;

    private static final int UPDATE_MSISDN = 8;

    private static final int UPDATE_PHOTO = 5;

    private static final int VERIFY_EMAIL_RESEND = 7;

    private static final int VERIFY_MSISDN = 9;

    private static final int VERIFY_SMS_RESEND = 10;

    private static final int UPDATE_PHOTO_BY_BASE64 = 11;

    protected ProfileAgent(UserSession session) {
        super();
        mRestCreator = new ProfileRestCreator(session);
    }

    /**
     * Escapes backslash, single and double quotes, newline, carriage return and tab, so a value
     * cannot break out of its single-quoted field. Example: a tab character becomes the two
     * characters \t. A null value becomes the text null.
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

    public void changeNickName(ContentValues args, AgentCallback callback) {
        sendPostRequest(args, callback, CHANGE_NICKNAME);
    }
    public void changePasswd(ContentValues args, AgentCallback callback) {
        Log.d(TAG, "Send a request to change password.");
        sendPostRequest(args, callback, CHANGE_PASSWORD);
    }

    /**
     * Passes null args because deleteProfileReq builds both its URL and its body from the session
     * alone.
     */
    public void deleteUser(AgentCallback callback) {
        Log.d(TAG, "Send a request to delete profile.");
        sendPostRequest(null, callback, DELETE_USER);
    }

    /**
     * Uses the file-download path instead of a POST. args must not be null and must hold
     * downloadFileName, since getPhotoReq reads it without checking.
     */
    public void getPhoto(ContentValues args, DownloadCallback callback) {
        Log.d("sessionnull", "Send a request to download photo.");
        sendDownloadFileRequest(args, callback, GET_PHOTO);
    }

    /**
     * Sends no args: the builder takes the phone number from the session's user id.
     */
    public void getProfile(AgentCallback callback) {
        Log.d(TAG, "Send a request to get profile.");
        sendPostRequest(null, callback, GET_PROFILE);
    }

    /**
     * Same as getProfile, but it routes to the builder that posts to CW0137 and adds a fixed
     * OS_TYPE field.
     */
    public void getProfileByCW0137(AgentCallback callback) {
        Log.d(TAG, "Send a request to get profile.");
        sendPostRequest(null, callback, GET_PROFILE_CW0137);
    }

    public void updateMsisdn(ContentValues args, AgentCallback callback) {
        sendPostRequest(args, callback, UPDATE_MSISDN);
    }

    public void updatePhoto(ContentValues args, AgentCallback callback) {
        Log.d(TAG, "Send a request to update photo.");
        sendPostRequest(args, callback, UPDATE_PHOTO);
    }

    public void updatePhotoByBase64(ContentValues args, AgentCallback callback) {
        sendPostRequest(args, callback, UPDATE_PHOTO_BY_BASE64);
    }

    public void updateProfile(ContentValues args, AgentCallback callback) {
        Log.d(TAG, "Send a request to edit profile.");
        sendPostRequest(args, callback, EDIT_PROFILE);
    }

    /**
     * No args are needed, because the URL and body come from the session and the client info.
     */
    public void verifyEmailResend(AgentCallback callback) {
        sendPostRequest(null, callback, VERIFY_EMAIL_RESEND);
    }

    public void verifyMsisdn(ContentValues args, AgentCallback callback) {
        sendPostRequest(args, callback, VERIFY_MSISDN);
    }

    public void verifySMSResend(AgentCallback callback) {
        sendPostRequest(null, callback, VERIFY_SMS_RESEND);
    }

    /**
     * Builds requests in two styles. One style appends a service code to the basic URL and sends a
     * hand-built single-quoted body. The other builds a per-user path of basic URL, user id and
     * one of the suffixes below, with a JSONObject body that includes clientInfo.
     */
    private class ProfileRestCreator extends RestCreator {

        /**
         * Each suffix is appended right after mSession.mUserId, so it must start with a slash to
         * separate it from the id. Example: user id u1 and /delete give basic URL + u1/delete.
         */
        private static final String SUFFIC_VERIFY_SMS_RESEND = "/verify/resend/sms";

        private static final String SUFFIX_CHANGE_PASSWORD = "/password/change";

        private static final String SUFFIX_DELETE_ACCOUNT = "/delete";

        private static final String SUFFIX_GET_PHOTO = "/photo";

        private static final String SUFFIX_UPDATE_ACCOUNT = "/update";

        private static final String SUFFIX_UPDATE_MSISDN = "/update/msisdn";

        private static final String SUFFIX_UPDATE_PHOTO = "/update/photo";

        private static final String SUFFIX_VERIFY_EMAIL_RESEND = "/verify/resend/email";

        private static final String SUFFIX_VERIFY_MSISDN = "/verify/msisdn";


        protected ProfileRestCreator(UserSession session) {
            super(session);
        }

        /**
         * Returns null when args is null. Otherwise it posts {'USER_ID':'...','NICK_NAME':'...'}
         * to basic URL + CW0113. Both values are escaped, so a nickname containing ' stays inside
         * its field.
         */
        private HashMap<String, String> changeNicknameReq(ContentValues args) {
            HashMap<String, String> reqMap = new HashMap<String, String>();
            if (args == null) {
                reqMap = null;
            } else {

                String url = GTServerConfig.getBasicUrl() + "CW0113";
                String jsonStr = "{'USER_ID':'" + jsonValue(args.getAsString("userId"))
                        + "','NICK_NAME':'"
                        + jsonValue(args.getAsString("nickName"))
                        + "'}";
                Log.d(TAG, "JSON string for update nickname: " + jsonStr);
                reqMap.put("url", url);
                reqMap.put("requestStr", jsonStr);
            }

            return reqMap;
        }

        /**
         * Returns null when args or the client info is null. If JSONException is thrown, the map
         * comes back empty, with neither url nor requestStr. The body is real double-quoted JSON
         * built by JSONObject, shaped as {"oldPassword":..,"newPassword":..,"clientInfo":{..}}.
         */
        private HashMap<String, String> changePasswdReq(ContentValues args) {
            HashMap<String, String> reqMap = new HashMap<String, String>();

            if (args == null) {
                Log.e(TAG, "Params for change password is null");
                reqMap = null;
            } else {
                String uriStr = GTServerConfig.getBasicUrl() + mSession.mUserId
                        + SUFFIX_CHANGE_PASSWORD;
                JSONObject jsonObj = new JSONObject();
                JSONObject clientInfo = createClientInfo();
                if (clientInfo == null) {
                    Log.e(TAG, "Create clientInfo error on change password");
                    reqMap = null;
                } else {
                    try {
                        String oldPassword = args.getAsString("oldPassword");
                        String newPassword = args.getAsString("newPassword");

                        jsonObj.put("oldPassword", oldPassword);
                        jsonObj.put("newPassword", newPassword);
                        jsonObj.put("clientInfo", clientInfo);

                        String entityStr = jsonObj.toString();
                        reqMap.put("url", uriStr);
                        reqMap.put("requestStr", entityStr);
                    } catch (JSONException e) {
                        Log.e(TAG, "changePassword:", e);
                    }
                }
            }

            return reqMap;
        }

        /**
         * Ignores args: the body is the client-info entity string, and the URL ends in the user id
         * followed by /delete.
         */
        private HashMap<String, String> deleteProfileReq(ContentValues args) {
            HashMap<String, String> reqMap = new HashMap<String, String>();
            String uriStr = GTServerConfig.getBasicUrl() + mSession.mUserId
                    + SUFFIX_DELETE_ACCOUNT;

            String jsonStr = createClientInfoEntity();
            Log.d(TAG, "JSON string for delete profile: " + jsonStr);
            reqMap.put("url", uriStr);
            reqMap.put("requestStr", jsonStr);

            return reqMap;
        }


        /**
         * args must not be null. The download file name is appended directly to the avatar URL, so
         * a.png gives avatar URL + a.png. requestStr is the empty string.
         */
        private HashMap<String, String> getPhotoReq(ContentValues args) {
            HashMap<String, String> reqMap = new HashMap<String, String>();
            String userId = args.getAsString("userId");
            String filename = args.getAsString("downloadFileName");
            String url = GTServerConfig.getAvatarUrl() + filename;
            reqMap.put("url", url);
            reqMap.put("requestStr", "");
            return reqMap;
        }

        /**
         * Ignores args. It sends the session user id as PHONE_NUM, together with a fixed OS_TYPE
         * of '1'.
         */
        private HashMap<String, String> getProfileCW0137Req(ContentValues args) {

            HashMap<String, String> reqMap = new HashMap<String, String>();

            String url = GTServerConfig.getBasicUrl() + "CW0137";
            String jsonStr = "{'PHONE_NUM':'"
                    + jsonValue(mSession.mUserId) + "', 'OS_TYPE':'1'}";
            Log.d(TAG, "JSON string for get profile: " + jsonStr);
            reqMap.put("url", url);
            reqMap.put("requestStr", jsonStr);

            return reqMap;
        }

        /**
         * Like getProfileCW0137Req, but it posts to CW0111 and sends PHONE_NUM alone.
         */
        private HashMap<String, String> getProfileReq(ContentValues args) {

            HashMap<String, String> reqMap = new HashMap<String, String>();

            String url = GTServerConfig.getBasicUrl() + "CW0111";
            String jsonStr = "{'PHONE_NUM':'"
                    + jsonValue(mSession.mUserId) + "'}";
            Log.d(TAG, "JSON string for get profile: " + jsonStr);
            reqMap.put("url", url);
            reqMap.put("requestStr", jsonStr);

            return reqMap;
        }
        /**
         * Returns null only when args is null. Otherwise it always fills both entries. If put
         * throws, requestStr holds whatever keys were added before the failure.
         */
        private HashMap<String, String> updateMsisdnReq(ContentValues args) {
            HashMap<String, String> reqMap;

            if (args == null) {
                reqMap = null;
            } else {
                reqMap = new HashMap<String, String>();

                String phoneNum = args.getAsString("phoneNum");
                String url = GTServerConfig.getBasicUrl() + mSession.mUserId
                        + SUFFIX_UPDATE_MSISDN;
                JSONObject jsonObj = new JSONObject();
                JSONObject clientInfo = createClientInfo();

                try {
                    jsonObj.put("phoneNum", phoneNum);
                    jsonObj.put("clientInfo", clientInfo);
                } catch (JSONException e) {
                    Log.e(TAG, "Verify msisdn req failed:" + e);
                }
                reqMap.put("url", url);
                reqMap.put("requestStr", jsonObj.toString());
            }
            return reqMap;
        }

        /**
         * Returns null when args is null. Otherwise it posts {'USER_ID':..,'IMAGE_STR':..} to
         * basic URL + CW0114. The body key here is IMAGE_STR, while the message agent's version
         * uses IMG_STR.
         */
        private HashMap<String, String> updatePhotoByBase64Req(
                ContentValues args) {
            HashMap<String, String> reqMap = new HashMap<String, String>();
            if (args == null) {
                Log.e(TAG, "Params for update photo is null");
                reqMap = null;
            } else {
                String url = GTServerConfig.getBasicUrl() + "CW0114";
                String jsonStr = "{'USER_ID':'" + jsonValue(args.getAsString("userId"))
                        + "','IMAGE_STR':'"
                        + jsonValue(args.getAsString("base64Data")) + "'}";
                Log.d(TAG, "JSON string for get profile: " + jsonStr);
                reqMap.put("url", url);
                reqMap.put("requestStr", jsonStr);
            }

            return reqMap;
        }
        /**
         * Reads the file at fileLocalPath and base64-encodes it. It nests the result with fileName
         * under userPhoto, next to clientInfo. Null args or a null client info give null. A read
         * or JSON failure leaves the map empty, with no url entry.
         */
        private HashMap<String, String> updatePhotoReq(ContentValues args) {
            HashMap<String, String> reqMap = new HashMap<String, String>();

            if (args == null) {
                Log.e(TAG, "Params for update photo is null");
                reqMap = null;
            } else {
                String uriStr = GTServerConfig.getBasicUrl() + mSession.mUserId
                        + SUFFIX_UPDATE_PHOTO;
                JSONObject jsonObj = new JSONObject();
                JSONObject clientInfo = createClientInfo();
                JSONObject userPhoto = new JSONObject();
                if (clientInfo == null) {
                    Log.e(TAG, "Create clientInfo error on update photo");
                    reqMap = null;
                } else {
                    try {
                        String fileName = args.getAsString("fileName");
                        byte[] photo = readFileToByteArray(args
                                .getAsString("fileLocalPath"));
                        String mediaFile = encodeBase64(photo);

                        userPhoto.put("fileName", fileName);
                        userPhoto.put("mediaFile", mediaFile);

                        jsonObj.put("clientInfo", clientInfo);
                        jsonObj.put("userPhoto", userPhoto);

                        String entityStr = jsonObj.toString();
                        reqMap.put("url", uriStr);
                        reqMap.put("requestStr", entityStr);
                    } catch (JSONException e) {
                        Log.e(TAG, "Update photo:", e);
                    } catch (IOException e) {
                        Log.e(TAG, "Read photo from local path failed:" + e);
                    }
                }
            }

            return reqMap;

        }

        /**
         * args must hold an integer sex, because the result of getAsInteger is unboxed into an
         * int. SEX is always sent; ADDR_CODE, NAME and EMAIL are sent only when present.
         */
        private HashMap<String, String> updateProfileReq(ContentValues args) {

            HashMap<String, String> reqMap = new HashMap<String, String>();

            if (args == null) {
                Log.e(TAG, "Params for editProfile is null");
                reqMap = null;
            } else {

                String url = GTServerConfig.getBasicUrl() + "CW0112";
                String userId = args.getAsString("userId");
                String cityCode = args.getAsString("cityCode");
                String email = args.getAsString("email");
                int sex = args.getAsInteger("sex");
                String nickName = args.getAsString("nickName");

                // Each later segment begins with ',' which closes the previous value's quote, and
                // the final '} closes the last one. SEX is an int, so it is not escaped. Example:
                // userId u1, sex 1, nickName nick, with no city or email, gives
                // {'USER_ID':'u1','SEX':'1','NAME':'nick'}.
                String jsonStr = "{'USER_ID':'" + jsonValue(userId);
                jsonStr += "','SEX':'" + sex;

                if (cityCode != null) {
                    jsonStr += "','ADDR_CODE':'" + jsonValue(cityCode);
                }
                if (nickName != null) {
                    jsonStr += "','NAME':'" + jsonValue(nickName);
                }
                if (email != null) {
                    jsonStr += "','EMAIL':'" + jsonValue(email);
                }

                jsonStr += "'}";

                Log.d(TAG, "JSON string for get profile: " + jsonStr);
                reqMap.put("url", url);
                reqMap.put("requestStr", jsonStr);
            }

            return reqMap;

        }

        /**
         * Takes no args. The URL is basic URL + user id + /verify/resend/email, and the body is
         * the client-info entity.
         */
        private HashMap<String, String> verifyEmailRendReq() {
            HashMap<String, String> reqMap = new HashMap<String, String>();
            String uriStr = GTServerConfig.getBasicUrl() + mSession.mUserId
                    + SUFFIX_VERIFY_EMAIL_RESEND;
            String entityStr = createClientInfoEntity();
            reqMap.put("url", uriStr);
            reqMap.put("requestStr", entityStr);

            return reqMap;
        }
        /**
         * Mirrors updateMsisdnReq, but it sends the verification code under the key code and posts
         * to the /verify/msisdn path.
         */
        private HashMap<String, String> verifyMsisdnReq(ContentValues args) {
            HashMap<String, String> reqMap;

            if (args == null) {
                reqMap = null;
            } else {
                reqMap = new HashMap<String, String>();

                String verifyCode = args.getAsString("code");
                String url = GTServerConfig.getBasicUrl() + mSession.mUserId
                        + SUFFIX_VERIFY_MSISDN;
                JSONObject jsonObj = new JSONObject();
                JSONObject clientInfo = createClientInfo();

                try {
                    jsonObj.put("code", verifyCode);
                    jsonObj.put("clientInfo", clientInfo);
                } catch (JSONException e) {
                    Log.e(TAG, "Verify msisdn req failed:" + e);
                }
                reqMap.put("url", url);
                reqMap.put("requestStr", jsonObj.toString());
            }
            return reqMap;
        }

        private HashMap<String, String> verifySmsResendReq() {
            HashMap<String, String> reqMap = new HashMap<String, String>();
            String url = GTServerConfig.getBasicUrl() + mSession.mUserId
                    + SUFFIC_VERIFY_SMS_RESEND;
            String entityStr = createClientInfoEntity();
            reqMap.put("url", url);
            reqMap.put("requestStr", entityStr);

            return reqMap;
        }


        /**
         * Unknown codes return null. The two resend builders get no args, and the rest receive
         * rawdata as given, which is null for the get-profile and delete calls.
         */
        protected HashMap<String, String> createRequestStr(ContentValues rawdata, int requestCode) {
            HashMap<String, String> reqMap = null;

            switch (requestCode) {
                case GET_PROFILE_CW0137:
                    reqMap = getProfileCW0137Req(rawdata);
                    break;
                case GET_PROFILE:
                    reqMap = getProfileReq(rawdata);
                    break;
                case EDIT_PROFILE:
                    reqMap = updateProfileReq(rawdata);
                    break;
                case CHANGE_PASSWORD:
                    reqMap = changePasswdReq(rawdata);
                    break;
                case DELETE_USER:
                    reqMap = deleteProfileReq(rawdata);
                    break;
                case UPDATE_PHOTO:
                    reqMap = updatePhotoReq(rawdata);
                    break;

                case UPDATE_PHOTO_BY_BASE64:
                    reqMap = updatePhotoByBase64Req(rawdata);
                    break;
                case GET_PHOTO:
                    reqMap = getPhotoReq(rawdata);
                    break;
                case VERIFY_EMAIL_RESEND:
                    reqMap = verifyEmailRendReq();
                    break;
                case UPDATE_MSISDN:
                    reqMap = updateMsisdnReq(rawdata);
                    break;

                case VERIFY_MSISDN:
                    reqMap = verifyMsisdnReq(rawdata);
                    break;
                case VERIFY_SMS_RESEND:
                    reqMap = verifySmsResendReq();
                    break;
                case CHANGE_NICKNAME:
                    reqMap = changeNicknameReq(rawdata);
                    break;
                default:
                    break;
            }

            return reqMap;
        }

        /**
         * Every profile code shares parseDefault, so requestCode is never consulted.
         */
        protected JSONObject parseResponseStr(String responseStr, int requestCode) {
            JSONObject obj;
            obj = parseDefault(responseStr);
            return obj;
        }

    }
}
