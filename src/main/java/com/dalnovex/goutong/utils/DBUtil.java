package com.dalnovex.goutong.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载记录数据库，保存每条下载线程已下载的长度（供 update.FileService 使用）
 */
public class DBUtil extends SQLiteOpenHelper {
	private static final String DB_NAME = "download.db";
	/**
	 * Raising the version makes onUpgrade drop the table, losing all resume records.
	 */
	private static final int DB_VERSION = 1;

	public DBUtil(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// One row per url and thread id, with that thread's downloaded length.
		db.execSQL("CREATE TABLE IF NOT EXISTS file_down_log (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " down_path TEXT, thread_id INTEGER, down_length INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS file_down_log");
		onCreate(db);
	}
}
