/*
 * Base for proxies that turn server JSON into app models and request user photos. The list parsers
 * take an array from a named key ("resultList", "result" or "friends") and map each element
 * through parseFriend or parseFriendNewApi, skipping null results; the profile and avatar-message
 * parsers map single objects. The photo methods use the DownloadProxy singleton: they reuse a
 * running task with the same name or create a DownloadTask whose listener is attached before it
 * starts. Subclasses supply initialize and report outcomes through the ProxyCallback helpers,
 * which accept a null listener.
 */
package com.dalnovex.goutong.proxy;

import com.dalnovex.goutong.utils.GTServerConfig;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.MessageModel;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseProxy {

	private static final String TAG = "BaseProxy";
	/**
	 * Holds the application context rather than the one passed in, so a proxy does not keep a
	 * shorter-lived context reachable. It stays null when the constructor receives null, which the
	 * photo methods check.
	 */
	protected Context mContext;
	public static final String INTENT_INVALID_TOKEN="com.dalnovex.goutong.intent.action.INVALID_TOKEN";

	protected BaseProxy(Context context) {
		if (context != null) {
			mContext = context.getApplicationContext();
		}
	}

	protected abstract void initialize();


	/**
	 * Reads the "resultList" array and marks each parsed friend as recommended, read, unblocked
	 * and not a system friend, which overrides the isBlocked value parseFriend took from the JSON.
	 * A null object or a missing array yields an empty list, never null. Elements that are not
	 * objects come back null from optJSONObject, so parseFriend returns null and they are skipped.
	 */
	protected ArrayList<FriendModel> ParseCommendFriendsList(JSONObject friendList) {
		ArrayList<FriendModel> friendModels = new ArrayList<FriendModel>();

		if (friendList == null) {
			Log.i(TAG, "No friendlist");
		} else {
			// Check for "resultList" entry.
			JSONArray friendsList = friendList.optJSONArray("resultList");

			if (friendsList == null) {
				Log.i(TAG, "No friends array");
			} else {
				// Loop through friend entries
				for (int i = 0; i < friendsList.length(); i++) {
					FriendModel friend = parseFriend(friendsList
							.optJSONObject(i));
					if (friend != null) {
						friend.setFriendStatus(AgentElements.FriendStatus.RECOMMENDED);
						friend.setIsRead(1);
						friend.setIsBlocked(false);
						friend.setIsSystemFriend(false);
						friendModels.add(friend);
					}
				}
				Log.d("bsdfa", "friendModels=" + friendModels);
			}
		}

		return friendModels;
	}

	/**
	 * Outcome callback for proxy work: either an error code or the end of initialization.
	 */
	public interface ProxyCallback {
		public void onError(int code);

		public void onInitialized();
	}

	/**
	 * A null listener is ignored, so callers may omit one; callOnInitialized follows the same
	 * rule.
	 */
	protected void callOnError(ProxyCallback listener, int code) {
		if (listener != null) {
			listener.onError(code);
		}
	}

	protected void callOnInitialized(ProxyCallback listener) {
		if (listener != null) {
			listener.onInitialized();
		}
	}

	/**
	 * The task name is keyed on userId, so a second request for the same user while one runs
	 * only gets its listener attached.
	 */
	protected void getUserPhoto(String userId, DownloadProgressListener listener) {
		// Task names take the form "<userId>_photo", e.g. userId "42" gives "42_photo".
		DownloadProxy proxy = DownloadProxy.getInstance();
		String name = userId + "_photo";
		if (proxy.hasTask(name)) {
			proxy.registerListenerForTask(name, listener);
		} else {
			ContentValues values = new ContentValues();
			values.put("userId", userId);
			if (mContext == null) {
				// Without a context no task is created, and the listener is told at once that the
				// download completed with a null path and error code 702.
				listener.onDownloadCompleted(null, 702);
			} else {
				values.put("fileLocalPath", "未知");
				values.put("downloadFileName", "filename");
				values.put("downloadType", Integer.valueOf(1));

				DownloadTask task = new DownloadTask(name, values);
				// add listener
				task.registerProgressListener(listener);
				// Started only after the listener is attached, so events raised during download
				// already reach it.
				proxy.download(task);
			}
		}
	}


	/**
	 * Follows the same flow as getUserPhoto, but the task name comes from
	 * FileUtil.getHeadPhoneName(mobile). Requests are therefore merged per mobile rather than per
	 * userId, and the file is saved in the download photo directory under the image name for the
	 * given type.
	 */
	protected void getUserPhotoByMobile(String mobile, String userId,int type,
			DownloadProgressListener listener) {
		DownloadProxy proxy = DownloadProxy.getInstance();
		String name = FileUtil.getHeadPhoneName(mobile) + "_photo";
		if (proxy.hasTask(name)) {
			proxy.registerListenerForTask(name, listener);
		} else {
			ContentValues values = new ContentValues();
			values.put("userId", userId);
			if (mContext == null) {
				listener.onDownloadCompleted(null, 702);
			} else {
				values.put("fileLocalPath",
						FileUtil.getDownloadPhotoDirectory(mContext));
				values.put("downloadFileName",
						FileUtil.getImageName(mobile, type));
				values.put("downloadType", Integer.valueOf(1));

				DownloadTask task = new DownloadTask(name, values);
				// add listener
				task.registerProgressListener(listener);
				proxy.download(task);
			}
		}
	}
	/**
	 * Parses the "result" array with parseFriendNewApi and applies no status or flag overrides. A
	 * null object or a missing array gives an empty list.
	 */
	protected ArrayList<FriendModel> newApiParseFriendsList(
			JSONObject friendList) {
		ArrayList<FriendModel> friendModels = new ArrayList<FriendModel>();

		if (friendList == null) {
			Log.i(TAG, "No friendlist");
		} else {
			// Check for "result" entry.
			JSONArray friendsList = friendList.optJSONArray("result");
			if (friendsList == null) {
				Log.i(TAG, "No friends array");
			} else {
				// Loop through friend entries
				for (int i = 0; i < friendsList.length(); i++) {
					FriendModel friend = parseFriendNewApi(friendsList
							.optJSONObject(i));
					if (friend != null) {
						friendModels.add(friend);
					}
				}
				Log.d("bsdfa", "friendModels=" + friendModels);
			}
		}

		return friendModels;
	}

	/**
	 * Reads the same "result" key as newApiParseFriendsList but maps entries with parseFriend,
	 * which expects phoneNum-style fields.
	 */
	protected ArrayList<FriendModel> newParseFriendsList(JSONObject friendList) {
		ArrayList<FriendModel> friendModels = new ArrayList<FriendModel>();

		if (friendList == null) {
			Log.i(TAG, "No friendlist");
		} else {
			// Check for "result" entry.
			JSONArray friendsList = friendList.optJSONArray("result");

			if (friendsList == null) {
				Log.i(TAG, "No friends array");
			} else {
				// Loop through friend entries
				for (int i = 0; i < friendsList.length(); i++) {
					FriendModel friend = parseFriend(friendsList
							.optJSONObject(i));
					if (friend != null) {
						friendModels.add(friend);
					}
				}
				Log.d("bsdfa", "friendModels=" + friendModels);
			}
		}

		return friendModels;
	}


    /**
     * Builds a message with a fresh random UUID as its id and type 1. Absent fields take optInt's
     * 0 or optString's empty string, so a partial object still yields a message.
     */
    protected MessageModel parseAvatarMessage(JSONObject msgJSONObject) {
        MessageModel msg = null;
        if (msgJSONObject == null) {
            return msg;
        }
        msg = new MessageModel(UUID.randomUUID().toString());
        msg.setMsgType(1);
        msg.setAvatarMsgOid(msgJSONObject.optInt("avatarMsgOid"));
        msg.setAvatarCode(msgJSONObject.optString("avatarCode"));
        msg.setName(msgJSONObject.optString("name"));
        msg.setDescription(msgJSONObject.optString("desc"));
        msg.setSourcePath(msgJSONObject.optString("mediaFile"));
        msg.setMediaDownloadUrl(msgJSONObject.optString("mediaDownloadUrl"));
        msg.setReceiver(msgJSONObject.optString("receiver"));
        msg.setCreateTime(msgJSONObject.optString("createTime"));

        return msg;
    }

    /**
     * Unlike the friend-list parsers, this returns null rather than an empty list when the object
     * or its "avatarMsgs" array is missing, so callers must check for null. An empty array gives
     * an empty list.
     */
    protected List<MessageModel> parseAvatarMessageList(
            JSONObject avatarMsgsJSONObject) {
        // Null check.
        if (avatarMsgsJSONObject == null) {
            return null;
        } else {
            // Check for "avatarMsgs" entry.
            JSONArray avatarMsgsJSONArray = avatarMsgsJSONObject
                    .optJSONArray("avatarMsgs");
            if (avatarMsgsJSONArray == null) {
                return null;
            } else {
                List<MessageModel> messageModels = new ArrayList<MessageModel>();
                // Loop through avatarMsg entries
                for (int i = 0; i < avatarMsgsJSONArray.length(); i++) {
                    MessageModel msg = parseAvatarMessage(avatarMsgsJSONArray
                            .optJSONObject(i));
                    if (msg != null) {
                        messageModels.add(msg);
                    }
                }
                return messageModels;
            }
        }
    }


	protected FriendModel parseFriend(JSONObject friendJSONObject) {
		FriendModel friendModel = null;

        if (friendJSONObject == null) {
            Log.i(TAG, "No friend");
        } else {
            friendModel = new FriendModel();

            friendModel.setSysUserId(friendJSONObject.optString("phoneNum") + "@" + GTServerConfig.getXmppAddress());
            friendModel.setFriendJid(friendJSONObject.optString("phoneNum") + "@" + GTServerConfig.getXmppAddress());
            friendModel.setMsisdn(friendJSONObject.optString("phoneNum"));
            friendModel.setCommunicationId(friendJSONObject.optString("communityCode"));
            friendModel.setNickName(friendJSONObject.optString("nickName"));
            String city_name = friendJSONObject.optString("city_name");
            String cityName = friendJSONObject.optString("cityName");
            // A non-empty "city_name" wins over "cityName"; when both are empty the country is
            // left unset.
            if (!city_name.isEmpty())
                friendModel.setCountry(city_name);
            else if (!cityName.isEmpty())
                friendModel.setCountry(cityName);
            friendModel.setIsBlocked(friendJSONObject.optBoolean("isBlocked", false));
            // A missing or non-numeric sex gives optInt's default of 0.
            friendModel.setGender(friendJSONObject.optInt("sex"));

		}

		return friendModel;
	}


	/**
	 * Maps the roster format. rosterName supplies the ids and msisdn, "remarks" becomes the
	 * nickname while "nickName" becomes the friend name, and blocked is true only when delstatus
	 * reads exactly "1".
	 */
	protected FriendModel parseFriendNewApi(JSONObject friendJSONObject) {
		FriendModel friendModel = null;

		if (friendJSONObject == null) {
			Log.i(TAG, "No friend");
		} else {
			friendModel = new FriendModel();

			String rosterName=friendJSONObject.optString("rosterName");
			friendModel.setSysUserId(rosterName + "@" + GTServerConfig.getXmppAddress());
			friendModel.setFriendJid(rosterName + "@" + GTServerConfig.getXmppAddress());
			friendModel.setMsisdn(friendJSONObject.optString("rosterName"));
			friendModel.setCommunicationId(friendJSONObject
					.optString("communityCode"));

			friendModel.setNickName(friendJSONObject.optString("remarks"));
			friendModel.setIsBlocked(friendJSONObject.optString("delstatus")
					.equals("1"));
			friendModel.setGender(friendJSONObject.optInt("sex"));

			String thumbail="";
			// The small thumbnail name is derived only when rosterName is non-empty, and it is
			// stored only if FileUtil returned a non-empty name.
			if(!rosterName.isEmpty()){
				thumbail=FileUtil.getImageName(friendModel.getMsisdn(),FileUtil.INDEX_SMALL);
			}
			if(!thumbail.isEmpty()){
				friendModel.setThumbnailPath(thumbail);
			}

			// Only subAsk "1" sets ADDED; any other value leaves the status untouched.
			if(friendJSONObject.optString("subAsk").equals("1")){
				friendModel.setFriendStatus(AgentElements.FriendStatus.ADDED);
			}

			// Unlike parseFriend, this always sets the country from "cityName", even when it is
			// empty.
			friendModel.setCountry(friendJSONObject.optString("cityName"));
			friendModel.setFriendName(friendJSONObject.optString("nickName"));

		}

		return friendModel;
	}

	/**
	 * Parses the "friends" array through parseFriend without overrides; a missing object or array
	 * gives an empty list.
	 */
	protected ArrayList<FriendModel> parseFriendsList(JSONObject friendList) {
		ArrayList<FriendModel> friendModels = new ArrayList<FriendModel>();

		if (friendList == null) {
			Log.i(TAG, "No friendlist");
		} else {
			// Check for "friends" entry.
			JSONArray friendsList = friendList.optJSONArray("friends");

			if (friendsList == null) {
				Log.i(TAG, "No friends array");
			} else {
				// Loop through friend entries
				for (int i = 0; i < friendsList.length(); i++) {
					FriendModel friend = parseFriend(friendsList
							.optJSONObject(i));
					if (friend != null) {
						friendModels.add(friend);
                    }
                }
            }
        }

        return friendModels;
    }

	/**
	 * Reads hasContacts, hasService, points and userLike from the outer object and every identity
	 * field from the nested user object. Otherwise the mapping matches parseProfile.
	 */
	protected ProfileModel parseProfileCW0137(JSONObject profileJSONObject) {
		ProfileModel profileModel = null;

		if (profileJSONObject == null) {
			return profileModel;
		}
		// Expects a nested "user" object; if it is absent no profile is returned.
		JSONObject userObject=profileJSONObject.optJSONObject("user");
		if (userObject == null) {
			return profileModel;
		}
		String userId = userObject.optString("userId");
		profileModel = new ProfileModel(userId);
		profileModel.setHasContacts(profileJSONObject.optBoolean("hasContacts"));
		profileModel.setHasService(profileJSONObject.optBoolean("hasService"));
		profileModel.setPoints(profileJSONObject.optInt("points"));
		profileModel.setUserLike(profileJSONObject.optString("userLike"));
		profileModel.setCommunicationId(userObject
				.optString("communityCode"));
		profileModel.setCountry(userObject.optString("cityCode"));
		// Gender is read only when sex is neither empty nor the text "null", which optString
		// yields for a JSON null; otherwise it is UNSPECIFIED. A non-numeric value such as "m"
		// passes this check and becomes 0 through optInt.
		String sex = userObject.optString("sex");
		if (!TextUtils.isEmpty(sex) && !"null".equals(sex)) {
			profileModel.setGender(userObject.optInt("sex"));
		} else {
			profileModel.setGender(AgentElements.Gender.UNSPECIFIED);
		}
		String msisdn = userObject.optString("phoneNum");
		profileModel.setMsisdn(msisdn);
		// The server and local photo paths both start as the small image name derived from
		// phoneNum.
		String serverPhotoPath = "";
		if (msisdn != null) {
			serverPhotoPath = FileUtil.getImageName(msisdn,
					FileUtil.INDEX_SMALL);
		}
		profileModel.setServerPhotoPath(serverPhotoPath);
		profileModel.setLocalPhotoPath(serverPhotoPath);
		profileModel.setNickName(userObject.optString("nickName"));
		profileModel.setUserStatus(userObject.optString("status"));
		// The token field is filled from the "password" key.
		profileModel.setToken(userObject.optString("password"));

		// optInt gives 0 when buz_user is absent.
		profileModel.setUserType(userObject.optInt("buz_user"));

		return profileModel;
	}

	/**
	 * Flat form of parseProfileCW0137: every field, including userId and phoneNum, is read from
	 * the given object itself, and the account-level fields are not set. A null object gives null.
	 */
	protected ProfileModel parseProfile(JSONObject profileJSONObject) {
		ProfileModel profileModel = null;

		if (profileJSONObject == null) {
			return profileModel;
		}

		String userId = profileJSONObject.optString("userId");
		profileModel = new ProfileModel(userId);
		profileModel.setCommunicationId(profileJSONObject
				.optString("communityCode"));
		profileModel.setCountry(profileJSONObject.optString("cityCode"));
		String sex = profileJSONObject.optString("sex");
		if (!TextUtils.isEmpty(sex) && !"null".equals(sex)) {
			profileModel.setGender(profileJSONObject.optInt("sex"));
		} else {
			profileModel.setGender(AgentElements.Gender.UNSPECIFIED);
		}
		String msisdn = profileJSONObject.optString("phoneNum");
		profileModel.setMsisdn(msisdn);
		String serverPhotoPath = "";
		if (msisdn != null) {
			serverPhotoPath = FileUtil.getImageName(msisdn,
					FileUtil.INDEX_SMALL);
		}
		profileModel.setServerPhotoPath(serverPhotoPath);
		profileModel.setLocalPhotoPath(serverPhotoPath);
		profileModel.setNickName(profileJSONObject.optString("nickName"));
		profileModel.setUserStatus(profileJSONObject.optString("status"));
		profileModel.setToken(profileJSONObject.optString("password"));

		profileModel.setUserType(profileJSONObject.optInt("buz_user"));

		return profileModel;
	}

}
