package com.dalnovex.goutong.db;

import android.net.Uri;

/**
 ******************************************************************
 Description :The Uris' base of GoutongProvider
 ******************************************************************/
public interface GlobalDatabaseURI {
		
		/** The authority of GTpovider
		 e.g. com.dalnovex.goutong.database*/
		public final static String AUTHORITY = "com.dalnovex.goutong.database";
		
		/**
		 * Same segment name as in DbBasicInfo.UserData; the two raw-query URIs differ only by
		 * authority, so each reaches its own provider.
		 */
		public final static String      IDENTFIER_RAW_QURY   = "raw_query";
		
		/** The URI of the GTProvider
		 *e.g. content://com.dalnovex.goutong.database */
		public final static Uri        AUTHORITY_URI       = Uri.parse("content://" + AUTHORITY);		
		
		//The Uri of raw query
		//content://com.dalnovex.goutong.database/raw_query
		public final static Uri        RAW_QUERY_URI       = Uri.withAppendedPath( AUTHORITY_URI, IDENTFIER_RAW_QURY);
		
}
