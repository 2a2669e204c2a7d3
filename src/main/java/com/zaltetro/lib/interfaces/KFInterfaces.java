package com.zaltetro.lib.interfaces;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.xmpp.XmppVCard;
import com.dalnovex.goutong.utils.GTServerConfig;

/**
 * Static entry points into the chat SDK. Most calls only build an Intent for KFMainService and
 * return at once, so any result comes back later through the service, not as a return value.
 */
public class KFInterfaces {
	
	/**
	 * Read by other code as the XMPP host. It is a mutable static, so a change must be made before
	 * login to affect that login.
	 */
	public static String HOST = GTServerConfig.DEFAULT_XMPP_ADDRESS;
	
	public static int Port = 5333;
	
	public static String ZalteTro_SDK_VERSION = "2.0.0";
    
	/**
	 * 清除本地账户缓存信息
	 * @param context
	 */
	public static void ClearAccountInfo(Context context) {
		// Uses startService, unlike the handler-routed calls below, so it can reach the service
		// even when no instance is running yet.
		Intent intent = new Intent("com.zaltetro.lib.action.CLEAR_ACCOUNT_INFO", null, context, KFMainService.class);
        context.startService(intent);
	}
	
	/**
	 * 退出AppKeFu
	 * @param context
	 */
	public static void Logout(Context context) {
		
		// Goes through startService so the disconnect request is delivered whether or not the
		// service is already alive.
		Intent intent = new Intent("com.zaltetro.lib.action.DISCONNECT", null,
				context, KFMainService.class);
		
		context.startService(intent);
	}
	
	/**
	 * 确认消息已收到
	 * @param workgroupName
	 * @param agentName
	 * @param msgPacketID
	 * @param context
	 */
	public static void ackMessageReceived(String workgroupName, String agentName, String msgPacketID,
			Context context) {
		
		// Routed through sendToServiceHandler rather than startService, so this relies on the
		// service already running; the extra keys must match what the service reads.
		Intent intent = new Intent("com.zaltetro.lib.action.ACK_MESSAGE_RECEIVED", null, context, KFMainService.class);
		intent.putExtra("workgroupname", workgroupName);
        intent.putExtra("agentname", agentName);
        intent.putExtra("msgpacketid", msgPacketID);
		
        KFMainService.sendToServiceHandler(intent);
	}
    
	/**
	 * 异步方式判断客服是否在线
	 * @param kefuName  客服名称
	 * @param context
	 */
	public static void checkKeFuIsOnlineAsync(String kefuName,
			Context context) {
        // Fire-and-forget: the online status is reported asynchronously by the service, never
        // returned here.
        Intent intent = new Intent("com.zaltetro.lib.action.kefu.CHECK_ONLINE", null, context, KFMainService.class);
        intent.putExtra("kefuname", kefuName);
        KFMainService.sendToServiceHandler(intent);
	}

    
    /**
     * close chat session 
     * @param workgroupname workgroup name
     * @param nickname      user nickname
     * @param thread        thread ID
     * @param context
     */
    public static void closeChatSession(String workgroupname, String nickname, String thread, Context context){
        
    	Intent intent = new Intent("com.zaltetro.lib.action.KEFU_CLOSE_CHAT_SESSION", null, context, KFMainService.class);
        intent.putExtra("workgroupname", workgroupname);
        intent.putExtra("nickname", nickname);
        intent.putExtra("thread", thread);
        KFMainService.sendToServiceHandler(intent);
    }
	
	 /**
     * 清除指定kefuname下的消息记录
     * @param kefuname
     * @param context
     */
    public static void clearMessageRecords(String kefuname, Context context){
    	
    	// Unlike the other calls, this runs synchronously against the local message store on the
    	// calling thread.
    	KFMessageHelper.getMessageHelper(context).deleteMessages(kefuname);
    }
    
    /**
	 * 开启AppKeFuSDK调试模式
	 * @param context
	 * @param enable
	 */
	public static void enableDebugMode(Context context, Boolean enable) {
		
		KFSettingsManager.getSettingsManager(context).setDebugMode(enable);
	}
	
	/**
	 * 获取本机的User Tags
	 * @param context
	 * @return
	 */
	public static KFUserTagsEntity getTags(Context context) {
		
		// Reads the locally held tags; it does not query the server.
		return XmppVCard.getInstance(context).getUserTags();
	}
	
	
	/**
	 * join chat session
	 * 
	 * @param workgroupname workgroup name
	 * @param nickname      user nickname
	 * @param context
	 */
    public static void joinChatSession(String workgroupname, String nickname, Context context){
    	
    	Intent intent = new Intent("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION", null, context, KFMainService.class);
        intent.putExtra("workgroupname", workgroupname);
        intent.putExtra("nickname", nickname);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * leave chat session
     * @param workgroupname workgroup name
     * @param nickname      user nickname
     * @param thread        thread ID
     * @param context 
     */
    public static void leaveChatSession(String workgroupname, String nickname, String thread, Context context){
    	
    	Intent intent = new Intent("com.zaltetro.lib.action.KEFU_LEAVE_CHAT_SESSION", null, context, KFMainService.class);
        intent.putExtra("workgroupname", workgroupname);
        intent.putExtra("nickname", nickname);
        intent.putExtra("thread", thread);
        KFMainService.sendToServiceHandler(intent);
    }


	
	/**
	 * 使用UniqueID登录
	 * 
	 * @param uniqueID 
	 * @param context
	 */
	public static void loginWithUserID(String uniqueID, final Context context) {
		
		// 开启调试模式
        enableDebugMode(context, true);
		// Both login paths call enableDebugMode(context, true) first, so every login leaves debug
		// mode switched on.
		Intent intent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_USERID", null,
				context, KFMainService.class);
		// The unique ID travels under the "username" key, the same key the password login uses.
		intent.putExtra("username", uniqueID);
		context.startService(intent);
	}
	
	/**
	 * 使用用户名、密码登录
	 * @param username
	 * @param password
	 * @param context
	 */
	public static void loginWithUsernameAndPassword(String username, String password, Context context) {
		
		Intent intent = new Intent("com.zaltetro.lib.action.LOGIN_WITH_USERNAME_AND_PASSWORD", null,
				context, KFMainService.class);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		context.startService(intent);
	}

    /**
     * query FAQ
     * @param workgroupname workgroup name
     * @param context
     */
    public static void queryFAQ(String workgroupname, Context context){
    	
        Intent intent = new Intent("com.zaltetro.lib.action.kefu.QUERY_FAQ", null, context, KFMainService.class);
        intent.putExtra("workgroupname", workgroupname);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 根据FAQ中sectionid查询FAQ列表
     * @param sectionid    分区id
     * @param context
     */
    public static void queryFAQItems(String sectionid, Context context){
    	
        Intent intent = new Intent("com.zaltetro.lib.action.kefu.QUERY_FAQ_ITEMS", null, context, KFMainService.class);
        intent.putExtra("sectionid", sectionid);
        KFMainService.sendToServiceHandler(intent);
    }

	
	/**
	 * 向服务器注册用户
	 * 
	 * @param username 用户名
	 * @param password 密码
	 * @param context
	 */
	public static void registerWithUsernameAndPassword(String username,
			String password, Context context) {
		// The password is placed into the Intent extras as plain text.
		Intent intent = new Intent("com.zaltetro.lib.action.kefu.REGISTER_WITH_USERNAME_AND_PASSWORD",
				null, context, KFMainService.class);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		context.startService(intent);
	}
	
	/**
	 * 请求服务号菜单
	 * @param workgroupname
	 * @param context
	 */
	public static void requestMenu(String workgroupname,
			Context context) {
		
		Intent intent = new Intent("com.zaltetro.lib.action.KEFU_QUERY_MENU", null, context, KFMainService.class);
        intent.putExtra("workgroupname", workgroupname);
        KFMainService.sendToServiceHandler(intent);
	}
	
	/**
	 * 设置当前登录用户的标签 - 城市
	 * @param tagCity
	 */
	public static void setTagCity(String tagCity) {
		
		// The tag setters are static and take no Context; they only change values held by
		// XmppVCard and upload nothing. Use setVCardField to send a field to the server.
		XmppVCard.setTagCity(tagCity);
	}
	
	/**
	 * 设置当前登录用户的标签 - 国家
	 * @param tagCountry
	 */
	public static void setTagCountry(String tagCountry) {
		
		XmppVCard.setTagCountry(tagCountry);
	}
	
	/**
	 * 设置当前登录用户标签 - 语言选项
	 * @param tagLanguage
	 */
	public static void setTagLanguage(String tagLanguage) {
		
		XmppVCard.setTagLanguage(tagLanguage);
	}
	
	/**
	 * 设置当前用户的标签 - 链接原文地址
	 * @param tagLinkfullID
	 */
	public static void setTagLinkfullID(String tagLinkfullID) {
		
		XmppVCard.setTagLinkFullID(tagLinkfullID);
	}
	
	/**
	 * 设置当前用户的标签 - 用户昵称
	 * @param tagNickname
	 */
	public static void setTagNickname(String tagNickname) {
		
		XmppVCard.setTagNickname(tagNickname);
	}
	
	/**
	 * 设置当前登录用户标签 - 用户附加信息
	 * @param tagOther
	 */
	public static void setTagOther(String tagOther) {
		
		XmppVCard.setTagOther(tagOther);
	}
	
	/**
	 * 设置当前用户标签 - 省份
	 * @param tagProvince
	 */
	public static void setTagProvince(String tagProvince) {
		
		XmppVCard.setTagProvince(tagProvince);
	}
	
	/**
	 * 设置当前登录用户的标签 - 用户性别
	 * @param tagSex
	 */
	public static void setTagSex(String tagSex) {
		
		XmppVCard.setTagSex(tagSex);
	}
	
	/**
	 * 向XMPP服务器上传VCard信息
	 * @param key
	 * @param value
	 * @param context
	 */
	public static void setVCardField(String key, String value, Context context) {
		
        Intent intent = new Intent("com.zaltetro.lib.action.kefu.SET_VCARD_FIELD", null, context, KFMainService.class);
        intent.putExtra("key", key);
        intent.putExtra("value", value);
        KFMainService.sendToServiceHandler(intent);
	}
	
	/**
	 * 启动客服聊天界面
	 * @param context         Activity上下文
	 * @param workgroup    客服名称
	 * @param title           标题文案    
	 * @param product         产品描述
	 * @param showMenu        是否显示菜单
	 * @param userHeadPath    用户头像本地路径
	 */
	public static void startChat(Context context, String workgroup,
			String title, String product, Boolean showMenu, String userHeadPath) {

		// Starts KFChatActivity directly. The extra keys here are the ones that activity reads;
		// showMenu is stored as a boxed Boolean under "menu".
		Intent intent = new Intent(context, KFChatActivity.class);
		intent.putExtra("workgroup", workgroup);
		intent.putExtra("title", title);
		intent.putExtra("product", product);
		intent.putExtra("menu", showMenu);
		intent.putExtra("headpath", userHeadPath);
		
		context.startActivity(intent);
	}
	
	/**
	 * 使用OpenUDID登录
	 * 
	 * @param context
	 */
	public static void visitorLogin(final Context context) {
		
		// 开启调试模式
        enableDebugMode(context, true);
        
		// Needs no credentials; the "OPENUDID" action name is the only indication of which
		// identity the service uses.
		Intent intent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID",
				null, context, KFMainService.class);
		context.startService(intent);
	}
}
