package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 ******************************************************************
 The Table of message_threads .
 ******************************************************************/
public interface DBTableMessageThreads extends BaseColumns,
        GlobalDatabaseURI {
    /**
     * message_threads table name
     */
    public final static String TABLE_NAME = "message_threads";

    /**
     * message_threads table uri
     */
    public final static Uri URI_TABLE_MESSAGE_THREADS = Uri.withAppendedPath(
            GlobalDatabaseURI.AUTHORITY_URI, TABLE_NAME);

    /**
     * 对方的号码 tel:137xxxxxxxx
     */
    public final static String PEER = "peer";

    /**
     * 1 表示是联系人的好友，2 表示陌生人（跟自己没有将好友），3 表示系统好友
     */
    public final static String IS_ACTIVE = "is_active";

    /**
     * 未读的消息数量
     */
    public final static String UNREAD_COUNT = "unread_count";

    /**
     * 最后一条消息
     */
    public final static String LAST_MESSAGE_ID = "last_message_id";

    /**
     * 1为置顶显示，2为非置顶显示
     */
    public final static String IS_TOP = "is_top";


    /**
     * lm_message_oid
     */
    public final static String LM_MESSAGE_OID = "lm_message_oid";

    /**
     * lm_description
     */
    public final static String LM_DESCRIPTION = "lm_description";

    /**
     * lm_file_size
     */
    public final static String LM_FILE_SIZE = "lm_file_size";

    /**
     * 消息发送状态
     */
    public final static String LM_STATE = "lm_state";

    /**
     * MESSAGE_TYPE
     */
    public final static String LM_MESSAGE_TYPE = "lm_message_type";

    /**
     * lm_duration
     */
    public final static String LM_DURATION = "lm_duration";

    /**
     * lm_media_url
     */
    public final static String LM_MEDIA_URL = "lm_media_url";

    /**
     * lm_local_path
     */
    public final static String LM_LOCAL_PATH = "lm_local_path";

    /**
     * 缩略图
     */
    public final static String LM_THUMBNAIL_PATH = "lm_thumbnail_path";

    /**
     * 是否已读
     */
    public final static String LM_IS_READ = "lm_is_read";

    /**
     * 是否已播放
     */
    public final static String LM_IS_PLAYED = "lm_is_played";

    /**
     * 接收还是发送的类型
     */
    public final static String LM_SR_TYPE = "lm_sr_type";


    /**
     * 接收时间 收到消息的时间
     */
    public final static String LM_SR_TIME = "lm_sr_time";


    /**
     * 对应的昵称
     */
    public final static String LM_NAME = "lm_name";

    /**
     * 对方的消息内容
     */
    public final static String LM_TEXT_CONTENT = "lm_text_content";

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
