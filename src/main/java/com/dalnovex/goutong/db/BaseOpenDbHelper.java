package com.dalnovex.goutong.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.utils.FileUtil;

/**
 * 新的数据库升级方式
 * 1. 调用onCreate方法时，创建表
 * 2. 调用onUpgrde方法时，按版本依次执行升级，每次升级包含以下几步，处理流程为：
 *  a. 备份旧数据表
 *  b. 更新数据表结构，并复制旧数据到新的数据表中
 *  c. 删除备份的数据
 */
public abstract class BaseOpenDbHelper extends SQLiteOpenHelper {

	/**
	 * Shared tag for this helper's log output.
	 */
	private static final String TAG = "BaseOpenDbHelper";
	
	/**
	 * The application context is kept so that this object does not hold on to an Activity.
	 */
	protected Context mContext;

	public BaseOpenDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context.getApplicationContext(), name, factory, version);
		
		mContext = context.getApplicationContext();
	}
	
	/**
	 * 创建数据表，在onCreate方法中被调用
	 * @param db 数据库句柄
	 */
	protected abstract void createTables(SQLiteDatabase db);
	
	/**
	 * 备份数据表
	 * @param db 数据库句柄
	 * @param version 当前升级到的版本号
	 */
	protected abstract void backupOldData(SQLiteDatabase db, int version);

	/**
	 * 升级数据表结构
	 * @param db 数据库句柄
	 * @param version 当前升级到的版本号
	 */
	protected abstract void updateDatabase(SQLiteDatabase db, int version);

	/**
	 * 恢复数据，在每次升级后被调用
	 * @param db 数据库句柄
	 * @param version 当前升级到的版本号
	 */
	protected abstract void copyOldData(SQLiteDatabase db, int version);

	/**
	 * 删除数据备份表的数据，在每次升级后被调用
	 * @param db 数据库句柄
	 * @param version 当前升级到的版本号
	 */
	protected abstract void deleteOldData(SQLiteDatabase db, int version);



	/**
	 * 把database所跟的数据库作为另外的数据库，同时挂载到当前打开的数据库之中
	 * @param db 当前打开的数据库的对象句柄
	 * @param databaseName 作为另外的数据库的数据库名称
	 * @param aliasName 数据库名称的别名，SQL语句中表格名称需要包含该别名
	 * 		例如：alias名称为 database
	 *          表格名称为：access
	 *          那么使用方式应为 SELECT * from database.access
	 * @return 是否成功
	 */
	protected boolean attachDatabase(SQLiteDatabase db, String databaseName, String aliasName) {
		// Failures are logged and reported as false. They are never thrown.
		boolean result = false;
		
		if ((db == null) || TextUtils.isEmpty(databaseName) || TextUtils.isEmpty(aliasName)) {
			Log.w(TAG, "Attach database failed.");
		} else {
			try {
				// The alias given here is the prefix that tables in the attached file must be
				// named with in SQL.
				db.execSQL("ATTACH DATABASE '" + FileUtil.getDatabasePath(mContext, databaseName) + "' AS " + aliasName + ";");
				
				result = true;
			} catch(SQLException e) {
				Log.w(TAG, "Attach database failed.");
			}
		}
		
		return result;
	}
	
	/**
	 * 把database所跟的数据库从当前打开的数据库之中卸载掉
	 * @param db 当前打开的数据库的对象句柄
	 * @param aliasName 要卸载的数据库的别名
	 * @return 是否成功
	 */
	protected boolean detachDatabase(SQLiteDatabase db, String aliasName) {
		boolean result = false;
		
		if ((db == null) || TextUtils.isEmpty(aliasName)) {
			Log.w(TAG, "Detach database failed.");
		} else {
			try {
				// The alias given at attach time is the name to detach.
				db.execSQL("DETACH DATABASE " + aliasName + ";");
				result = true;
			} catch(SQLException e) {
				Log.w(TAG, "Detach database failed.");
			}
		}
		
		return result;
	}


	/**
	 * A new database is created straight at the latest schema, and no upgrade steps run.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Create database ...");
		
		createTables(db);
	}

	/**
	 * Each version is applied in turn, so moving from 2 to 4 runs the four steps for 3 and then
	 * for 4.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrade database ...");
		
		int dbVersion = oldVersion;
		
		// 逐个版本依次执行升级
		while (dbVersion < newVersion)
		{
			// The version is raised before the steps, so each step receives the version being
			// upgraded to, never oldVersion.
			dbVersion += 1;
			
			backupOldData(db, dbVersion);
			updateDatabase(db, dbVersion);
			copyOldData(db, dbVersion);
			deleteOldData(db, dbVersion);
		}
	}
}
