package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 ******************************************************************
 The Table of view_message_threads which combined with the friend's table and 
 message_threads table. 
 ******************************************************************/
public interface DBViewMessageThreads extends BaseColumns,
		GlobalDatabaseURI {
	/**
	 * view_message_threads table name
	 */
	public final static String VIEW_NAME = "view_message_threads";

	/**
	 * view_message_threads table uri
	 */
	public final static Uri URI_VIEW_MESSAGE_THREADS = Uri.withAppendedPath(
			GlobalDatabaseURI.AUTHORITY_URI, VIEW_NAME);

	/**
	 * peer msisdn
	 */
	public final static String PEER = "peer";

	/**
	 * 对方SYSTEM_UID
	 */
	public final static String SYSTEM_UID = "system_user_id";

	/**
	 * nick name
	 */
	public final static String NICK_NAME = "screen_name";

	/**
	 * friend's icon path on server
	 */
	public final static String FRIEND_ICON_PATH = "friend_icon_path";

	/**
	 * unread count
	 */
	public final static String UNREAD_COUNT = "unread_count";

	/**
	 * last message id
	 */
	public final static String LAST_MESSAGE_ID = "last_message_id";

	/**
	 * last message state
	 */
	public final static String LAST_MESSAGE_STATE = "last_message_state";

	/**
	 * text content
	 */
	public final static String TEXT_CONTENT = "text_content";

	/**
	 * is_top set top the current item
	 */
	public final static String IS_TOP = "is_top";

	/**
	 * 1 表示是联系人的好友，2 表示陌生人（跟自己没有将好友），3 表示系统好友
	 */
	public final static String IS_SYSTEMFRIEND = "isSystemFriend";

	/**
	 * 是否为提问标识，0不是，1是
	 */
	public final static String QUESTION_TYPE = "isQuestionFriend";

	/**
	 * 问题状态，0未解决，1已解决
	 */
	public final static String QUESTION_STATUS = "questionStatus";

	/**
	 * 是否为在线状态
	 */
	public final static String PRESENCE = "presence";

	/**
	 * 消息类型
	 */
	public final static String MESSAGE_TYPE = "message_type";

	/**
	 * 周期
	 */
	public final static String DURATION = "duration";
	/**
	 * 图片的网络地址
	 */
	public final static String MEDIA_URL = "media_url";
	/**
	 * 本地存储的路径
	 */
	public final static String LOCAL_PATH = "local_path";
	/**
	 * 缩略图
	 */
	public final static String THUMBNAIL_PATH = "thumbnail_path";

	/**
	 * 接收消息时间
	 */
	public final static String RS_TIME = "rs_time";

}
