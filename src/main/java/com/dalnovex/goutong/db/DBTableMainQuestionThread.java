/*
 * Column names and the content URI for the main city question thread table, with _id from
 * BaseColumns and the authority from GlobalDatabaseURI. The columns cover ids, the title and local
 * answer, review, acceptance and solve states, and counts. They also cover the price, image URLs,
 * creation, modification and sort times, read and ownership flags, owner details, SOS and
 * time-remaining flags, and a pinning flag.
 */
package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Every column value here is also declared, with the same value, in DBTableCityQuestionThread,
 * except is_top. The URI field shares that interface's name URI_TABLE_CITY_QUESTION_THREAD but
 * points at main_city_question_thread. Referencing it through the wrong interface therefore
 * silently targets the other table.
 */
public interface DBTableMainQuestionThread extends BaseColumns, GlobalDatabaseURI {

    /** 表格名称 */
    public static final String TABLE_NAME = "main_city_question_thread";

    /** ID */
    public static final String PEER = "peer";

    /** uid */
    public static final String SYSTEM_UID = "system_user_id";

    /** 提问标题 */
    public static final String QUESTION_TITLE = "question_title";

    /** 提问描述 */
    public static final String LOCAL_ANSWER = "local_answer";

    /** 提问审核状态（供查询过滤 - 不显示） */
    public static final String REVIEW_STATUS = "review_status";

    /** 答案已接受标识 */
    public static final String IS_ACCEPTED = "is_accepted";

    /** 解决标识 */
    public static final String SOLVE_STATUS = "solve_status";


    /** 是否推送标识 */
    public static final String PUSHCOUNT = "push_count";

    /** 提问范围 */
    public static final String QUESTION_SCOPE = "question_scope";

    /** 答案数目 */
    public static final String ANSWER_COUNT = "answer_count";

    /** 答案未读数据 */
    public static final String UNREAD_COUNT = "unread_count";

    /** 价格 */
    public static final String PRICE = "price";

    /** 图片下载地址（URL用逗号分隔） */
    public static final String IMG_URLS = "img_urls";

    /** 备用字段：创建时间 */
    public static final String CREATED_TIME = "created_time";

    /** 更新时间 */
    public static final String MODIFIED_TIME = "modified_time";

    /** 排序时间 */
    public static final String SORT_TIME = "sort_time";

    /** 是否有未看标识（答案状态变更会触发） */
    public static final String IS_UNREAD = "is_unread";

    /** 是否是我的提问标识 */
    public static final String IS_MYQUESTION = "is_myquestion";

    /** 是否有我的回答标识（答案状态变更会触发） */
    public static final String IS_MYANSWER = "is_myanswer";

    /** 所有者（自己）的Msisdn */
    public static final String OWNER_MSISDN = "owner_msisdn";

    /** 所有者（自己）的地址 */
    public static final String OWNER_ADDRESS = "owner_address";

    /** 所有者（自己）的头像路径 */
    public static final String OWNER_AVATAR_PATH = "owner_avatar_path";

    /** 地址 */
    public static final String ADDRESS = "address";

    /** 昵称 */
    public static final String NICK_NAME = "nick_name";

    /** 是否是SOS求救标识 */
    public static final String IS_SOS = "is_sos";

    /** 剩余15分钟标识 */
    public static final String TIME_REMAINING = "time_remaining";

    /** 是否置顶标识 */
    public static final String IS_TOP = "is_top";

    //相关URI信息
    /** 完整URI路径，表格名称 */
    public static final Uri URI_TABLE_CITY_QUESTION_THREAD =
            Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

}
