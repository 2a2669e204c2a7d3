/*
 * Column names and the content URI for the city answer table, with _id from BaseColumns and the
 * authority from GlobalDatabaseURI. The columns hold the answer id, the peer and user ids, the
 * send/receive type, acceptance and read flags, text, nickname and owner details. They also hold
 * the creation time, the screening number used for paging, the coin change, and pinning flag and
 * time.
 */
package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

public interface DBTableCityAnswer extends BaseColumns, GlobalDatabaseURI {

	/** 表格名称 */
	public static final String TABLE_NAME = "city_answer";
	
	/** 答案ID */
	public static final String ANSWER_ID = "answer_id";
	
	/** ID */
	public static final String PEER = "peer";
	
	/** uid */
	public static final String SYSTEM_UID = "system_user_id";
	
	/** socket收发类型 */
	public static final String SEND_RECEIVE_TYPE = "sr_type";
	
	/** 是否已接受（提问者选择答案会触发回调，该接口会更改状态） */
	public static final String IS_ACCEPTED = "is_accepted";

	/** 纯文本描述内容 */
	public static final String TEXT_CONTENT = "text_content";

    /** 昵称 */
    public static final String NICK_NAME = "nick_name";

    /** 所有者（自己）的Msisdn */
    public static final String OWNER_MSISDN = "owner_msisdn";

	/** 所有者（自己）在头像存放在SDcard的路径 */
	public static final String OWNER_AVATAR_PATH = "owner_avatar_path";

	/** 创建时间 */
	public static final String CREATED_TIME = "created_time";
    /** 是否已读 */
    public static final String IS_READ = "is_read";
	/** 筛选(倒序)编号（保证按某序号分页），默认为0从最新数据开始 */
	public static final String SCREENING_NUMBER = "screening_number";
	
	/** 金币数异动量 */
	public static final String COIN_COUNT = "coin_count";
    /** 是否置顶标识 */
    public static final String IS_TOP = "is_top";
    /** 置顶排序时间 */
    public static final String TOP_TIME = "top_time";

	/** 预留字段 */
    public static final String DATA1 = "data1";
    /**
     * data1 to data4 use the same generic names as the reserved columns of other tables here. A
     * query joining two such tables therefore needs table-qualified names.
     */
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";

	//相关URI信息
    /** 完整URI路径，表格名称 */
    public static final Uri URI_TABLE_CITY_ANSWER =
            Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

}
