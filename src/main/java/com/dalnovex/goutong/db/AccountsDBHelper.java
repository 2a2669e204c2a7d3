/*
 * Single SQLite helper for accounts.db at version 3, holding the signed-in user's profile row and
 * a key/value property table. It fills in the hooks of BaseOpenDbHelper: createTables builds both
 * tables, updateDatabase changes the schema by old version, and the backup, copy and delete hooks
 * do nothing.
 */
package com.dalnovex.goutong.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AccountsDBHelper extends BaseOpenDbHelper {
	
	private static final String TAG = "AccountsDBHelper";
	
	private static final String DATABASE_NAME = "accounts.db";
	private static final int DATABASE_VERSION = 3;

	private static AccountsDBHelper sInstance;
	
	private AccountsDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.d(TAG, "constructor...");
	}
	
	/**
	 * Synchronized so that concurrent callers share one helper; the context from the first call is
	 * the one kept.
	 */
	public static synchronized AccountsDBHelper getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new AccountsDBHelper(context);
		}
		
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
	}
	
	@Override
	protected void createTables(SQLiteDatabase db) {
		// 登录用户信息表
		createTableProfile(db);
		// 用户属性表
		createTableProperties(db);
	}
	@Override
	protected void backupOldData(SQLiteDatabase db, int oldVersion) {
		
	}
	

	@Override
	protected void copyOldData(SQLiteDatabase db, int oldVersion) {
	}

	
	@Override
	protected void deleteOldData(SQLiteDatabase db, int oldVersion) {
	}

	
	@Override
	protected void updateDatabase(SQLiteDatabase db, int oldVersion) {
		String sql = null;
		switch(oldVersion) {
			case 2:
				sql = "ALTER TABLE profiles ADD has_service INTEGER";
				db.execSQL(sql);
				sql = "ALTER TABLE profiles ADD has_contacts INTEGER";
				db.execSQL(sql);
				sql = "ALTER TABLE profiles ADD points INTEGER";
				db.execSQL(sql);
				sql = "ALTER TABLE profiles ADD user_like TEXT";
				db.execSQL(sql);
				break;
			case 3:
				// 添加用户属性表
				createTableProperties(db);
			default:
				break;
		}
	}
	
	/**
	 * create table [profiles] which include user id, nick name, and so on
	 */
	private void createTableProfile(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ")
		.append("profiles").append(" ( ")
		.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")			//ID
		.append("user_id").append(" TEXT NOT NULL UNIQUE,")						//用户ID
		.append("communication_id").append(" TEXT NOT NULL UNIQUE,")						//通讯ID
		.append("msisdn").append(" TEXT NOT NULL UNIQUE, ")						//绑定手机号
		.append("nick_name").append(" TEXT, ")									//用户昵称
		.append("token").append(" TEXT,")										//Token
		.append("local_photo_path").append(" TEXT,")								//用户头像路径（本地）
		.append("server_photo_path").append(" TEXT,")
		.append("gender").append(" INTEGER,")									//用户性别
		.append("country").append(" TEXT,")										//用户国家
		.append("is_active").append(" INTEGER,")									//用户激活状态
		.append("user_status").append(" TEXT,")										//用户状态
		.append("user_type").append(" INTEGER,")										//用户类型
		.append("has_service").append(" INTEGER,")								//是否有服务
		.append("has_contacts").append(" INTEGER,")								//是否有联系人
		.append("points").append(" INTEGER,")									//用户豆
		.append("user_like").append(" TEXT,")									//用户喜好
		.append("data1").append(" INTEGER,")										//备用
		.append("data2").append(" INTEGER,")
		.append("data3").append(" TEXT,")
		.append("data4").append(" TEXT")
		.append(");");
		
		db.execSQL(sb.toString());
	}
	
	/**
	 * Key/value store: prop_key is unique, and a value sits in whichever of the string, integer or
	 * real columns the caller fills.
	 */
	private void createTableProperties(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ")
		.append("properties").append(" (")
		.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
		.append("prop_key").append(" TEXT NOT NULL UNIQUE,")
		.append("prop_string_value").append(" TEXT,")
		.append("prop_int_value").append(" INTEGER,")
		.append("prop_real_value").append(" REAL,")
		.append("data1").append(" INTEGER,")
		.append("data2").append(" INTEGER,")
		.append("data3").append(" TEXT,")
		.append("data4").append(" TEXT")
		.append(");");
		
		db.execSQL(sb.toString());
	}
}
