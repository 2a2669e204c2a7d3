/*
 * Keeps download progress per path and thread in the file_down_log table, one row per path and
 * thread id holding the bytes downloaded. getData reads the rows into a thread-id-to-length map,
 * save inserts rows, update rewrites lengths, and delete drops every row for a path. Each call
 * opens its own database through DBUtil and closes it before returning.
 */
package com.dalnovex.goutong.update;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalnovex.goutong.utils.DBUtil;

import java.util.HashMap;
import java.util.Map;

public class FileService {
	private DBUtil dbHelper;
	
	public FileService(Context context) {
		dbHelper=new DBUtil(context);
	}
	
	/**
	 * 获取每条线程已经下载的文件长度
	 * @param path
	 * @return
	 */
	public Map<Integer, Integer> getData(String path){
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select thread_id, down_length from file_down_log where down_path=?",
				new String[]{path});
		Map<Integer, Integer> data=new HashMap<Integer, Integer>();
		// When a thread id appears in several rows, the last row read wins; a path with no rows
		// yields an empty map.
		while(cursor.moveToNext())
			data.put(cursor.getInt(0), cursor.getInt(1));
		cursor.close();
		db.close();
		return data;
	}
	
	/**
	 * 保存每条线程已经下载的文件长度
	 * @param path
	 * @param map
	 */
	public void save(String path, Map<Integer, Integer> map){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		// All inserts commit together; if one throws, endTransaction rolls back the ones already
		// made.
		db.beginTransaction();
		try{
			for(Map.Entry<Integer, Integer> entry: map.entrySet()){
				db.execSQL("insert into file_down_log(down_path, thread_id, down_length)" +
						" values(?,?,?)",
						new Object[]{path, entry.getKey(), entry.getValue()});
			}
			db.setTransactionSuccessful();
		} finally{
			db.endTransaction();
		}
		db.close();
	}
	
	/**
	 * 更新每条线程已经下载的文件长度
	 * @param path
	 * @param map
	 */
	public void update(String path, Map<Integer, Integer> map){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			for(Map.Entry<Integer, Integer> entry: map.entrySet()){
				// A row with no matching path and thread id is not created here, so save must have
				// inserted it first.
				db.execSQL("update file_down_log set down_length=? where down_path=? and thread_id=?",
						new Object[]{entry.getValue(), path, entry.getKey()});
				
			}
			db.setTransactionSuccessful();
		} finally{
			db.endTransaction();
		}
		db.close();
	}
	
	/**
	 * 删除对应路径的下载记录
	 * @param path
	 */
	public void delete(String path){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.execSQL("delete from file_down_log where down_path=?", new Object[]{path});
		db.close();
	}
}
