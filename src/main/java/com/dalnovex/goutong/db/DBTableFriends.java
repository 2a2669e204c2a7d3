/*
 * Column names and the content URI for the friends table, with _id from BaseColumns and the
 * authority from GlobalDatabaseURI. The columns hold the friend's msisdn, communication id,
 * nickname and its key, status, presence, country and gender. They also hold the thumbnail path,
 * system, blocked, question and validity flags, read state, system user id, invite time and four
 * reserved columns.
 */
package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Several constant names differ from their column values, such as QUESTION_TYPE holding
 * "isQuestionFriend". Some values are camelCase while most are snake_case, so SQL must use the
 * constants rather than names built from the constant identifiers.
 */
public  interface DBTableFriends extends BaseColumns, GlobalDatabaseURI {

    /** 表格名称 */
    public static final String TABLE_NAME = "friends";

    /** MSISDN */
    public static final String MSISDN = "msisdn";

    /** 通讯平台通讯地址 */
    public static final String COMMUNICATION_ID = "communication_id";

    /** 昵称 */
    public static final String NICK_NAME = "nick_name";

    /** 拼音编号 按英文A-Z由小至大排序（备用） */
    public static final String NICK_NAME_KEY = "nick_name_key";

    /** 状态 */
    public static final String STATUS = "status";

    /** 在线状态 */
    public static final String PRESENCE = "presence";
    
    /** 国家 */
    public static final String COUNTRY = "country";
    
    /** 性别
     * 0-男  1-女*/
    public static final String GENDER = "gender";

    /** 备用字段：头像路径 */
    public static final String THUMBNAIL_PATH = "thumbnail_path";
    
    /** 备用字段：系统好友标识 */
    public static final String IS_SYSTEMFRIEND = "isSystemFriend";
    
    /** 备用字段：系统加黑标识 */
    public static final String IS_BLOCKED = "isBlocked";

    /** 问答好友标识 */
    public static final String QUESTION_TYPE = "isQuestionFriend";

    /** 发送问答好友 请求状态位 */
    public static final String QUESTION_STATUS = "questionStatus";
    
    /** 备用字段：好友加入黑名单标识 */
    public static final String IS_VALID = "is_valid";

    /** 是否已读 */
    public static final String IS_READ = "is_read";

    /** 平台用户数据库ID */
    public static final String SYSTEM_UID = "system_user_id";

    /** 邀请时间 */
    public static final String INVITE_TIME = "invite_time";

    /** 预留字段 */
    public static final String DATA1 = "data1";
    /**
     * data2 to data4 join data1 as reserved columns that are given no specific meaning here.
     */
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    
    //相关URI信息
    /** 完整URI路径，表格名称 */
    public static final Uri URI_TABLE_FRIENDS =
            Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

}
