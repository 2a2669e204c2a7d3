package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 ******************************************************************
 The Table of verifymsg .
 ******************************************************************/
public interface DBTableVerify extends BaseColumns,
		GlobalDatabaseURI {
	/**
	 * 表名
	 */
	public final static String TABLE_NAME = "verifymsg";

	/**
	 * verifymsg table uri
	 */
	public final static Uri URI_TABLE_VERIFY = Uri.withAppendedPath(
			GlobalDatabaseURI.AUTHORITY_URI, TABLE_NAME);

	/**
	 * 请求好友对方的号码
	 */
	public final static String PEER = "peer";
	
	/**
	 * 验证请求信息
	 */
	public final static String VERIFYMSG = "verify_msg";
	
	/**
	 * 请求时间
	 */
	public final static String MSGTIME = "msg_time";
}
