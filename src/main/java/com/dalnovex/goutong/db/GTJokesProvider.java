/*
 * Handles a content provider's jokes requests: inserts rows into the jokes table and runs raw SQL
 * queries, choosing the action by matching the URI against two paths under the shared database
 * authority. Inserts write through the inherited mDb, while queries open a readable database from
 * mOpenHelper, which getHelper supplies from DBOpenHelper.
 */
package com.dalnovex.goutong.db;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class GTJokesProvider extends BaseContentProvider {
	
	private static final int INSERT_JOKE_ITEM = 20001;
	
	private static final int QUERY_JOKE_BY_PAGE = 20002;
	
	/**
	 * With NO_MATCH as the root code, any URI not registered below matches to -1 and falls to the
	 * default branches.
	 */
	private static final UriMatcher URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		URIMATCHER.addURI(GlobalDatabaseURI.AUTHORITY,  "jokes/insert", INSERT_JOKE_ITEM);
		URIMATCHER.addURI(GlobalDatabaseURI.AUTHORITY,  "jokes/query", QUERY_JOKE_BY_PAGE);
	}

	@Override
	protected SQLiteOpenHelper getHelper() {
		return DBOpenHelper.getInstance(getContext());
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection,
	        String[] selectionArgs) {
		return 0;
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values) {
		
		// An unmatched URI leaves tableName empty, so nothing is inserted; null is returned either
		// way, so callers never get a new row URI.
		int matchCode = URIMATCHER.match(uri);
		String tableName = "";
		switch (matchCode) {
		case INSERT_JOKE_ITEM:
			tableName = "jokes";
			break;

		default:
			break;
		}
		if(!TextUtils.isEmpty(tableName)) {
			mDb.insert(tableName, null, values);
		}
		return null;
	}

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values,
	        String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	        String[] selectionArgs, String sortOrder) {
		
		int matchCode = URIMATCHER.match(uri);
		
		Cursor cursor = null;
		// Any URI other than jokes/query yields a null cursor.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		switch (matchCode) {
		case QUERY_JOKE_BY_PAGE:
			// the selection carries the whole SQL statement
			cursor = db.rawQuery(selection, selectionArgs);
			break;

		default:
			break;
		}
		return cursor;
	}

}
