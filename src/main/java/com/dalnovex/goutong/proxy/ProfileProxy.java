/*
 * Turns profile operations into ProfileAgent requests. Each public method packs its arguments into
 * ContentValues, passes them to the agent with an AgentCallback, and maps the reply to the
 * caller's callback. errCode 200 means success, and any other code is passed to onFailed
 * unchanged. Local failures such as a missing agent, a missing file or empty data report 702
 * without sending anything. The agent is fetched once in the constructor, so a proxy built while
 * ServerAgent was absent reports 702 from every call that needs the agent.
 */
package com.dalnovex.goutong.proxy;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.dalnovex.goutong.cache.AccountListCache;
import com.dalnovex.goutong.model.ProfileModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.serveragent.BaseAgent;
import com.dalnovex.goutong.serveragent.ProfileAgent;
import com.dalnovex.goutong.serveragent.ServerAgent;

import java.io.File;

import org.json.JSONObject;

/**
 * 档案代理类。
 */
public class ProfileProxy extends BaseProxy {

	/**
	 * 档案结果回调接口。
	 */
	public interface ProfileCallback {

		/**
		 * 成功回调方法。
		 *  @param profile 返回结果
		 */
		void onSuccess(ProfileModel profile);
		
		 /**
		 * 失败回调方法（通用回调）。
		 * @param errCode 错误代码
		 */
		void onFailed(int errCode);
	}
	
	/**
	 * 处理结果回调接口。
	 */
	public interface ProfileProxyCallback {

		/**
		 * 成功回调方法。
		 */
		void onSuccess();
		
		/**
		 * 成功回调方法。
		 *  @param data 返回结果
		 */
		void onSuccess(Object data);
		
		 /**
		 * 失败回调方法（通用回调）。
		 * @param errCode 错误代码
		 */
		void onFailed(int errCode);
	}
	
	private static final String TAG = "ProfileProxy";

	/**
	 * Taken from ServerAgent at construction and never refreshed; null if ServerAgent.getInstance
	 * returned null.
	 */
	private ProfileAgent mProfileAgent;
	private ServerAgent mServerAgent;
	/**
	 * Stored as passed in; getProfileByCW0137 converts it to the application context before using
	 * AccountListCache.
	 */
	private Context mContext;

	/**
	 * 构造函数。
	 * 
	 * @param context
	 *            应用上下文。
	 */
	public ProfileProxy(Context context) {
		super(context);

		mContext = context;
		mServerAgent = ServerAgent.getInstance();
		if (null != mServerAgent) {
			mProfileAgent = mServerAgent.getProfileAgent();
		}
	}
	
	/**
	 * 修改昵称。
	 * @param userId 用户id。
	 * @param nickName 昵称。
	 * @param cb 回调接口。
	 */
	public void changeNickName(String userId, String nickName, final ProfileProxyCallback cb) {
		ContentValues param = new ContentValues();
		param.put("userId", userId);
		param.put("nickName", nickName);
		
		// Checked after building the params; a null agent reports 702 and no request is made.
		if (isAgentNull(mProfileAgent, cb)) {
			return;
		}
		mProfileAgent.changeNickName(param, new BaseAgent.AgentCallback() {
			public void onObjectReceived(int errCode, JSONObject obj) {
				if (200 == errCode) {
					if (null != cb) {
						cb.onSuccess();
					}
				} else {
					if (null != cb) {
						cb.onFailed(errCode);
					}
				}
			}
		});
	}


	/**
	 * 修改密码。
	 * @param oldPwd 旧密码。
	 * @param newPwd 新密码。
	 * @param cb 回调接口。
	 */
	public void changePassword(String oldPwd, String newPwd, final ProfileProxyCallback cb) {
		ContentValues param = new ContentValues();
		param.put("oldPassword", oldPwd);
		param.put("newPassword", newPwd);
		
		if (isAgentNull(mProfileAgent, cb)) {
			return;
		}
		mProfileAgent.changePasswd(param, new BaseAgent.AgentCallback() {
			public void onObjectReceived(int errCode, JSONObject obj) {
				if (200 == errCode) {
					// 修改密码成功。
					if (null != cb) {
						cb.onSuccess();
					}
				} else {
					// 修改密码失败。
					if (null != cb) {
						cb.onFailed(errCode);
					}
				}
			}
		});
	}
	
	/**
	 * 删除档案。
	 * @param cb 回调接口。
	 */
	public void deleteProfile(final ProfileProxyCallback cb) {
		if (isAgentNull(mProfileAgent, cb)) {
			return;
		}
		mProfileAgent.deleteUser(new BaseAgent.AgentCallback() {
			public void onObjectReceived(int errCode, JSONObject obj) {
				if (200 == errCode) {
					// 删除档案成功。
					if (null != cb) {
						cb.onSuccess();
					}
				} else {
					// 删除档案失败。
					if (null != cb) {
						cb.onFailed(errCode);
					}
				}
			}
		});
	}
	
	@Override
	protected void initialize() {
		
	}
	
	/**
	 * 获取用户头像。
	 * @param listener 下载进度监听器。
	 * @param user 用户档案。
	 * @param type 图像类型。
	 */
	public void getPhoto(DownloadProgressListener listener, ProfileModel user, int type) {
		// Delegates with the user's msisdn and system user id, so user must be non-null.
		getUserPhotoByMobile(user.getMsisdn(), user.getSysUserId(), type, listener);
	}
	
	/**
	 * 获取档案。
	 * @param cb 回调接口。
	 */
	public void getProfileByCW0137(final ProfileCallback cb) {
		// Same 702 result as isAgentNull, written out here because this method takes a
		// ProfileCallback rather than a ProfileProxyCallback.
		if (null == mProfileAgent) {
			Log.d(TAG, "ProfileAgent is null");
			if (null != cb) {
				cb.onFailed(702);
			}
			return;
		}
		
		mProfileAgent.getProfileByCW0137(new BaseAgent.AgentCallback() {
			public void onObjectReceived(int errCode, JSONObject obj) {
				if (200 == errCode && (null != obj)) {
					JSONObject head = obj.optJSONObject("head");
					String rtnCode = head.optString("rtnCode");
					// A head return code of 010006 is reported as onFailed(2020), even though the
					// transport returned 200.
					if (rtnCode.equalsIgnoreCase("010006")) {
						if (null != cb) {
							cb.onFailed(2020);
						}
						return;
					}
					if (null != cb) {
						JSONObject body = obj.optJSONObject("body");
						// A null result from parseProfileCW0137 is still passed to onSuccess.
						ProfileModel profileModel = parseProfileCW0137(body);
						if(null != profileModel) {//update token
							 ProfileModel activeProfile = AccountListCache.getInstance(mContext.getApplicationContext()).getActiveProfile();
							if(null != activeProfile) {
	    		            	// 某些字段没有从服务器得到，需要填充
		            			Log.d("xb619" , "onObjectReceived getProfileInfoCW0137 activeProfile, userlike="
		            			+activeProfile.getUserLike()+",havecontact="+activeProfile.getHasContacts()
		            			+",localpath="+activeProfile.getLocalPhotoPath()+",remotepath="+activeProfile.getServerPhotoPath());
		    		            // The token placed on the returned model comes from the active
		    		            // profile in AccountListCache, not from this reply.
		    		            profileModel.setToken(activeProfile.getToken());
		    		            
	    		            }
	    		            Log.d("xb619" , "onObjectReceived getProfileInfoCW0137 profile, userlike="
	        		            			+profileModel.getUserLike()+",havecontact="+profileModel.getHasContacts()
	        		            			+",localpath="+profileModel.getLocalPhotoPath()+",remotepath="+profileModel.getServerPhotoPath());
	    		            
						}
						cb.onSuccess(profileModel);
					}
				} else {
					if (null != cb) {
						cb.onFailed(errCode);
					}
				}
			}
		});
	}

	/**
	 * 修改电话号码。
	 * @param phoneNumber 电话号码。
	 * @param cb 回调接口。
	 */
	public void updatePhoneNumber(String phoneNumber, final ProfileProxyCallback cb) {
		if (isAgentNull(mProfileAgent, cb)) {
			return;
		}
		
		ContentValues param = new ContentValues();
		param.put("phoneNum", phoneNumber);
		mProfileAgent.updateMsisdn(param, new BaseAgent.AgentCallback() {
			
			@Override
			public void onObjectReceived(int errCode, JSONObject obj) {
				if (200 == errCode) {
					if (null != cb) {
						cb.onSuccess();
					}
				} else {
					if (null != cb) {
						cb.onFailed(errCode);
					}
				}
			}
		});
	}
	
	/**
	 * 修改用户头像。
	 * @param filePath 头像路径。
	 * @param cb 回调接口。
	 */
	public void updatePhoto(String filePath, final ProfileProxyCallback cb) {
		// The file is checked before the agent, so a missing file reports 702 even when the agent
		// is also null.
		File file = new File(filePath);
		if (!file.exists()) {
			if (null != cb) {
				cb.onFailed(702);
			}
			return;
		}
		
		String fileName = file.getName();
		ContentValues param = new ContentValues();
		// The request carries both the bare file name and the full local path.
		param.put("fileName", fileName);
		param.put("fileLocalPath", filePath);
		
		if (isAgentNull(mProfileAgent, cb)) {
			return;
		}
		mProfileAgent.updatePhoto(param, new BaseAgent.AgentCallback() {
			
			@Override
			public void onObjectReceived(int errCode, JSONObject obj) {
				if (200 == errCode) {
					if (null != cb) {
						cb.onSuccess();
					}
				} else {
					if (null != cb) {
						cb.onFailed(errCode);
					}
				}
			}
		});
	}
	
	/**
	 * 修改用户头像。
	 * @param userId            用户id。
	 * @param base64Data        base64格式图片。
	 * @param cb 回调接口。
	 */
	public void updatePhotoByBase64(String userId, String base64Data, final ProfileProxyCallback cb) {
		// Null or empty data fails with 702 before any request is built.
		if (null == base64Data || base64Data.isEmpty()) {
			if (null != cb) {
				cb.onFailed(702);
			}
			return;
		}

		ContentValues param = new ContentValues();
		param.put("userId", userId);
		param.put("base64Data", base64Data);

		if (isAgentNull(mProfileAgent, cb)) {
			return;
		}
		mProfileAgent.updatePhotoByBase64(param, new BaseAgent.AgentCallback() {

			@Override
			public void onObjectReceived(int errCode, JSONObject obj) {
				if (200 == errCode) {
					if (null != cb) {
						// On success both callbacks fire in order: first the no-argument one, then
						// the one with the raw reply JSON.
						cb.onSuccess();
                        cb.onSuccess(obj);
					}
				} else {
					if (null != cb) {
						cb.onFailed(errCode);
					}
				}
			}
		});
	}
	
	/**
	 * 修改档案。
	 * @param userId 用户Id。
	 * @param gender 性别。
	 * @param cityCode 城市编码。
	 * @param nickName 昵称。
	 * @param email 邮箱。
	 * @param cb 回调接口。
	 */
	public void updateProfile(String userId, AgentElements.Gender gender, String cityCode, String nickName, String email, final ProfileProxyCallback cb) {
		if (null == mProfileAgent) {
			Log.d(TAG, "ProfileAgent is null");
			if (null != cb) {
				cb.onFailed(702);
			}
			return;
		}
		
		ContentValues param = new ContentValues();
		param.put("userId", userId);
		param.put("nickName", nickName);
		param.put("cityCode", cityCode);
		param.put("email", email);
		// Gender is sent as its enum ordinal, so reordering AgentElements.Gender changes the value
		// sent.
		param.put("sex", Integer.valueOf(gender.ordinal()));
		mProfileAgent.updateProfile(param, new BaseAgent.AgentCallback() {
			public void onObjectReceived(int errCode, JSONObject obj) {
				if (200 == errCode) {
					// 修改档案成功。
					if (null != cb) {
						cb.onSuccess();
					}
				} else {
					// 修改档案失败。
					if (null != cb) {
						cb.onFailed(errCode);
					}
				}
			}
		});
	}
	
	/**
	 * 验证email重发。
	 * @param cb 回调接口。
	 */
	public void verifyEmailResend(final ProfileProxyCallback cb) {
		if (isAgentNull(mProfileAgent, cb)) {
			return;
		}
		mProfileAgent.verifyEmailResend(new BaseAgent.AgentCallback() {
			
			@Override
			public void onObjectReceived(int errCode, JSONObject obj) {
				if (200 == errCode) {
					if (null != cb) {
						cb.onSuccess();
					}
				} else {
					if (null != cb) {
						cb.onFailed(errCode);
					}
				}
			}
		});
	}
	
	
	/**
	 * 验证手机号。
	 * @param verifyCode 验证码。
	 * @param cb 回调接口。
	 */
	public void verifyMsisdn(String verifyCode, final ProfileProxyCallback cb) {
		if (isAgentNull(mProfileAgent, cb)) {
			return;
		}
		
		ContentValues param = new ContentValues();
		// The verification code is sent under the key "code".
		param.put("code", verifyCode);
		
		mProfileAgent.verifyMsisdn(param, new BaseAgent.AgentCallback() {
			
			@Override
			public void onObjectReceived(int errCode, JSONObject obj) {
				if (200 == errCode) {
					if (null != cb) {
						cb.onSuccess();
					}
				} else {
					if (null != cb) {
						cb.onFailed(errCode);
					}
				}
			}
		});
	}
	
	/**
	 * 验证短信重发。
	 * @param cb 回调接口。
	 */
	public void verifySMSResend(final ProfileProxyCallback cb) {
		if (isAgentNull(mProfileAgent, cb)) {
			return;
		}
		mProfileAgent.verifySMSResend(new BaseAgent.AgentCallback() {
			
			@Override
			public void onObjectReceived(int errCode, JSONObject obj) {
				if (200 == errCode) {
					if (null != cb) {
						cb.onSuccess();
					}
				} else {
					if (null != cb) {
						cb.onFailed(errCode);
					}
				}
			}
		});
	}
	
	/**
	 * 检查代理是否为空，为空时回调失败。
	 * @return 为空:真; 不为空:假。
	 */
	private boolean isAgentNull(ProfileAgent agent, ProfileProxyCallback cb) {
		// Reports 702 to cb when the agent is missing, so callers only need to return when this is
		// true.
		if (null == agent) {
			Log.d(TAG, "ProfileAgent is null");
			if (null != cb) {
				cb.onFailed(702);
			}
			return true;
		}
		return false;
	}
}
