/*
 * Singleton helper for goutong_area.db at version 1. It creates one area table of codes, names,
 * types and parent codes if none exists; an upgrade only prints a message. It uses the same file
 * name that AssetAreaDBManager copies in from assets, so a copied table is left as it is.
 */
package com.dalnovex.goutong.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AreaDBOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = AreaDBOpenHelper.class.getSimpleName();
	public static final String DATABASENAME="goutong_area.db";
	public static final String areatable="area_table";
	public static AreaDBOpenHelper mInstance;
	private  AreaDBOpenHelper(Context context) {
		super(context, DATABASENAME, null, 1);
	}
	public static AreaDBOpenHelper getInstance(Context context){
		if(mInstance==null){
			mInstance = new AreaDBOpenHelper(context);
		}
		return mInstance;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "+areatable+" (id integer primary key autoincrement, " +
				"area_code INTEGER, area_name varchar(15), area_type INTEGER,parentcode INTEGER)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("数据库版本变化了");
	}

}
