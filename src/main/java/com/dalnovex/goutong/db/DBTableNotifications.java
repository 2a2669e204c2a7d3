package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 ******************************************************************
 The Table of notifications .
 ******************************************************************/
public interface DBTableNotifications extends BaseColumns,
		GlobalDatabaseURI {
	/**
	 * notifications table name
	 */
	public final static String TABLE_NAME = "notifications";

	/**
	 * notifications table uri
	 */
	public final static Uri URI_TABLE_NOTIFICATIONS = Uri.withAppendedPath(
			GlobalDatabaseURI.AUTHORITY_URI, TABLE_NAME);

	/**
	 * 0 为我的红包，1 为加我
	 */
	public final static String TYPE = "type";

	/**
	 * 接收时间
	 */
	public final static String RECEIVE_TIME = "receive_time";

	/**
	 * 消息的唯一标识 PUSH_MESSAGE_ID（我的红包）
	 */
	public final static String RELATIVE_ID = "relative_id";

	/**
	 * 0: 消息发送方 1：消息接收方 2：系统未推送（不提示） 3: 系统未推送（5分钟后只提示不入库）
	 */
	public final static String RELATIVE_KEY = "relative_key";

	/**
	 * 是否已读 0 为未读，1为已读
	 */
	public final static String IS_READ = "is_read";

	/**
	 *  0 为我的红包消息，1 为加我消息 
	 */
	public final static String CONTENT = "content";

	/**
	 * 备用的数据1
	 */
	public final static String DATA1 = "data1";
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

}
