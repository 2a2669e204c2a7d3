/*
 * Content provider for the accounts database, under the authority com.dalnovex.goutong.accounts.
 * URI paths are matched to the profiles or properties table, and the id, uid and key paths narrow
 * the statement to the row named by their last segment. Queries read through the helper's readable
 * database. Deletes, inserts and updates run in the base class's *InTransaction hooks on mDb and
 * register changed URIs with addNotifyChangeUri only when a row was affected.
 */
package com.dalnovex.goutong.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class AccountsProvider extends BaseContentProvider {

	private static final String TAG = "AccountsProvider";

	/**
	 * Profile codes are 1000 to 1005 and property codes 11000 to 11001; getTableName maps each
	 * group to its table.
	 */
	private static final UriMatcher PROFILES_URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	private static final int PROFILE = 1000;
	private static final int PROFILE_LIST = 1002;
	private static final int PROFILE_ID = 1003;
	private static final int PROFILE_UID = 1004;
	private static final int PROFILE_ACTIVE = 1005;
	
	private static final int PROPERTY=11000;
	private static final int PROPERTY_NAME=11001;

	static {
		PROFILES_URIMATCHER.addURI("com.dalnovex.goutong.accounts", "profiles", PROFILE);
		PROFILES_URIMATCHER.addURI("com.dalnovex.goutong.accounts", "profiles" + "/list", PROFILE_LIST);
		PROFILES_URIMATCHER.addURI("com.dalnovex.goutong.accounts", "profiles" + "/#", PROFILE_ID);
		PROFILES_URIMATCHER.addURI("com.dalnovex.goutong.accounts", "profiles" + "/uid/*", PROFILE_UID);
		PROFILES_URIMATCHER.addURI("com.dalnovex.goutong.accounts", "profiles" + "/active", PROFILE_ACTIVE);
		
		PROFILES_URIMATCHER.addURI("com.dalnovex.goutong.accounts", "properties", PROPERTY);
		PROFILES_URIMATCHER.addURI("com.dalnovex.goutong.accounts", "properties" + "/key/*", PROPERTY_NAME);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME types are declared; every URI returns null.
		return null;
	}
	
	@Override
	protected SQLiteOpenHelper getHelper() {
		return AccountsDBHelper.getInstance(getContext());
	}
	
	@Override
	public boolean onCreate() {
		Log.d(TAG, "account provider -- onCreate()");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, 
			String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		
		if(checkDBHelperAvailable()) {
			String tableName = getTableName(uri);
			Log.d("b619", "account sqlite get readableDatabase");
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(tableName);
			
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			
			// The active path adds is_active=1 on top of whatever selection the caller passes, and
			// the id, uid and key paths add their last segment as a condition. The sortOrder
			// argument is not passed to the query.
			if(PROFILE_ACTIVE == PROFILES_URIMATCHER.match(uri)) {
				qb.appendWhere("is_active=1");
			}
			String column = getKeyColumn(uri);
			if(column != null) {
				selection = appendWhereClause(selection, column);
				selectionArgs = updateArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
			}
			
			result = qb.query(db, projection, selection, selectionArgs, null, null, null, null);

			if(result != null) { // result may be null!!!
				// Registers the cursor for change notices on this URI, so it is told of later
				// writes that notify it.
				result.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}

		return result;
	}

	@Override
	protected int deleteInTransaction(Uri uri, String where, String[] selectionArgs) {
		String tableName = getTableName(uri);
		
		// For the id, uid and key paths, the last segment is added to the where clause as a
		// condition on its column with its own argument.
		String column = getKeyColumn(uri);
		if(column != null) {
			String id = uri.getLastPathSegment();
			where = appendWhereClause(where, column);
			selectionArgs = updateArgs(selectionArgs, new String[] { id });
		}

		int count = mDb.delete(tableName, where, selectionArgs);
		
		if(count > 0) {

			addNotifyChangeUri(uri);
		}
		
		return count;
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values) {
		Uri result = null;

		if(values == null) {
			Log.w(TAG, "Nothing to be inserted.");
		} else {
			String tableName = getTableName(uri);
			long id = mDb.insert(tableName, null, values);

			if(id > 0) {
				result = ContentUris.withAppendedId(uri, id);
				addNotifyChangeUri(result);
			}
		}

		return result;
	}

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;

		if(values == null) {
			Log.w(TAG, "Nothing to be updated.");
		} else {
			String tableName = getTableName(uri);

			String column = getKeyColumn(uri);
			if(column != null) {
				String id = uri.getLastPathSegment();
				selection = appendWhereClause(selection, column);
				selectionArgs = updateArgs(selectionArgs, new String[] { id });
			}

			count = mDb.update(tableName, values, selection, selectionArgs);
			
			if(count > 0) {
				addNotifyChangeUri(uri);
			}

		}

		return count;
	}
	
	/**
	 * The column that the last segment of an id, uid or key path names, or null for other paths.
	 */
	private String getKeyColumn(Uri uri) {
		switch(PROFILES_URIMATCHER.match(uri)) {
		case PROFILE_ID:
			return "_id";
		case PROFILE_UID:
			return "user_id";
		case PROPERTY_NAME:
			return "prop_key";
		}
		return null;
	}

	/**
	 * URIs that match no path, and a null URI, give null.
	 */
	private String getTableName(Uri uri) {
		String tableName = null;

		if(uri != null) {
			switch(PROFILES_URIMATCHER.match(uri)) {
			case PROFILE:
			case PROFILE_LIST:
			case PROFILE_ID:
			case PROFILE_UID:
			case PROFILE_ACTIVE:
				tableName = "profiles";
				break;
			case (PROPERTY):
			case PROPERTY_NAME:
				tableName = "properties";
				break;
			}
		}
		
		return tableName;
	}
}
