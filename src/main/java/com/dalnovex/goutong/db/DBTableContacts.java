/*
 * Column names and the content URI for the contacts table. Each row has a msisdn, a contact id, a
 * contact name with its key, and matched, user and friend flags. _id comes from BaseColumns and
 * the authority from GlobalDatabaseURI.
 */
package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

public  interface DBTableContacts extends BaseColumns, GlobalDatabaseURI {

    /** 表格名称 */
    public static final String TABLE_NAME = "contacts";

    /** MSISDN */
    public static final String MSISDN = "msisdn";

    /** 通讯平台通讯地址 */
    public static final String CONTACT_ID = "contact_id";

    /** 中文简称 */
    public static final String CONTACT_NAME = "contact_name";

    /** 中文简称关键字 */
    public static final String CONTACT_NAME_KEY = "contact_name_key";
    
    /** 是否匹配 */
    public static final String IS_MATCHED = "is_matched";

    /** 是否是平台用户 */
    public static final String IS_USER = "is_user";
    
    /** 备用字段：是否是好友 */
    public static final String IS_FRIEND = "is_friend";
    
    //相关URI信息
    /** 完整URI路径，表格名称 */
    public static final Uri URI_TABLE_CONTACTS =
            Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

}
