package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 ******************************************************************
 The Table of messages .
 ******************************************************************/
public interface DBTableMessages extends BaseColumns,
		GlobalDatabaseURI {
	/**
	 * messages table name
	 */
	public final static String TABLE_NAME = "messages";

	/**
	 * messages table uri
	 */
	public final static Uri URI_TABLE_MESSAGES = Uri.withAppendedPath(
			GlobalDatabaseURI.AUTHORITY_URI, TABLE_NAME);

	/**
	 * 对方的手机号码
	 */
	public final static String PEER = "peer";

	/**
	 * 消息的唯一表示符
	 */
	public final static String MESSAGE_OID = "message_oid";

	/**
	 * 文件名字
	 */
	public final static String NAME = "name";

	/**
	 * 消息的描述
	 */
	public final static String DESCRIPTION = "description";

	/**
	 * 缩略图的路径
	 */
	public final static String THUMBNAIL_PATH = "thumbnail_path";

	/**
	 * 图片所得到本地路径
	 */
	public final static String PHOTO_PATH = "photo_path";
	
	/**
	 * 图片的网络地址
	 */
	public final static String MEDIA_URL = "media_url";

	/**
	 * 发送时间
	 */
	public final static String CREATED_TIME = "created_time";

	/**
	 *  接收消息时间
	 */
	public final static String RS_TIME = "sr_time";

	/**
	 * 发送文件的大小
	 */
	public final static String FILE_SIZE = "file_size";

	/**
	 * 消息类型 0 文字，1 视频 2 图片 3 语音 4 通知消息 5 红包消息 6 超链接 7 地图 8 名片消息 9 Taptin管家消息
     *          10 拼图游戏请求 11 我的红包
	 */
	public final static String MESSAGE_TYPE = "message_type";

	/**
	 * 周期
	 */
	public final static String DURATION = "duration";

	/**
	 * 本地存储的路径
	 */
	public final static String LOCAL_PATH = "local_path";

	/**
	 * 接收还是发送的类型 0 为接收 1 为发送
	 */
	public final static String SEND_RECEIVE_TYPE = "sr_type";


	/**
	 * 是否已读
	 */
	public final static String IS_READ = "is_read";

	/**
	 * 消息的状态 0 为发送中 ， 1 为发送失败 2 为发送成功 3 为正在下载 4 为下载失败 5 为下载成功6 为已读 7 已播放
	 */
	public final static String STATE = "state";

	/**
	 * 是否已播放
	 */
	public final static String IS_PLAYED = "is_played";

	/**
	 * 备用的数据2
	 */
	public final static String DATA2 = "data2";
	/**
	 * 备用的数据3
	 */
	public final static String DATA3 = "data3";
	/**
	 * 备用的数据4
	 */
	public final static String DATA4 = "data4";
	/**
	 * 备用的数据1
	 */
	public final static String DATA1 = "data1";

	/**
	 * 文字消息的内容
	 */
	public final static String TEXT_CONTENT = "text_content";

}
