/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of KFMessageDatabase: opens zaltetro.db once and keeps it in the static fields that the
 * static methods of KFMessageDatabase use.
 */
public class KFDatabase {

	protected static SQLiteDatabase database;
	protected static SQLiteDatabase databaseRO;

	KFDatabase(Context context) {
		synchronized (KFDatabase.class) {
			if (database == null) {
				KFDatabaseOpenHelper helper = new KFDatabaseOpenHelper(context.getApplicationContext());
				database = helper.getWritableDatabase();
				databaseRO = helper.getReadableDatabase();
			}
		}
	}
}
