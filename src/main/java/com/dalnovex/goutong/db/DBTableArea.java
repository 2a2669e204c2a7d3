/*
 * Name, content URI and user id column for the area table. The URI is built on the AUTHORITY_URI
 * inherited from GlobalDatabaseURI.
 */
package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

public  interface DBTableArea extends BaseColumns, GlobalDatabaseURI {

    /** 省市信息表格名称 */
    public static final String TABLE_NAME = "goutong_area.db";
    public static Uri URI_TABLE_GIFTS =
            Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
    /** 用户ID */
    public static final String USER_ID = "user_id";
}
