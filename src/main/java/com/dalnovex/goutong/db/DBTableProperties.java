package com.dalnovex.goutong.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 ******************************************************************
 The Table of properties used to store the parameters of the system.
 ******************************************************************/
public interface DBTableProperties extends BaseColumns {
	/**
	 * properties table name
	 */
	public final static String TABLE_NAME = "properties";
	
	 /** The property key */
	 public final static String KEY            = "prop_key";
     /** The int property value */
	 public final static String INT_VALUE      = "prop_int_value";
	 /** The string property value */
	 public final static String STRING_VALUE   = "prop_string_value";
	 /** The real property value */
	 public final static String REAL_VALUE     = "prop_real_value";
	 /** 备用的数据1 */
	 public final static String DATA1 = "data1";
	 /** 备用的数据2 */
	 public final static String DATA2 = "data2";
	 /** 备用的数据3 */
	 public final static String DATA3 = "data3";
	 /** 备用的数据4 */
	 public final static String DATA4 = "data4";
	
	 /**
	  * Constants for reaching the properties table through the shared database authority, not the
	  * accounts one.
	  */
	 public interface PathUri{
            
            /** The property Uri */
            public final static Uri URI_PROPERTIES = Uri.withAppendedPath(
            		GlobalDatabaseURI.AUTHORITY_URI, TABLE_NAME);
            
            /**
             * Literal path segment that comes before the key value in a per-key URI.
             */
            public final static String STRING_KEY   = "key";
            
            /**
             * Zero-based path segment index; for a path of properties/key/<k>, index 2 selects
             * <k>.
             */
            public final static int INDEX_KEY       = 2;
            /** The property code*/
            public final static int CODE_PROPERTIES = 0x2af8;
            /** The property key code*/
            public final static int CODE_PROPERTIE_KEY = 0x2af9;
	 }
}
