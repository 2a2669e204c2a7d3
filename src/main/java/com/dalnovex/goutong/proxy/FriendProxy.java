/*
 * Sends friend-related requests to the server and turns the replies into typed callbacks. Most
 * public methods follow the same path. They make sure a FriendAgent exists, pack their arguments
 * into ContentValues under the key names the agent expects, and call the agent with an
 * AgentCallback adapter built by one of the private factory methods. The adapters check the status
 * code, read the JSON reply, and call the caller's interface. Two adapters also store a version or
 * timestamp string in shared preferences under "prop_max_nickname_version". When no agent can be
 * obtained, the caller's callback receives onError(702).
 */
package com.dalnovex.goutong.proxy;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.serveragent.BaseAgent;
import com.dalnovex.goutong.serveragent.FriendAgent;
import com.dalnovex.goutong.serveragent.ServerAgent;
import com.dalnovex.goutong.serveragent.UserSession;
import com.dalnovex.goutong.utils.SpUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the server and friend agents as instance state. mFriendAgent is checked by every request
 * method and may be replaced lazily through createFriendAgent.
 */
public class FriendProxy extends BaseProxy {
    private static final String TAG = "FriendProxy";
    /**
     * Reference to the ServerAgent singleton, read in the constructor and read again after
     * createFriendAgent re-initialises it.
     */
    private ServerAgent mServerAgent;
    /**
     * Stays null until a ServerAgent exists. Each request method retries createFriendAgent once
     * while it is null and reports 702 if it is still null afterwards.
     */
    private FriendAgent mFriendAgent;

    /**
     * Picks up whatever ServerAgent singleton already exists. If there is none, mFriendAgent stays
     * null and the first request builds one from the active profile.
     */
    public FriendProxy(Context context) {
        super(context);

        mServerAgent = ServerAgent.getInstance();
        if (mServerAgent != null) {
            mFriendAgent = mServerAgent.getFriendAgent();
        }
    }

    /**
     * Nothing is sent at all when callback is null. The six arguments map to the upper-case keys
     * the agent reads. Success or failure is decided by instanceFriendProxyCallback from
     * head.rtnCode.
     */
    public void addFriend(String userName, String rosterName, String subAsk, String remarks, String source,String nickName, final FriendProxyResponseCallback callback) {
        if (callback != null) {
            if (mFriendAgent == null) {

                // A single attempt to rebuild the session from the active profile. If there is no
                // active profile, the agent stays null and the caller gets 702.
                createFriendAgent();
                if (mFriendAgent == null) {
                    Log.d(TAG, "FriendAgent is null");
                    if (callback != null) {
                        callback.onError(702);
                    }
                    return;
                }
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("USERNAME", userName);
            contentValues.put("ROSTERNAME", rosterName);
            contentValues.put("SUBASK", subAsk);
            contentValues.put("REMARKS", remarks);
            contentValues.put("SOURCE", source);
            contentValues.put("NICKNAME", nickName);
            mFriendAgent.addSingleFriend(contentValues, instanceFriendProxyCallback(callback));
        }
    }

    /**
     * Like addFriend, this is skipped entirely for a null callback. The friend uid travels under
     * USERNAME, the same key addFriend uses for the user name.
     */
    public void deleteSingleFriend(String friendUid, String rosterName,final FriendProxyResponseCallback callback) {
        if (callback != null) {
            if (mFriendAgent == null) {

                createFriendAgent();
                if (mFriendAgent == null) {
                    Log.d(TAG, "FriendAgent is null");
                    if (callback != null) {
                        callback.onError(702);
                    }
                    return;
                }
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("USERNAME", friendUid);
            contentValues.put("ROSTERNAME", rosterName);

            mFriendAgent.deleteSingleFriend(contentValues, instanceFriendProxyCallback(callback));
        }
    }

    /**
     * A null or empty list returns before any callback fires, so a waiting caller is never
     * notified. Unlike addFriend, a null callback does not stop the request from being sent.
     */
    public void blockFriends(ArrayList<String> userIdList, final FriendProxyResponseCallback callback) {
        if (userIdList == null || userIdList.size() == 0) {
            Log.e(TAG, "Friends to block is null or empty");
            return;
        }
        if (mFriendAgent == null) {

            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        // The ids are joined into one comma-separated value. For example, ["u1","u2"] becomes
        // "u1,u2" under sysUserIds.
        String userId = convertListToString(userIdList,",");
        ContentValues contentValues = new ContentValues();
        contentValues.put("sysUserIds", userId);

        mFriendAgent.blockFriends(contentValues, instanceFriendProxyCallback(callback));

    }

    /**
     * Mirrors blockFriends, including the silent return on an empty list and the sysUserIds
     * format. Only the agent method called is different.
     */
    public void unblockFriends(ArrayList<String> userIdList, final FriendProxyResponseCallback callback) {
        if (userIdList == null || userIdList.size() == 0) {
            Log.e(TAG, "Friends to block is null or empty");
            return;
        }
        if (mFriendAgent == null) {

            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }

        String userId  = convertListToString(userIdList,",");

        ContentValues contentValues = new ContentValues();
        contentValues.put("sysUserIds", userId);
        mFriendAgent.unblockFriends(contentValues, instanceFriendProxyCallback(callback));
    }

    /**
     * Skipped for a null callback. The old nickname is sent under ROSTERNAME and the new one under
     * NICKNAME.
     */
    public void changeFriendNickname(String userName, String oldNickName, String newNickName, final FriendProxyResponseCallback callback) {
        if (callback != null) {
            if (mFriendAgent == null) {

                createFriendAgent();
                if (mFriendAgent == null) {
                    Log.d(TAG, "FriendAgent is null");
                    if (callback != null) {
                        callback.onError(702);
                    }
                    return;
                }
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("USERNAME", userName);
            contentValues.put("ROSTERNAME", oldNickName);
            contentValues.put("NICKNAME", newNickName);
            mFriendAgent.changeFriendNickname(contentValues, instanceFriendProxyCallback(callback));
        }
    }

    /**
     * Null or empty lists convert to "" and their key is left out. If both lists are empty, the
     * request goes out with no keys. For example, emails ["a@x","b@y"] becomes emails="a@x,b@y".
     */
    public void matchUserFriends(ArrayList<String> emails, ArrayList<String> mobiles, final FriendListResponseCallback callback) {

        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        String emailStr,mobileStr;
        emailStr = convertListToString(emails,",");
        mobileStr = convertListToString(mobiles,",");
        ContentValues contentValues = new ContentValues();
        if (emailStr != null && !emailStr.isEmpty()) {
            contentValues.put("emails", emailStr);
        }
        if (mobileStr != null && !mobileStr.isEmpty()) {
            contentValues.put("msisdns", mobileStr);
        }
        mFriendAgent.matchUserFriends(contentValues, instanceFriendListCallback(callback));
    }

    /**
     * Single-number form of matchUserFriends. A null or empty number returns without calling back.
     * The number is sent unchanged under msisdns.
     */
    public void matchUserFriendViaMobile(String mobile,final FriendListResponseCallback callback) {
        if (mobile == null || mobile.isEmpty()) {
            Log.e(TAG, "Mobile number to match is null or empty");
            return;
        }
        if (mFriendAgent == null) {

            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("msisdns", mobile);
        mFriendAgent.matchUserFriends(contentValues, instanceFriendListCallback(callback));
    }

    /**
     * Single-address form of matchUserFriends. A null or empty address returns without calling
     * back. The address is sent unchanged under emails.
     */
    public void matchUserFriendViaEmail(String email,final FriendListResponseCallback callback) {
        if (email == null || email.isEmpty()) {
            Log.e(TAG, "Email to match is null or empty");
            return;
        }
        if (mFriendAgent == null) {

            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("emails", email);
        mFriendAgent.matchUserFriends(contentValues, instanceFriendListCallback(callback));

    }

    /**
     * Uses the same agent call as matchUserFriends, but the reply is read as one boolean by
     * checkFriendRegisteredCallback. The mobiles string is passed through as given and omitted
     * when empty.
     */
    public void matchRegisteredFriends(String mobiles,final CheckFriendResponseCallback callback) {
        if (mFriendAgent == null) {

            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        ContentValues contentValues = new ContentValues();
        if (mobiles != null && !mobiles.isEmpty()) {
            contentValues.put("msisdns", mobiles);
        }
        mFriendAgent.matchUserFriends(contentValues, checkFriendRegisteredCallback(callback));
    }

    /**
     * The reply's body.max_version is saved under prop_max_nickname_version before the list is
     * parsed. getAllFriendsByNewAPI's adapter writes the same key.
     */
    public void getAllFriends(String phoneNum,String nicknameVer,final FriendListsResponseCallback callback) {
        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("phoneNum",phoneNum);
        contentValues.put("maxNicknameVersion", nicknameVer);
        mFriendAgent.getUserFriends(contentValues, instanceAllFriendListCallback(callback));
    }

    /**
     * The page values are forwarded as strings without checks. Results are parsed by the
     * recommend-list adapter.
     */
    public void getAllRecommendFriends(String userId,String pageNO,String pageSize,final FriendListsResponseCallback callback) {
        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("userId",userId);
        contentValues.put("pageNo", pageNO);
        contentValues.put("pageSize", pageSize);
        mFriendAgent.getRecommendFriends(contentValues, instanceRecommendFriendListCallback(callback));
    }



    /**
     * sourceApp is sent under SUBASK. The reply's body.timestamp overwrites
     * prop_max_nickname_version, so the last list fetch to finish decides the stored value.
     */
    public void getAllFriendsByNewAPI(String userName,String timestamp,String sourceApp,String rosterName,final FriendListsResponseCallback callback) {
        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("USERNAME",userName);
        contentValues.put("TIMESTAMP", timestamp);
        contentValues.put("SUBASK", sourceApp);
        contentValues.put("ROSTERNAME", rosterName);
        mFriendAgent.getAllFriendsByNewAPI(contentValues, instanceNewFriendListCallback(callback));
    }

    /**
     * Skipped for a null callback. The mobile argument is sent under ROSTERNAME.
     */
    public void updateFriendStatus(String userName, String mobile, String subAsk, String nickName,String cancelTimestamp ,final FriendProxyResponseCallback callback){
        if (callback != null) {
            if (mFriendAgent == null) {

                createFriendAgent();
                if (mFriendAgent == null) {
                    Log.d(TAG, "FriendAgent is null");
                    if (callback != null) {
                        callback.onError(702);
                    }
                    return;
                }
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("USERNAME", userName);
            contentValues.put("ROSTERNAME", mobile);
            contentValues.put("SUBASK", subAsk);
            contentValues.put("NICKNAME", nickName);
            mFriendAgent.updateFriendStatus(contentValues, instanceFriendProxyCallback(callback));
        }
    }



    /**
     * Overload resolution picks the FriendMatchResponseCallback adapter, which returns
     * body.RegMaillist as a string rather than a list of friends.
     */
    public void getMatchedContactList(String friendID,String batchNo,boolean isLast, final FriendMatchResponseCallback callback) {
        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("userId",friendID);
        contentValues.put("batchNo", batchNo);
        // The flag travels as the text "true" or "false", because the other values in this request
        // are strings as well.
        contentValues.put("isLast", isLast?"true":"false");
        mFriendAgent.getMatchedContactList(contentValues, instanceFriendListCallback(callback));
    }

    /**
     * Each of the three lists is joined with commas. Only the non-empty ones are included, so
     * absent lists produce no key.
     */
    public void approveFriends(ArrayList<String> approveList,ArrayList<String> ignoreList,ArrayList<String> blockList,final FriendListResponseCallback callback) {
        if (mFriendAgent == null) {

            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }

        ContentValues contentValues = new ContentValues();
        String approveStr = convertListToString(approveList, ",");
        String blockStr = convertListToString(blockList, ",");
        String ignoreStr  = convertListToString(ignoreList, ",");
        if (approveStr != null && !approveStr.isEmpty()) {
            contentValues.put("approveList", approveStr);
        }
        if (blockStr != null && !blockStr.isEmpty()) {
            contentValues.put("blockList", blockStr);
        }
        if (ignoreStr != null && !ignoreStr.isEmpty()) {
        contentValues.put("ignoreList", ignoreStr);
    }
        mFriendAgent.approveUserFriends(contentValues, instanceFriendListCallback(callback));
    }

    /**
     * contactList is forwarded as already formatted under msisdnList. No joining is done here.
     */
    public void uploadContactList(String friendId,String contactList,String batchSize, final FriendProxyResponseCallback callback) {
        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        ContentValues contentValues = new ContentValues();

        contentValues.put("userId",friendId);
        contentValues.put("msisdnList", contactList);
        contentValues.put("batchSize", batchSize);
        mFriendAgent.uploadContactList(contentValues, instanceFriendProxyCallback(callback));
    }

    /**
     * Takes no request values. The reply is parsed from the top-level friendList object.
     */
    public void getBlockedFriends(final FriendListResponseCallback callback) {
        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }

        mFriendAgent.getBlockedFriends(instanceFriendListCallback(callback));
    }

    /**
     * The page numbers are stored as Integer values. The paging fields of the reply are passed
     * back to the caller alongside the id list.
     */
    public void getDeletedFriends(int pageNumber, int pageSize, final FriendIDListResponseCallback callback) {
        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }

        ContentValues contentValues = new ContentValues();
        // Key names follow the server's paging names: the page index goes under currentPage.
        contentValues.put("pageSize", pageSize);
        contentValues.put("currentPage", pageNumber);

        mFriendAgent.getUserFriendsDeleted(contentValues, instanceFriendIDListCallback(callback));

    }

    /**
     * Same paging keys as getDeletedFriends. The reply is parsed into full friend models with
     * paging counts.
     */
    public void getFriendInvitations(int pageNumber, int pageSize, final FriendListWithPageResponseCallback callback) {
        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }

        ContentValues contentValues = new ContentValues();

        contentValues.put("pageSize", pageSize);
        contentValues.put("currentPage", pageNumber);

        mFriendAgent.getFriendInvitation(contentValues, instanceFriendListWithPageCallback(callback));
    }

    /**
     * A null or empty list returns without calling back. Otherwise the ids are sent comma-joined
     * under sysUserIds.
     */
    public void getFriendsUpdated(ArrayList<String> updatedFriends,final FriendListResponseCallback callback) {
        if (updatedFriends == null || updatedFriends.size() == 0) {
            Log.e(TAG, "The updated friends to get is null or empty");
            return;
        }
        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        String userIds = convertListToString(updatedFriends, ",");
        ContentValues contentValues = new ContentValues();

        contentValues.put("sysUserIds", userIds);
        mFriendAgent.getUserFriendsUpdated(contentValues, instanceFriendListCallback(callback));

    }

    /**
     * Looks up one friend by userId through the single-friend adapter. A null or empty uid returns
     * silently.
     */
    public void getAFriend(String uid,final FriendResponseCallback callback) {
        if (uid == null || uid.isEmpty()) {
            Log.e(TAG, "The friend to get is null or empty");
            return;
        }
        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        ContentValues contentValues = new ContentValues();

        contentValues.put("userId", uid);
        mFriendAgent.getSignleFriend(contentValues, instanceFriendCallback(callback));
    }

    /**
     * Uses the same agent call and adapter as getAFriend, but keyed by phoneNum instead of userId.
     */
    public void registerFriendByMobile(String phoneNum,final FriendResponseCallback callback) {
        if (phoneNum == null || phoneNum.isEmpty()) {
            Log.e(TAG, "The friend to get is null or empty");
            return;
        }
        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        ContentValues contentValues = new ContentValues();

        contentValues.put("phoneNum", phoneNum);
        mFriendAgent.getSignleFriend(contentValues, instanceFriendCallback(callback));
    }

    /**
     * searchcontent is omitted when the argument is null or empty, and the request is still sent.
     * The result goes through the single-friend adapter.
     */
    public void matchRegisteredFriendsByMobileOrCocode(String mobileOrCocode,final FriendResponseCallback callback) {
        if (mFriendAgent == null) {
            createFriendAgent();
            if (mFriendAgent == null) {
                Log.d(TAG, "FriendAgent is null");
                if (callback != null) {
                    callback.onError(702);
                }
                return;
            }
        }
        ContentValues contentValues = new ContentValues();
        if (mobileOrCocode != null && !mobileOrCocode.isEmpty()) {
            contentValues.put("searchcontent", mobileOrCocode);
        }
        mFriendAgent.matchUserFriendsByMobileOrCocode(contentValues, instanceFriendCallback(callback));
    }

    /**
     * Delegates to the inherited getUserPhotoByMobile with no agent check, so the 702 path does
     * not apply here.
     */
    public void getFriendsPhotoByMobile(String mobile,String password,int size,DownloadProgressListener listener){
        getUserPhotoByMobile(mobile,password,size,listener);
    }
    public void getFriendsPhoto(String uid,DownloadProgressListener listener){
        getUserPhoto(uid,listener);
    }
    /**
     * Nothing to set up, because the constructor already fetches the agents.
     */
    @Override
    protected void initialize() {

    }

    /**
     * Re-initialises ServerAgent with a UserSession built from the active profile's msisdn and
     * token, then reads the singleton back. Without an active profile it changes nothing.
     */
    private void createFriendAgent() {
        AccountListCache accountListCache = AccountListCache.getInstance(mContext.getApplicationContext());
        ProfileModel model = accountListCache.getActiveProfile();
        if (model != null) {
            Log.d("serverinit","friendProxy: username=" +model.getMsisdn());
            UserSession session = new UserSession(model.getMsisdn(),model.getToken());
            ServerAgent.init(session);
            mServerAgent =ServerAgent.getInstance();
            if (mServerAgent != null) {
                mFriendAgent = mServerAgent.getFriendAgent();
            }
        }
    }

    /**
     * Appends every element followed by the delimiter, then cuts off the final delimiter. For
     * example, ["1","2"] with "," gives tmp "1,2," of length 4, and substring(0,3) returns "1,2".
     * A null or empty list returns "", never null, which is why callers test isEmpty.
     */
    private static String convertListToString(ArrayList<String>list,String delimiter) {
        String res = "";
        if (list != null && list.size() > 0) {
            String tmp = "";
            for (String s : list) {
                tmp += s + delimiter;
            }
            res = tmp.substring(0,tmp.length() - delimiter.length());
        }
        return res;
    }

    /**
     * Only a 200 status with a non-null object counts as a result. Any other outcome passes the
     * status code to onError.
     */
    private BaseAgent.AgentCallback checkFriendRegisteredCallback(final CheckFriendResponseCallback callback) {
        return new BaseAgent.AgentCallback() {
            @Override
            public void onObjectReceived(int startId, JSONObject object) {
                if (startId == 200
                        && object != null) {

                    // optBoolean returns false when body is absent or not a boolean, so a
                    // malformed reply reads as not registered.
                    boolean isRegistered = object.optBoolean("body",false);
                    callback.onFriendsReceived(isRegistered);

                } else {
                    if (callback != null) {
                        callback.onError(startId);
                    }
                }
            }
        };
    }

    /**
     * With status 200, the outcome depends on head.rtnCode. A null callback ends handling
     * silently.
     */
    private BaseAgent.AgentCallback instanceFriendProxyCallback(final FriendProxyResponseCallback callback) {
        return new BaseAgent.AgentCallback() {
            @Override
            public void onObjectReceived(int startId, JSONObject object) {
                if (startId == 200
                        ) {
                    JSONObject jsonHead = object.optJSONObject("head");
                    String rtnCode = jsonHead.optString("rtnCode");
                    if (callback == null) {
                        return;
                    }
                    // The comparison ignores case. Any other rtnCode yields onError(0), so callers
                    // can tell a refused request (0) apart from a non-200 status.
                    if (rtnCode.equalsIgnoreCase("000000")) {
                        callback.onSuccess();
                    } else {
                        callback.onError(0);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(startId);
                    }
                }
            }
        };
    }

    /**
     * Adapter for getAllFriends. The body is parsed by the inherited newParseFriendsList.
     */
    private BaseAgent.AgentCallback instanceAllFriendListCallback(final FriendListsResponseCallback callback) {
        return new BaseAgent.AgentCallback() {
            @Override
            public void onObjectReceived(int startId, JSONObject object) {
                if (startId == 200
                        && object != null) {
                    JSONObject jsonData = object.optJSONObject("body");
                    String maxProfileModifyTimestamp = jsonData.optString("max_version");
                    // Written before parsing, so the version is saved even if the list turns out
                    // empty.
                    SpUtils.putValueToSp(mContext,"prop_max_nickname_version",maxProfileModifyTimestamp);
                    ArrayList<FriendModel> resultList = newParseFriendsList(jsonData);
                    if (callback != null) {
                        callback.onFriendsReceived(resultList);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(startId);
                    }
                }
            }
        };
    }
    /**
     * Adapter for getAllRecommendFriends. It reads the body with the inherited
     * ParseCommendFriendsList and stores nothing.
     */
    private BaseAgent.AgentCallback instanceRecommendFriendListCallback(final FriendListsResponseCallback callback) {
        return new BaseAgent.AgentCallback() {
            @Override
            public void onObjectReceived(int startId, JSONObject object) {
                if (startId == 200
                        && object != null) {
                    JSONObject jsonData = object.optJSONObject("body");
                    ArrayList<FriendModel> resultList =  ParseCommendFriendsList(jsonData);
                    if (callback != null) {
                        callback.onFriendsReceived(resultList);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(startId);
                    }
                }
            }
        };
    }


    /**
     * Adapter for getAllFriendsByNewAPI, using the inherited newApiParseFriendsList.
     */
    private BaseAgent.AgentCallback instanceNewFriendListCallback(final FriendListsResponseCallback callback) {
        return new BaseAgent.AgentCallback() {
            @Override
            public void onObjectReceived(int startId, JSONObject object) {
                if (startId == 200
                        && object != null) {
                    JSONObject jsonData = object.optJSONObject("body");
                    String timeStamp = jsonData.optString("timestamp");
                    // Same preference key as the max_version written by
                    // instanceAllFriendListCallback. optString stores "" when the timestamp is
                    // absent.
                    SpUtils.putValueToSp(mContext,"prop_max_nickname_version",timeStamp);
                    ArrayList<FriendModel> resultList = newApiParseFriendsList(jsonData);
                    if (callback != null) {
                        callback.onFriendsReceived(resultList);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(startId);
                    }
                }
            }
        };
    }


    /**
     * Used by the blocked, updated, approve and match requests. Unlike the body-based adapters, it
     * reads the top-level friendList object.
     */
    private BaseAgent.AgentCallback instanceFriendListCallback(final FriendListResponseCallback callback) {
        return new BaseAgent.AgentCallback() {
            @Override
            public void onObjectReceived(int startId, JSONObject object) {
                if (startId == 200
                        && object != null) {
                    JSONObject jsonData = object.optJSONObject("friendList");
                    ArrayList<FriendModel> resultList = parseFriendsList(jsonData);
                    if (callback != null) {
                        callback.onFriendsReceived(resultList);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(startId);
                    }
                }
            }
        };
    }

    /**
     * When body is missing from a 200 reply, neither onSuccess nor onError fires.
     */
    private BaseAgent.AgentCallback instanceFriendListCallback(final FriendMatchResponseCallback callback) {
        return new BaseAgent.AgentCallback() {
            @Override
            public void onObjectReceived(int startId, JSONObject object) {
                if (startId == 200
                        && object != null) {
                    JSONObject jsonData = object.optJSONObject("body");
                    if (jsonData != null) {
                        // optString yields "" when RegMaillist is absent, so onSuccess can receive
                        // an empty string.
                        String matched = jsonData.optString("RegMaillist");
                        callback.onSuccess(matched);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(startId);
                    }
                }
            }
        };
    }

    /**
     * The paging fields are read from the top level of the reply. optInt gives 0 for any that are
     * absent.
     */
    private BaseAgent.AgentCallback instanceFriendListWithPageCallback(final FriendListWithPageResponseCallback callback) {
        return new BaseAgent.AgentCallback() {
            @Override
            public void onObjectReceived(int startId, JSONObject object) {
                if (startId == 200
                        && object != null) {
                    int pageSize = object.optInt("pageSize");
                    int currentPage = object.optInt("currentPage");
                    int totalPage  = object.optInt("totalPage");
                    JSONObject jsonData = object.optJSONObject("friendList");
                    ArrayList<FriendModel> resultList = parseFriendsList(jsonData);
                    if (callback != null) {
                        callback.onFriendsReceived(resultList,pageSize,currentPage,totalPage);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(startId);
                    }
                }
            }
        };
    }

    /**
     * The list is created before the status check but only delivered on success.
     */
    private BaseAgent.AgentCallback instanceFriendIDListCallback(final FriendIDListResponseCallback callback) {
        return new BaseAgent.AgentCallback() {
            @Override
            public void onObjectReceived(int startId, JSONObject object) {
                ArrayList<String> userIDList = new ArrayList<String>();
                if (startId == 200
                        && object != null) {
                    int pageSize = object.optInt("pageSize");
                    int currentPage = object.optInt("currentPage");
                    int totalPage = object.optInt("totalPage");
                    JSONObject jsonData = object.optJSONObject("sysUserIdList");
                    if (jsonData != null) {
                        // A missing sysUserIdList or userId array leaves the list empty, and it is
                        // still delivered with the paging values. optString turns non-string
                        // entries into text.
                        JSONArray userIdArray = jsonData.optJSONArray("userId");
                        if (userIdArray != null) {
                            for (int index = 0; index < userIdArray.length(); index++) {
                                userIDList.add(userIdArray.optString(index));
                            }
                        }
                    }

                    callback.onFriendIdsReceived(userIDList,pageSize,currentPage,totalPage);
                } else {
                    if (callback != null) {
                        callback.onError(startId);
                    }
                }
            }
        };
    }

    /**
     * Adapter for getAFriend, registerFriendByMobile and matchRegisteredFriendsByMobileOrCocode.
     */
    private BaseAgent.AgentCallback instanceFriendCallback(final FriendResponseCallback callback) {
        return new BaseAgent.AgentCallback() {
            @Override
            public void onObjectReceived(int startId, JSONObject object) {
                if (startId == 200
                        && object != null) {
                    JSONObject jsonHead = object.optJSONObject("head");
                    String rtnCode = jsonHead.optString("rtnCode");
                    // For this return code the caller receives null instead of a parsed friend,
                    // and body is not read.
                    if (rtnCode.equalsIgnoreCase("010006")) {
                        callback.onAFriendReceived(null);
                    } else {
                        JSONObject jsonData = object.optJSONObject("body");
                        FriendModel resultList = parseFriend(jsonData);
                        // When the parsed model has no friend name, the nickname is copied into it
                        // so callers get a display name.
                        if(resultList.getFriendName() == null){
                            resultList.setFriendName(resultList.getNickName());
                        }
                        if (callback != null) {
                            callback.onAFriendReceived(resultList);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(startId);
                    }
                }
            }
        };
    }
    public interface CheckFriendRegisteredResponseCallback {
        void onFriendsReceived(ArrayList<FriendModel> friendList);
        void onError(int errorCode);
    }

    /**
     * Receives the boolean read from body by checkFriendRegisteredCallback.
     */
    public interface CheckFriendResponseCallback {
        void onFriendsReceived(boolean isRegistered);
        void onError(int errorCode);
    }
    /**
     * Shared by the adapters that parse the top-level friendList object.
     */
    public interface FriendListResponseCallback {
        void onFriendsReceived(ArrayList<FriendModel> friendList);
        void onError(int errorCode);
    }

    /**
     * onAFriendReceived can receive null when the server returns rtnCode 010006.
     */
    public interface FriendResponseCallback {
        void onAFriendReceived(FriendModel aFriend);
        void onError(int errorCode);
    }

    /**
     * The paging values are 0 when the reply omits them.
     */
    public interface FriendListWithPageResponseCallback {
        void onFriendsReceived(ArrayList<FriendModel> friendList,int pageSize,int currentPage,int totalPage);
        void onError(int errorCode);
    }

    /**
     * The id list may be empty while the paging values are still set from the reply.
     */
    public interface FriendIDListResponseCallback {
        void onFriendIdsReceived(ArrayList<String> friendIDList,int pageSize,int currentPage,int totalPage);
        void onError(int errorCode);
    }

    /**
     * onError receives 702 when no agent could be built, 0 when a 200 reply carries an rtnCode
     * other than 000000, and otherwise the agent's status code.
     */
    public interface FriendProxyResponseCallback {
        void onSuccess();
        void onError(int errorCode);
    }

    /**
     * onSuccess receives the RegMaillist text from the reply body.
     */
    public interface FriendMatchResponseCallback {
        void onSuccess(String result);
        void onError(int errorCode);
    }

    /**
     * Shared by three list requests whose adapters parse the body differently; two of those
     * adapters also update the stored nickname version.
     */
    public interface FriendListsResponseCallback {
        void onFriendsReceived(ArrayList<FriendModel> friendsList);
        void onError(int errorCode);
    }
}
