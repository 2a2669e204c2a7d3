package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 ******************************************************************
 The Table of question_thread .
 ******************************************************************/
public interface DBTableQuestionThread extends BaseColumns,
        GlobalDatabaseURI {
    /**
     * question_thread table name
     */
    public final static String TABLE_NAME = "question_thread";

    /**
     * question_thread table uri
     */
    public final static Uri URI_TABLE_QUESTION_THREAD = Uri.withAppendedPath(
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
     * 用户头像（拼接ip、port）
     */
    public final static String OWNER_AVATAR_PATH = "owner_avatar_path";

    /**
     * 对方MSISDN
     */
    public final static String OWNER_MSISDN = "owner_msisdn";

    /**
     * 未读的消息数量
     */
    public final static String UNREAD_COUNT = "unread_count";

    /**
     * 最后一条消息
     */
    public final static String LAST_TEXT_CONTENT = "last_text_content";

    /**
     * 最后一条消息ID
     */
    public final static String LAST_ANSWER_ID = "last_answer_id";

    /**
     * 是否请求过
     */
    public final static String HAVE_REQUESTED = "have_requested";

    /**
     * 问题状态
     */
    public final static String QUESTION_STATUS = "question_status";

    /**
     * 是否是我的问题
     */
    public final static String IS_MY_QUESTION = "is_my_question";

    /**
     * 创建时间
     */
    public final static String CREATED_TIME = "created_time";

    /**
     * 修改时间
     */
    public final static String MODIFIED_TIME = "modified_time";

    /**
     * 排序时间 置顶后的时间会比默认时间大
     */
    public final static String SORT_TIME = "sort_time";

    /**
     * 问题的标题
     */
    public final static String QUESTION_TITLE = "question_title";

}
