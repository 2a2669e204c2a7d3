/*
 * FriendAgent turns friend and contact operations into POST requests. Each public method hands the
 * caller's ContentValues and an integer request type to sendPostRequest from BaseAgent. The inner
 * FriendRestCreator, installed by the constructor, switches on that same type in createRequestStr
 * and builds a map holding a "url" and a "requestStr" body, or returns null when the input is
 * rejected. URLs take one of three forms: the roster URL plus a code with JSON copied field by
 * field, the basic URL plus a code with flat string pairs, or the basic URL plus the session user
 * id plus a path suffix with a clientInfo object. Every response is parsed by parseDefault.
 */
package com.dalnovex.goutong.serveragent;

import android.content.ContentValues;
import android.util.Log;

import com.dalnovex.goutong.utils.GTServerConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendAgent extends BaseAgent {
	/**
	 * Request type codes shared by the public methods and the switch in createRequestStr. They
	 * must stay distinct compile-time constants: a duplicate value makes two case labels collide
	 * and the class no longer compiles. A new code needs both a public method and a case, or the
	 * request gets no body.
	 */
	private static final int ADD_FRIENDS = 1;
	private static final int DELETE_FRIENDS = 2;
	private static final int GET_SINGLE_FRIEND = 3;
	private static final int GET_FRIENDS_LIST = 4;
	private static final int GET_FRIENDS_UPDATED = 5;
	private static final int GET_FRIENDS_DELETED = 6;
	private static final int GET_FRIENDS_INVITATION = 7;
	private static final int MATCH_FRIENDS = 8;
	private static final int APPROVE_FRIENDS = 9;
	private static final int BLOCK_FRIENDS = 10;
	private static final int UNBLOCK_FRIENDS = 11;
	private static final int GET_FRIENDS_BLOCKED = 12;
	private static final int UPLOAD_FRIENDS = 13;
	private static final int MATCHED_FRIENDS = 14;
	private static final int MATCH_FRIENDS_SEARCH = 15;
	private static final int GET_RECOMMEND_FRIENDS = 16;
	private static final int ADD_SINGLE_FRIEND = 17;
	private static final int DELETE_SINGLE_FRIEND = 18;
	private static final int CHANGE_FRIEND_NICKNAME = 19;
	private static final int UPDATE_FRIEND_STATUS = 20;
	private static final int GET_FRIENDS_LIST_NEW_API = 21;

	/**
	 * Installs the request builder for this agent. The builder keeps the session, and the
	 * path-suffix builders below read mSession.mUserId from it, so the session needs a user id
	 * before those requests are made.
	 */
	protected FriendAgent(UserSession us) {
		mRestCreator = new FriendRestCreator(us);
	}

	/**
	 * Request type GET_FRIENDS_LIST: getUserFriendsReq reads "phoneNum" and "maxNicknameVersion"
	 * from param and sends them to a basic-URL code.
	 */
	public void getUserFriends(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, GET_FRIENDS_LIST);
	}

	/**
	 * Request type GET_FRIENDS_LIST_NEW_API: the roster-URL list query, in which the roster name
	 * and SUBASK filters are optional.
	 */
	public void getAllFriendsByNewAPI(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, GET_FRIENDS_LIST_NEW_API);
	}

	/**
	 * Request type GET_SINGLE_FRIEND: this is the only builder that rejects a missing or empty
	 * "phoneNum" before it builds the body.
	 */
	public void getSignleFriend(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, GET_SINGLE_FRIEND);
	}

    /**
     * The four roster-URL calls in a row (add, nickname, delete, status) copy upper-case keys such
     * as USERNAME and ROSTERNAME from param into the body without checking them.
     */
    public void addSingleFriend(ContentValues param, AgentCallback callback) {
        sendPostRequest(param, callback, ADD_SINGLE_FRIEND);
    }

    public void changeFriendNickname(ContentValues param, AgentCallback callback) {
        sendPostRequest(param, callback, CHANGE_FRIEND_NICKNAME);
    }

    public void deleteSingleFriend(ContentValues param, AgentCallback callback) {
        sendPostRequest(param, callback, DELETE_SINGLE_FRIEND);
    }

    public void updateFriendStatus(ContentValues param, AgentCallback callback) {
        sendPostRequest(param, callback, UPDATE_FRIEND_STATUS);
    }

	public void addUserFriends(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, ADD_FRIENDS);
	}

	public void deleteUserFriends(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, DELETE_FRIENDS);
	}

	/**
	 * Request type MATCH_FRIENDS: the whole "msisdns" value goes out as one PHONE_NUM string and
	 * is not split here.
	 */
	public void matchUserFriends(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, MATCH_FRIENDS);
	}

	/**
	 * Request type MATCH_FRIENDS_SEARCH: the "searchcontent" value is sent under
	 * PHONENUM_OR_COCODE.
	 */
	public void matchUserFriendsByMobileOrCocode(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, MATCH_FRIENDS_SEARCH);
	}

	/**
	 * Request type APPROVE_FRIENDS: param carries the "approveList", "blockList" and "ignoreList"
	 * strings, and each is converted separately.
	 */
	public void approveUserFriends(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, APPROVE_FRIENDS);
	}

	public void getUserFriendsUpdated(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, GET_FRIENDS_UPDATED);
	}

	public void getUserFriendsDeleted(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, GET_FRIENDS_DELETED);
	}

	public void getFriendInvitation(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, GET_FRIENDS_INVITATION);
	}

	/**
	 * Takes no params because getFriendsBlockedReq never reads them. The body comes only from
	 * createClientInfoEntity, so passing null here is expected.
	 */
	public void getBlockedFriends(AgentCallback callback) {
		sendPostRequest(null, callback, GET_FRIENDS_BLOCKED);
	}

	public void blockFriends(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, BLOCK_FRIENDS);
	}

	public void unblockFriends(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, UNBLOCK_FRIENDS);
	}

	/**
	 * Request type UPLOAD_FRIENDS: the "userId", "msisdnList" and "batchSize" values are sent as
	 * strings under USER_ID, PHONENUMS and BATCH_SIZE.
	 */
	public void uploadContactList(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, UPLOAD_FRIENDS);
	}

	/**
	 * Request type MATCHED_FRIENDS: param supplies "userId", "batchNo" and "isLast", which become
	 * USER_ID, BATCH and CLEAN.
	 */
	public void getMatchedContactList(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, MATCHED_FRIENDS);
	}

	public void getRecommendFriends(ContentValues param, AgentCallback callback) {
		sendPostRequest(param, callback, GET_RECOMMEND_FRIENDS);
	}

	/**
	 * Builds the URL and body for each request type. It is a non-static inner class, so it reads
	 * the outer type constants directly. Every builder returns either a map with "url" and
	 * "requestStr" or null, and it logs under the "BaseAgent" tag when it gives up.
	 */
	private class FriendRestCreator extends RestCreator {
		/**
		 * Path suffixes appended after the basic URL and the session user id. For example, with
		 * user id 42, SUFFIX_FRIENDS_ADD gives the basic URL followed by "42/friends/add".
		 */
		private static final String SUFFIX_FRIENDS = "/friends";
		private static final String SUFFIX_FRIENDS_ADD = "/friends/add";
		private static final String SUFFIX_FRIENDS_REMOVE = "/friends/delete";
		private static final String SUFFIX_FRIENDS_INVITE = "/friends/invitation";
		private static final String SUFFIX_FRIENDS_APPROVE = "/friends/approve";
		private static final String SUFFIX_FRIENDS_GET_DELETED = "/friends/deleted";
		private static final String SUFFIX_FRIENDS_GET_UPDATED = "/friends/update";
		private static final String SUFFIX_FRIENDS_MATCH = "/friends/match";
		private static final String SUFFUX_FRIENDS_BLOCKED = "/friends/blocked";
		private static final String SUFFUX_FRIENDS_BLOCK = "/friends/block";
		private static final String SUFFUX_FRIENDS_UNBLOCK = "/friends/unblock";

		private FriendRestCreator(UserSession us) {
			super(us);
		}

		/**
		 * Dispatches on reqType to one builder per type. A type with no case falls to default and
		 * leaves res null, so an unknown code yields no request map at all.
		 */
		@Override
		protected HashMap<String, String> createRequestStr(ContentValues param, int reqType) {
			HashMap<String, String> res = null;

			switch (reqType) {
				case GET_FRIENDS_LIST:
					res = getUserFriendsReq(param);
					break;
				case GET_FRIENDS_LIST_NEW_API:
					res = getAllFriendsByNewAPI(param);
					break;
				case GET_SINGLE_FRIEND:
					res = getUserFriendReq(param);
					break;
				case ADD_FRIENDS:
					res = addUserFriendsReq(param);
					break;
				case DELETE_FRIENDS:
					res = deleteUserFriendsReq(param);
					break;
				case MATCH_FRIENDS:
					res = matchUserFriendsReq(param);
					break;
				case MATCH_FRIENDS_SEARCH:
					res = matchUserFriendsSearchReq(param);
					break;
				case APPROVE_FRIENDS:
					res = approveUserFriendsReq(param);
					break;
				case GET_FRIENDS_UPDATED:
					res = getUserFriendsUpdatedReq(param);
					break;
				case GET_FRIENDS_DELETED:
					res = getUserFriendsDeletedReq(param);
					break;
				case GET_FRIENDS_INVITATION:
					res = getFriendsInvitationReq(param);
					break;
				case GET_FRIENDS_BLOCKED:
					res = getFriendsBlockedReq(param);
					break;
				case BLOCK_FRIENDS:
					res = blockFriendsReq(param);
					break;
				case UNBLOCK_FRIENDS:
					res = unblockFriendsReq(param);
					break;
				case UPLOAD_FRIENDS:
					res = uploadContactListReq(param);
					break;
				case MATCHED_FRIENDS:
					res = getMatchedList(param);
					break;
				case GET_RECOMMEND_FRIENDS:
					res = getRecommendFriendsReq(param);
				    break;
				case ADD_SINGLE_FRIEND:
					res = addSingleFriendsReq(param);
				    break;
				case DELETE_SINGLE_FRIEND:
					res = deleteSingleFriendsReq(param);
				    break;
				case CHANGE_FRIEND_NICKNAME:
					res = changeFriendNicknameReq(param);
				    break;
				case UPDATE_FRIEND_STATUS:
					res = updateFriendStatus(param);
				    break;
				default:
					break;
			}

			return res;
		}

		/**
		 * Builds the roster add body from six upper-case keys copied one for one. Only a null
		 * param is rejected, so a missing key is not caught here. If put throws, the stack trace
		 * is printed and the partly filled object is still serialized and returned.
		 */
		private HashMap<String, String> addSingleFriendsReq(ContentValues param) {
			HashMap<String, String> res = null;
			if (param == null) {
				Log.e("BaseAgent", "Params including friendId is required on getting friend");
			} else {
				res = new HashMap<String, String>();
				String requestStr = null;
				// The roster URL plus a fixed code. The four single-friend roster builders differ
				// only in this code and in the fields they copy.
				String url = GTServerConfig.getRosterUrl() + "CW0301";
				JSONObject jreq = new JSONObject();
				try {
					jreq.put("USERNAME", param.getAsString("USERNAME"));
					jreq.put("ROSTERNAME", param.getAsString("ROSTERNAME"));
					jreq.put("SUBASK", param.getAsString("SUBASK"));
					jreq.put("REMARKS", param.getAsString("REMARKS"));
					jreq.put("SOURCE", param.getAsString("SOURCE"));
					jreq.put("NICKNAME", param.getAsString("NICKNAME"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				requestStr = jreq.toString();
				res.put("url", url);
				res.put("requestStr", requestStr);
			}
			return res;
		}

		/**
		 * Roster delete takes only the owner USERNAME and the ROSTERNAME of the friend, using the
		 * same null handling as addSingleFriendsReq.
		 */
		private HashMap<String, String> deleteSingleFriendsReq(ContentValues param) {
			HashMap<String, String> res = null;
			if (param == null) {
				Log.e("BaseAgent", "Params including friendId is required on getting friend");
			} else {
				res = new HashMap<String, String>();
				String requestStr = null;
				String url = GTServerConfig.getRosterUrl() + "CW0302";
				JSONObject jreq = new JSONObject();
				try {
					jreq.put("USERNAME", param.getAsString("USERNAME"));
					jreq.put("ROSTERNAME", param.getAsString("ROSTERNAME"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				requestStr = jreq.toString();
				res.put("url", url);
				res.put("requestStr", requestStr);
			}
			return res;
		}

		/**
		 * Sends a new NICKNAME for the ROSTERNAME entry owned by USERNAME. A null param yields
		 * null, and any missing key is left to how JSONObject.put treats it.
		 */
		private HashMap<String, String> changeFriendNicknameReq(ContentValues param) {
			HashMap<String, String> res = null;
			if (param == null) {
				Log.e("BaseAgent", "Params including friendId is required on getting friend");
			} else {
				res = new HashMap<String, String>();
				String requestStr = null;
				String url = GTServerConfig.getRosterUrl() + "CW0303";
				JSONObject jreq = new JSONObject();
				try {
					jreq.put("USERNAME", param.getAsString("USERNAME"));
					jreq.put("ROSTERNAME", param.getAsString("ROSTERNAME"));
					jreq.put("NICKNAME", param.getAsString("NICKNAME"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				requestStr = jreq.toString();
				res.put("url", url);
				res.put("requestStr", requestStr);
			}
			return res;
		}

		/**
		 * Carries SUBASK and NICKNAME alongside the two names, so a status change can also restate
		 * the nickname in the same call.
		 */
		private HashMap<String, String> updateFriendStatus(ContentValues param) {
			HashMap<String, String> res = null;
			if (param == null) {
				Log.e("BaseAgent", "Params including friendId is required on getting friend");
			} else {
				res = new HashMap<String, String>();
				String requestStr = null;
				String url = GTServerConfig.getRosterUrl() + "CW0304";
				JSONObject jreq = new JSONObject();
				try {
					jreq.put("USERNAME", param.getAsString("USERNAME"));
					jreq.put("ROSTERNAME", param.getAsString("ROSTERNAME"));
					jreq.put("SUBASK", param.getAsString("SUBASK"));
					jreq.put("NICKNAME", param.getAsString("NICKNAME"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				requestStr = jreq.toString();
				res.put("url", url);
				res.put("requestStr", requestStr);
			}
			return res;
		}

		/**
		 * Unlike the builders above, this allocates res first and nulls it only when param is
		 * null, so the caller still gets null in that case.
		 */
		private HashMap<String, String> getAllFriendsByNewAPI(ContentValues param) {
			HashMap<String, String> res = new HashMap<String, String>();
			if (param == null) {
				Log.e("BaseAgent", "Params is null");
				res = null;
			} else {
				String requestStr = null;
				String url = GTServerConfig.getRosterUrl() + "CW0305";
				JSONObject jreq = new JSONObject();
				try {
					jreq.put("USERNAME", param.getAsString("USERNAME"));
					// ROSTERNAME and SUBASK are optional filters and are added only when non-null
					// and non-empty. An empty string therefore leaves the key out of the body
					// instead of sending it blank.
					String roaterName = param.getAsString("ROSTERNAME");
					if (roaterName != null && !roaterName.isEmpty()) {
						jreq.put("ROSTERNAME", roaterName);
					}
					String subAsk = param.getAsString("SUBASK");
					if (subAsk != null && !subAsk.isEmpty()) {
						jreq.put("SUBASK", subAsk);
					}
					// TIMESTAMP is always copied, with no empty check.
					jreq.put("TIMESTAMP", param.getAsString("TIMESTAMP"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				requestStr = jreq.toString();
				res.put("url", url);
				res.put("requestStr", requestStr);
			}
			return res;
		}

		/**
		 * Needs both a non-null param and a non-empty "phoneNum". Either failure logs and returns
		 * null, so no request is built for a blank number.
		 */
		private HashMap<String, String> getUserFriendReq(ContentValues param) {
			HashMap<String, String> res = null;
			String phoneNum;
			String requestStr;

			if (param == null) {
				Log.e("BaseAgent", "Params including friendId is required on getting friend");
			} else {
				res = new HashMap<String, String>();
				phoneNum = param.getAsString("phoneNum");
				if (phoneNum == null || phoneNum.isEmpty()) {
					Log.e("BaseAgent", "FriendId is null or empty on getting friend");
					res = null;
				} else {
					// The basic URL plus a code. The body is the single pair PHONE_NUM holding the
					// number given.
					String url = GTServerConfig.getBasicUrl() + "CW0111";
					requestStr = buildRequestStr("PHONE_NUM", phoneNum);
					if (requestStr == null || requestStr.isEmpty()) {
						Log.e("BaseAgent", "Create client info error on getting friend");
						res = null;
					} else {
						res.put("requestStr", requestStr);
						res.put("url", url);
					}
				}
			}

			return res;
		}

		/**
		 * Only a null param is rejected. A missing "phoneNum" or "maxNicknameVersion" reaches
		 * buildRequestStr as null and is sent as the text "null" through String.valueOf.
		 */
		private HashMap<String, String> getUserFriendsReq(ContentValues param) {
			HashMap<String, String> res = new HashMap<String, String>();
			if (param == null) {
				Log.e("BaseAgent", "Params is null");
				res = null;
			} else {
				String requestStr = null;
				String url = GTServerConfig.getBasicUrl() + "CW0117";
				requestStr = buildRequestStr("PHONE_NUM", param.getAsString("phoneNum"),
						"NICKNAME_VERSION", param.getAsString("maxNicknameVersion"));
				res.put("url", url);
				res.put("requestStr", requestStr);
			}
			return res;

		}

		/**
		 * Does not check param for null itself and leaves that to setJsonArrayRequestField. A null
		 * clientInfo or a null id array returns null. The body pairs the array object under
		 * sysUserIdList with clientInfo.
		 */
		private HashMap<String, String> addUserFriendsReq(ContentValues param) {
			HashMap<String, String> res = null;
			// The URL is built before any check and embeds the session's user id between the basic
			// URL and the path suffix.
			String url = GTServerConfig.getBasicUrl() + super.mSession.mUserId +
					SUFFIX_FRIENDS_ADD;
			JSONObject jreq = new JSONObject();
			JSONObject frieds;
			JSONObject jclient = createClientInfo();
			if (jclient == null) {
				Log.e("BaseAgent", "Create clientInfo error on adding friends");
			} else {
				try {
					frieds = setJsonArrayRequestField(param,
							"sysUserIds", DataType.dtString);
					if (frieds == null) {
						Log.e("BaseAgent", "Set friendIds error on adding friends");
					} else {
						jreq.put("sysUserIdList", frieds);
						jreq.put("clientInfo", jclient);
						String requestStr = jreq.toString();
						res = new HashMap<String, String>();
						res.put("url", url);
						res.put("requestStr", requestStr);
					}
				} catch (JSONException e) {
					Log.e("BaseAgent", "Add friends:", e);
				}
			}

			return res;
		}

		/**
		 * Same shape as addUserFriendsReq but uses the delete suffix. The ids come from the
		 * "sysUserIds" entry of param.
		 */
		private HashMap<String, String> deleteUserFriendsReq(ContentValues param) {
			HashMap<String, String> res = null;
			String url = GTServerConfig.getBasicUrl() + super.mSession.mUserId +
					SUFFIX_FRIENDS_REMOVE;
			JSONObject jreq = new JSONObject();
			JSONObject fiends;
			JSONObject jclient = createClientInfo();
			if (jclient == null) {
				Log.e("BaseAgent", "Create clientinfo error on deleting friends");
			} else {
				try {
					fiends = setJsonArrayRequestField(param,
							"sysUserIds", DataType.dtString);
					if (fiends == null) {
						Log.e("BaseAgent", "Set friendIds error on deleting friends");
					} else {
						jreq.put("sysUserIdList", fiends);
						jreq.put("clientInfo", jclient);
						String requestStr = jreq.toString();
						res = new HashMap<String, String>();
						res.put("url", url);
						res.put("requestStr", requestStr);
					}
				} catch (JSONException e) {
					Log.e("BaseAgent", "Delete friends:", e);
				}
			}
			return res;
		}

		/**
		 * A null param logs and returns null. Otherwise the "msisdns" value is passed through
		 * unchanged as PHONE_NUM.
		 */
		private HashMap<String, String> matchUserFriendsReq(ContentValues param) {
			HashMap<String, String> res = new HashMap<String, String>();

			if (param == null) {
				Log.e("BaseAgent", "Params including emails/mobiles is required on matching Friends");
				res = null;
			} else {
				String requestStr = null;
				String url = GTServerConfig.getBasicUrl() + "CW0133";
				requestStr = buildRequestStr("PHONE_NUM", param.getAsString("msisdns"));
				res.put("url", url);
				res.put("requestStr", requestStr);
			}

			return res;
		}

		/**
		 * Searches by one free-text value. A missing "searchcontent" is sent as the text "null"
		 * instead of being rejected.
		 */
		private HashMap<String, String> matchUserFriendsSearchReq(ContentValues param) {
			HashMap<String, String> res = new HashMap<String, String>();

			if (param == null) {
				Log.e("BaseAgent", "Params including emails/mobiles is required on matching Friends");
				res = null;
			} else {
				String requestStr = null;
				String url = GTServerConfig.getBasicUrl() + "CW0115";
				requestStr = buildRequestStr("PHONENUM_OR_COCODE", param.getAsString("searchcontent"));
				res.put("url", url);
				res.put("requestStr", requestStr);
			}

			return res;
		}

		/**
		 	{
				"clientInfo": { ... },
				"approveList": {
					"sysUserIds": []
				}, "blockList": {
					"sysUserIds": []
				}, "ignoreList": {
					"sysUserIds": []
				}
			}

			@param param
			"approveList", "blockList", "ignoreList"
		 	@return res
		 */
		private HashMap<String, String> approveUserFriendsReq(ContentValues param) {
			// res is created only after clientInfo succeeds and before the try. A JSONException
			// thrown in the try therefore returns an empty map with no "url" key, not null.
			HashMap<String, String> res = null;

			if (param == null) {
				Log.e("BaseAgent", "Params including approvelist/rejectlist is required " +
						"on approving Friends");
			} else {
				String url = GTServerConfig.getBasicUrl() + super.mSession.mUserId +
						SUFFIX_FRIENDS_APPROVE;
				JSONObject jreq = new JSONObject();
				JSONObject jclient = createClientInfo();
				if (jclient == null) {
					Log.e("BaseAgent", "Create clientInfo error on approving friends");
				} else {
					res = new HashMap<String, String>();
					JSONArray sysUid;
					JSONObject jsObj;

					try {
						// Each list string goes through convertToJsonArray and is wrapped as
						// {"sysUserIds": [...]}, which matches the shape shown in the Javadoc
						// above. The same two variables are reused for all three lists, so each
						// put must happen before the next conversion.
						sysUid = convertToJsonArray(param.getAsString("approveList"),
								DataType.dtString);
						jsObj = new JSONObject();
						jsObj.put("sysUserIds", sysUid);
						jreq.put("approveList", jsObj);

						sysUid = convertToJsonArray(param.getAsString("blockList"),
								DataType.dtString);
						jsObj = new JSONObject();
						jsObj.put("sysUserIds", sysUid);
						jreq.put("blockList", jsObj);

						sysUid = convertToJsonArray(param.getAsString("ignoreList"),
								DataType.dtString);
						jsObj = new JSONObject();
						jsObj.put("sysUserIds", sysUid);
						jreq.put("ignoreList", jsObj);

						jreq.put("clientInfo", jclient);

						String requestStr = jreq.toString();
						res.put("url", url);
						res.put("requestStr", requestStr);
					} catch (JSONException e) {
						Log.e("BaseAgent", "Approve friends:", e);
					}
				}
			}

			return res;
		}

		/**
		 * Follows the add, delete and block pattern: clientInfo first, then the id array from
		 * "sysUserIds". A failure at either step leaves res null.
		 */
		private HashMap<String, String> getUserFriendsUpdatedReq(ContentValues param) {
			HashMap<String, String> res = null;
			String url = null;
			JSONObject jreq;
			JSONObject jclient;
			JSONObject friends;

			url = GTServerConfig.getBasicUrl() + super.mSession.mUserId +
					SUFFIX_FRIENDS_GET_UPDATED;
			jreq = new JSONObject();
			jclient = createClientInfo();
			if (jclient == null) {
				Log.e("BaseAgent", "Create client info error on getting friends updated");
			} else {
				try {
					friends = setJsonArrayRequestField(param,
							"sysUserIds", DataType.dtString);
					if (friends == null) {
						Log.e("BaseAgent", "Set friendIds error on getting friends");
					} else {
						jreq.put("sysUserIdList", friends);
						jreq.put("clientInfo", jclient);

						String requestStr = jreq.toString();
						res = new HashMap<String, String>();
						res.put("url", url);
						res.put("requestStr", requestStr);
					}
				} catch (JSONException e) {
					Log.e("BaseAgent", "Getting friends updated:", e);
				}
			}

			return res;
		}

		/**
		 * A null param yields null. Otherwise "userId", "pageNo" and "pageSize" are sent as
		 * strings, so a page number of 2 goes out as "2" and not as a JSON number.
		 */
		private HashMap<String, String> getRecommendFriendsReq(ContentValues param) {
			HashMap<String, String> res = new HashMap<String, String>();
			String url = null;
			String requestStr = null;

			if (param == null) {
				Log.e("BaseAgent", "Params is null");
				res = null;
			} else {
				url = GTServerConfig.getBasicUrl() + "CW0121";
				requestStr = buildRequestStr("USER_ID", param.getAsString("userId"),
						"pageNo", param.getAsString("pageNo"),
						"pageSize", param.getAsString("pageSize"));
				res.put("url", url);
				res.put("requestStr", requestStr);
			}

			return res;
		}

		/**
		 * The whole body comes from createClientAndPageInfo(param). Here res is allocated first
		 * and reset to null when that helper returns null.
		 */
		private HashMap<String, String> getUserFriendsDeletedReq(ContentValues param) {
			HashMap<String, String> res = new HashMap<String, String>();
			String url = null;
			JSONObject jreq;

			url = GTServerConfig.getBasicUrl() + super.mSession.mUserId +
					SUFFIX_FRIENDS_GET_DELETED;
			jreq = createClientAndPageInfo(param);
			if (jreq == null) {
				Log.e("BaseAgent", "Create client and page info error on get friends deleted");
				res = null;
			} else {
				String requestStr = null;
				requestStr = jreq.toString();
				res.put("url", url);
				res.put("requestStr", requestStr);
			}

			return res;
		}

		/**
		 * The same as getUserFriendsDeletedReq except for the invitation suffix and the log text.
		 */
		private HashMap<String, String> getFriendsInvitationReq(ContentValues param) {
			HashMap<String, String> res = new HashMap<String, String>();
			String url = null;
			JSONObject jreq;

			url = GTServerConfig.getBasicUrl() + super.mSession.mUserId +
					SUFFIX_FRIENDS_INVITE;
			jreq = createClientAndPageInfo(param);
			if (jreq == null) {
				Log.e("BaseAgent", "Create client and page info error on getting friends invitation");
				res = null;
			} else {
				String requestStr = null;
				requestStr = jreq.toString();
				res.put("url", url);
				res.put("requestStr", requestStr);
			}

			return res;
		}

		/**
		 * param is ignored. The body is the string from createClientInfoEntity, used as is, and a
		 * null string makes the method return null.
		 */
		private HashMap<String, String> getFriendsBlockedReq(ContentValues param) {
			HashMap<String, String> res = new HashMap<String, String>();
			String url = null;
			String jreq;

			url = GTServerConfig.getBasicUrl() + super.mSession.mUserId +
					SUFFUX_FRIENDS_BLOCKED;
			jreq = createClientInfoEntity();
			if (jreq == null) {
				Log.e("BaseAgent", "Create client and page info error on get friends");
				res = null;
			} else {
				res.put("url", url);
				res.put("requestStr", jreq);
			}

			return res;
		}

		/**
		 * Public, unlike most builders, but with the same contract: it returns null when
		 * clientInfo or the "sysUserIds" array cannot be built, or when put throws.
		 */
		public HashMap<String, String> blockFriendsReq(ContentValues param) {
			HashMap<String, String> res = null;
			String requestStr = null;
			String url = GTServerConfig.getBasicUrl() + super.mSession.mUserId +
					SUFFUX_FRIENDS_BLOCK;
			JSONObject jreq = new JSONObject();
			JSONObject jsonArray;
			JSONObject jclient = createClientInfo();
			if (jclient == null) {
				Log.e("BaseAgent", "Create clientinfo error on blocking friends");
			} else {
				try {
					jsonArray = setJsonArrayRequestField(param, "sysUserIds",
							DataType.dtString);
					if (jsonArray == null) {
						Log.e("BaseAgent", "Set friendIds error on block friends");
					} else {
						jreq.put("sysUserIdList", jsonArray);
						jreq.put("clientInfo", jclient);
						requestStr = jreq.toString();

						res = new HashMap<String, String>();
						res.put("url", url);
						res.put("requestStr", requestStr);
					}
				} catch (JSONException e) {
					Log.e("BaseAgent", "block friends:", e);
				}
			}

			return res;
		}

		/**
		 * Mirrors blockFriendsReq with the unblock suffix. The id array and clientInfo keys are
		 * identical, so only the URL tells the two requests apart.
		 */
		public HashMap<String, String> unblockFriendsReq(ContentValues param) {
			HashMap<String, String> res = null;
			String requestStr = null;
			String url = GTServerConfig.getBasicUrl() + super.mSession.mUserId +
					SUFFUX_FRIENDS_UNBLOCK;
			JSONObject jreq = new JSONObject();
			JSONObject jsonArray;
			JSONObject jclient = createClientInfo();
			if (jclient == null) {
				Log.e("BaseAgent", "Create clientinfo error on unblock friends");
			} else {
				try {
					jsonArray = setJsonArrayRequestField(param, "sysUserIds",
							DataType.dtString);
					if (jsonArray == null) {
						Log.e("BaseAgent", "Set friendIds error on block friends");
					} else {
						jreq.put("sysUserIdList", jsonArray);
						jreq.put("clientInfo", jclient);
						requestStr = jreq.toString();

						res = new HashMap<String, String>();
						res.put("url", url);
						res.put("requestStr", requestStr);
					}
				} catch (JSONException e) {
					Log.e("BaseAgent", "unblock friends:", e);
				}
			}

			return res;
		}

		/**
		 * The contact upload sends msisdnList as one PHONENUMS string together with its batch
		 * size. Only the body length is logged at debug level.
		 */
		private HashMap<String, String> uploadContactListReq(ContentValues param) {
			// A null param logs and returns null. Otherwise all three values go through
			// buildRequestStr, so each one is sent as a string.
			HashMap<String, String> res = new HashMap<String, String>();

			if (param == null) {
				Log.e("BaseAgent", "Params including emails/mobiles is required on matching Friends");
				res = null;
			} else {
				String requestStr = null;
				String url = GTServerConfig.getBasicUrl() + "CW0106";
				requestStr = buildRequestStr("USER_ID", param.getAsString("userId"),
						"PHONENUMS", param.getAsString("msisdnList"),
						"BATCH_SIZE", param.getAsString("batchSize"));
				// length() counts UTF-16 chars of the JSON text, not the bytes of the encoded
				// body.
				Log.d("contactlist","entity length="+requestStr.length());
				res.put("url", url);
				res.put("requestStr", requestStr);
			}

			return res;
		}


		/**
		 * Requests one batch of matched contacts. The "isLast" value is sent under CLEAN exactly
		 * as given, with no conversion to a boolean.
		 */
		private HashMap<String, String> getMatchedList(ContentValues param) {
			HashMap<String, String> res = new HashMap<String, String>();

			if (param == null) {
				Log.e("BaseAgent", "Params including emails/mobiles is required on matching Friends");
				res = null;
			} else {
				String requestStr = null;
				String url = GTServerConfig.getBasicUrl() + "CW0107";
				requestStr = buildRequestStr("USER_ID", param.getAsString("userId"),
						"BATCH", param.getAsString("batchNo"),
						"CLEAN", param.getAsString("isLast"));
				res.put("url", url);
				res.put("requestStr", requestStr);
			}

			return res;
		}

		/**
		 * Takes alternating keys and values and puts each value through String.valueOf. For ("A",
		 * "1", "B") the loop stops at i = 2 because 3 < 3 fails, so the trailing "B" is dropped
		 * and {"A":"1"} is returned. A null value is sent as "null", and the result is never null.
		 */
		private String buildRequestStr(String... keysAndValues) {
			JSONObject jreq = new JSONObject();
			try {
				for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
					jreq.put(keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jreq.toString();
		}

		/**
		 * Ignores reqType: every friend request is parsed by parseDefault.
		 */
		@Override
		protected JSONObject parseResponseStr(String str, int reqType) {
			return parseDefault(str);
		}
	}
}
