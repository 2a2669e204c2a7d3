/*
 * Provides one shared SQLiteOpenHelper for goutong.db at schema version 1. Its onCreate creates
 * nothing and its onUpgrade only prints a line to standard output.
 */
package com.dalnovex.goutong.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = DBOpenHelper.class.getSimpleName();
    public static final String DATABASENAME = "goutong.db";
    public static final String JOKETABLE = "jokestable";
    public static final String friendstable = "friendstable";
    public static final String chatrecord = "chatrecord";
    public static DBOpenHelper mInstance;
    
    private DBOpenHelper(Context context) {
        // Raising the 1 makes SQLiteOpenHelper call onUpgrade when it opens an existing database
        // file.
        super(context, DATABASENAME, null, 1);
    }
    /**
     * Builds the helper on the first call only; later calls return that instance and ignore their
     * context.
     */
    public static DBOpenHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DBOpenHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println("数据库版本变化了");
    }
}
