/*
 * Column names and the content URI for the like-tag table. Each row holds a tag name, a tag id and
 * a checked state.
 */
package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

public interface DBTableLikeTag extends BaseColumns, GlobalDatabaseURI {

	/** 表格名称 */
	public static final String TABLE_NAME = "like_tag";
	
	/** 标签名 */
	public static final String COLUMNS_TAG_NAME = "tag_name";
	
	/** 标签id */
	public static final String COLUMNS_TAG_ID = "tag_id";
	
	/** 是否选中,true:选中 false:不选中 */
	public static final String COLUMNS_CHECKED = "checked";
	
	//相关URI信息
	public static final Uri URI_LIKETAG = Uri.withAppendedPath(AUTHORITY_URI, 
			TABLE_NAME);

}
