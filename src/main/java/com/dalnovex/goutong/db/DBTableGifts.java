/*
 * Column names and the content URI for the gifts table, with the authority from GlobalDatabaseURI.
 * The columns hold the current user's id, phone and nickname, and the activity id. They also hold
 * the prize's id, name, description, certificate number, date range, cost and image, plus a
 * virtual flag, a verification URL, win time and description, expiry, status and read flag.
 */
package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ID is the column "id", separate from the "_id" column that BaseColumns supplies as _ID, so the
 * two names must not be mixed up in selections.
 */
public  interface DBTableGifts extends BaseColumns, GlobalDatabaseURI {

    /** 表格名称 */
    public static final String TABLE_NAME = "gifts";

    /** 唯一标识 */
    public static final String ID = "id";

    /** 当前用户信息  */
    public static final String USER_ID = "user_id";
    public static final String PHONE_NUM = "phone_num";
    public static final String NICK_NAME = "nick_name";

    /** 活动ID */
    public static final String ACTIVITY_ID = "activity_id";

    /** 奖品信息 */
    public static final String PRIZE_ID = "prize_id";
    public static final String PRIZE_NAME = "prize_name";
    public static final String PRIZE_DESCRIPTION = "prize_description";
    public static final String PRIZE_CERTIFICATENUM = "prize_certificatenum";
    public static final String PRIZE_START_DATE = "prize_start_date";
    public static final String PRIZE_END_DATE = "prize_end_date";
    public static final String PRIZE_COST = "prize_cost"; 
    public static final String IMG_URL = "img_url"; 

    /** 是否实物  */
    public static final String IS_VIRTUAL = "is_virtual";

    /** 奖品兑换时验证的URL  */
    public static final String CERTIFICATENUM_URL = "certificatenum_url";
    
    /** 要约中奖时间 */
    public static final String WINPRIZE_TIME = "winprize_time";
    
    /** 要约中奖描述 */
    public static final String WINPRIZE_DESCRIPTION = "winprize_description";

    /** 过期效期时间 和 效期状态 */
    public static final String EXPIRY_DATE = "expiry_date"; 
    public static final String EXPIRY_RESULT = "expiry_result"; 
    
    /** 状态  */
    public static final String STATUS = "status";

    /** 已读标志  */
    public static final String READ_FLAG = "read_flag";

    // 相关URI信息
    /** 完整URI路径，表格名称 */
    public static final Uri URI_TABLE_GIFTS =
            Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

}
