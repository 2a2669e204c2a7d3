package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 ******************************************************************
 The Table of profiles .
 ******************************************************************/
public interface DBTableProfile extends BaseColumns {
	/**
	 * profiles table name
	 */
	public final static String TABLE_NAME = "profiles";
	/**
	 * profiles table uri
	 */
	public final static Uri URI_PROFILE = Uri.withAppendedPath(
			DbBasicInfo.Accounts.AUTHORITY_URI, TABLE_NAME);
	/**
	 * if it's active ,prepare for multiple accounts.
	 */
	public final static String COLUMNS_IS_ACTIVE = "is_active";
	/**
	 * country whose code like '86' for China.
	 */
	public final static String COLUMNS_COUNTRY = "country";
	/**
	 * msisdn 
	 */
	public final static String COLUMNS_MSISDN = "msisdn";
	/**
	 * nick name 
	 */
	public final static String COLUMNS_NICK_NAME = "nick_name";
	/**
	 * gender "1"-male,"0" -female
	 */
	public final static String COLUMNS_GENDER = "gender";
	/**
	 * user status 
	 */
	public final static String COLUMNS_USER_STATUS = "user_status";
	/**
	 * photo path in local.
	 */
	public final static String COLUMNS_LOCAL_PHOTO_PATH = "local_photo_path";
	
	/**
	 * photo path in server.
	 */
	public final static String COLUMNS_SERVER_PHOTO_PATH = "server_photo_path";
	/**
	 * user type , normal user or ecGoutong business user.
	 */
	public final static String COLUMNS_USER_TYPE = "user_type";
	/**
	 * User id
	 */
	public final static String COLUMNS_USER_ID = "user_id";
	/**
	 * User token
	 */
	public final static String COLUMNS_TOKEN = "token";
	
	/**
	 * user points
	 */
	public final static String POINTS = "points";
	/**
	 * user has attention to all 
	 */
	public final static String USER_LIKE = "user_like";
	/**
	 * communication id
	 */
	public final static String COMMUNICATION_ID = "communication_id";
	/**
	 * 是否有开通服务号
	 */
	public final static String HAS_SERVICE = "has_service";
	/**
	 * 是否与电信通讯录是联系人
	 */
	public final static String HAS_CONTACTS = "has_contacts";
	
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
