/*
 * Creates the SQLite file "zaltetro.db" at schema version 1. On first creation it builds the
 * single "message" table that KFMessageDatabase reads and writes.
 */
package com.zaltetro.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltetro.lib.utils.KFLog;

public class KFDatabaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper, which compares it with the version stored in the file to decide
	 * whether onUpgrade runs.
	 */
	private static final int DATABASE_VERSION = 1;
	public static final String MESSAGE_TABLE_NAME = "message";
	
	/**
	 * The "me" column holds the logged-in user and "name" holds the chat partner, so one file can
	 * keep several accounts' histories apart.
	 */
	private static final String MESSAGE_TABLE_CREATE =
        "CREATE TABLE " + MESSAGE_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "me TEXT," +
        "name TEXT, time TEXT, msg TEXT, voiceLength TEXT, issend INTEGER, msgpacketid TEXT,sendstatus INTEGER)";
	
	KFDatabaseOpenHelper(Context context) {
        super(context, "zaltetro.db", null, DATABASE_VERSION);
        KFLog.d("construct");
    }

    //创建数据库的时候调用
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet.
		db.execSQL(MESSAGE_TABLE_CREATE);		
	}
	
	//升级数据库的时候调用
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		KFLog.d("onUpgrade");
	}

}
