/*
 * Column names and the content URI for the jokes table, with _id from BaseColumns and the
 * authority from GlobalDatabaseURI. Each row holds a joke id, the user id, a title, an image URL,
 * content, a creation time and a read flag.
 */
package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

public  interface DBTableJokes extends BaseColumns, GlobalDatabaseURI {

    /** 表格名称 */
    public static final String TABLE_NAME = "jokes";

    /** 唯一标识 */
    public static final String JOKE_ID = "joke_id";

    /** 当前用户ID  */
    public static final String USER_ID = "user_id";
    
    /** 标题 */
    public static final String TITLE = "title";

    /** 图片URL  */
    public static final String IMG_URL = "img_url";

    /** 内容  */
    public static final String CONTENT = "content";

    /** 创建时间  */
    public static final String CREATE_TIME = "create_time";

    /** 已读标志  */
    public static final String READ_FLAG = "read_flag";

    //相关URI信息
    /** 完整URI路径，表格名称 */
    public static final Uri URI_TABLE_JOKES =
            Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

}
