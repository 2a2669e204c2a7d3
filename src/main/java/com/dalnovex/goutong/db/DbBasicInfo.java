package com.dalnovex.goutong.db;

import android.net.Uri;

/**
 ******************************************************************
 Description :The basic info of database
 ******************************************************************/
interface DbBasicInfo {

 /**
  * UserData and Accounts use their own authorities, apart from GlobalDatabaseURI, so their URIs
  * resolve to different providers.
  */
 interface UserData {
		/**The content-level Uri authority for this UserProvider.*/
	    public final static String      AUTHORITY            = "com.dalnovex.goutong.userdata";
	    
	    /**The content-level Uriused for sql query.
	     * Provides the start of an Uri to be used for raw queries.
	     */
	    public final static Uri         AUTHORITY_URI        = Uri.parse("content://" + AUTHORITY);    
	    
		public final static String      IDENTFIER_RAW_QURY  = "raw_query";
		

	    
	    public final static Uri         RAW_QUERY_URI       = Uri.withAppendedPath( AUTHORITY_URI, IDENTFIER_RAW_QURY);
	    
}
 /**
  * DBTableProfile builds its URI on this authority, not on GlobalDatabaseURI.
  */
 interface Accounts {
	    /**The content-level Uri authority*/
	    public final static String      AUTHORITY            = "com.dalnovex.goutong.accounts";
	    
	    /**The content-level Uriused for sql query.
	     * Provides the start of an Uri to be used for raw queries.
	     */
	    public final static Uri         AUTHORITY_URI        = Uri.parse("content://" + AUTHORITY);
	}
}
