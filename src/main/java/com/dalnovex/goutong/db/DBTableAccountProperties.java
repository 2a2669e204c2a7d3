/*
 * Column names and URI constants for the properties table. Each row has _id from BaseColumns, a
 * prop_key column, separate integer, string and real value columns, and four reserved data
 * columns. Its URI is built on DbBasicInfo.Accounts.AUTHORITY_URI, not on the GlobalDatabaseURI
 * authority the other tables here use.
 */
package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 联系人属性表
 * 用于存储联系人的各类属性，其中联系人详细信息等
 */
public interface DBTableAccountProperties extends BaseColumns {

	/** 表格名称 */
	public static final String TABLE_NAME = "properties";
	
	/** 关键字：为了方便各个模块无需相互关联，各个模块的属性用不同的关键字区分 */
	public static final String KEY = "prop_key";

	/** 整型关键字 */
	public static final String INT_VALUE = "prop_int_value";
	
	/** 字符串关键字 */
	public static final String STRING_VALUE = "prop_string_value";
	
	/** 浮点型关键字 */
	public static final String REAL_VALUE = "prop_real_value";
	
	/** 预留字段 */
	public static final String DATA1 = "data1";
	public static final String DATA2 = "data2";
	public static final String DATA3 = "data3";
	public static final String DATA4 = "data4";
	
	/**
	 * 相关URI信息
	 */
	public interface PathUri{
		/** 完整URI路径，表格名称 */
        public static final Uri URI_PROPERTIES =
                Uri.withAppendedPath(DbBasicInfo.Accounts.AUTHORITY_URI, TABLE_NAME);

        // URI匹配码列表
        public static final int CODE_PROPERTIES    		= 11000;
        /**
         * Derived from CODE_PROPERTIES, so it equals 11001 and moves with it.
         */
        public static final int CODE_PROPERTIE_KEY      = CODE_PROPERTIES + 1;

        // 参数名称索引
        public static final int INDEX_KEY    = 2;
        
        // 参数名称 - 第2个路径参数，key
        public static final String STRING_KEY = "key";
	}
}
