package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 ******************************************************************
 The Table of question .
 ******************************************************************/
public interface DBTableQuestion extends BaseColumns,
        GlobalDatabaseURI {
    /**
     * question table name
     */
    public final static String TABLE_NAME = "question";

    /**
     * question table uri
     */
    public final static Uri URI_TABLE_QUESTION = Uri.withAppendedPath(
            GlobalDatabaseURI.AUTHORITY_URI, TABLE_NAME);

    /**
     * 对方的号码 tel:137xxxxxxxx
     */
    public final static String PEER = "peer";

    /**
     * 对方SYSTEM_UID
     */
    public final static String SYSTEM_UID = "system_user_id";

    /**
     * 对方昵称
     */
    public final static String NICK_NAME = "nick_name";

    /**
     * 接收还是发送的类型 0 为接收 1 为发送
     */
    public final static String SEND_RECEIVE_TYPE = "sr_type";

    /**
     * 文字消息的内容
     */
    public final static String TEXT_CONTENT = "text_content";

    /**
     * 发送时间
     */
    public final static String CREATED_TIME = "created_time";

    /**
     * 是否已读
     */
    public final static String IS_READ = "is_read";

    /**
     * answerId
     */
    public final static String ANSWER_ID = "answer_id";

    /**
     * 备用的数据1
     */
    public final static String DATA1 = "data1";

    /**
     * 用户头像（拼接ip、port）
     */
    public final static String OWNER_AVATAR_PATH = "owner_avatar_path";

    /**
     * 用户MSISDN
     */
    public final static String OWNER_MSISDN = "owner_msisdn";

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
