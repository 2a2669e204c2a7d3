/*
 * Keeps chat history in chatrecord, filtered by the whos and talker columns, with status 1 marking
 * a message as unread. One MessageDao is built from AppContext.appContext on the first getInstance
 * call and opens the writable database once. Every method except getUnreadMessage uses that db
 * field until destory closes it and clears the instance, after which the next getInstance opens a
 * fresh one. The methods page through history, list or count status 1 messages, insert new ones,
 * and clearUnreadNum turns status 1 into 0.
 */
package com.dalnovex.goutong.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalnovex.goutong.app.AppContext;
import com.dalnovex.goutong.db.DBOpenHelper;
import com.dalnovex.goutong.model.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 操作消息的相关业务类,采用单例模式
 */
public class MessageDao {

	private DBOpenHelper helper;
	private SQLiteDatabase db;
	/**
	 * Assigned by the constructor and set back to null by destory.
	 */
	private static MessageDao mdao;

	private MessageDao(Context context){
		helper = DBOpenHelper.getInstance(context); // dbOpenHelper 是已经创建的helper
		db = helper.getWritableDatabase();
		mdao = this;
	}

	public static MessageDao getInstance(){
		if(mdao == null) {
			new MessageDao(AppContext.appContext);
		}
		return mdao;
		
	}

	/**
	 * 查询历史消息记录, 聊天测试提供，调用前请先获取实例
	 * @param start
	 * @param num
	 * @return List<Message>
	 */
 
	public ArrayList<ChatMessage> getMessage(String whos,String talker,int start,int num){

		// The inner query takes num rows after skipping start, newest first, and the outer query
		// re-sorts them oldest first; e.g. start 0 and num 20 give the latest 20 messages in
		// display order, start 20 the 20 before them.
		String sql = "select * from(select content,imgUrl,type,status,isSend,createtime,talker,msgId ,whos from chatrecord " +
				" where talker = ? and whos=? order by createtime desc limit ?,?)order by createtime asc";
		// The order must match the placeholders: talker, whos, then offset and count, even though
		// the method takes whos first.
		String[] selectionArgs = {talker,whos,String.valueOf(start), String.valueOf(num)};
		Cursor cursor = db.rawQuery(sql, selectionArgs);

		ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
		while(cursor.moveToNext()){
			ChatMessage cm = new ChatMessage();
			// The positional reads depend on the order of the inner select list; reordering its
			// columns breaks this mapping.
			cm.content = cursor.getString(0);
			cm.imgUrl = cursor.getString(1);
			cm.type = cursor.getInt(2);
			cm.status = cursor.getInt(3);
			cm.isSend = cursor.getInt(4);
			cm.createtime = cursor.getLong(5);
			cm.talker = cursor.getString(6);
			cm.msgId = cursor.getInt(7);
			cm.whos = cursor.getString(8);
			list.add(cm);
		}
		cursor.close();
		return list;
	}

	/**
	 * 清除未读消息状态
	 *
	 */
	public void clearUnreadNum(String talker, String whos){

		ContentValues values = new ContentValues();
		values.put("status", 0);
		// Only rows still at status 1 are touched, so a repeated call changes nothing.
		String whereClause = "talker=? and whos=? and status=1";
		String[] whereArgs = {talker,whos};
		db.update("chatrecord", values, whereClause, whereArgs);
	}

	/**
	 * query未读消息
	 *
	 */
	public ArrayList<ChatMessage> getUnreadMessage(String whos, String talker, int start, int num){

		// Opens the database through the helper rather than the shared field, and results stay
		// newest first, unlike getMessage.
		Cursor cursor = helper.getWritableDatabase().rawQuery("select content,imgUrl,type,status," +
				"isSend,createtime,talker,msgId ,whos from chatrecord where talker = ? and whos=? " +
				"and status=1 order by createtime desc limit ?,?",
				new String[] { talker,whos,String.valueOf(start), String.valueOf(num)});

		ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
		while(cursor.moveToNext()){
			ChatMessage cm = new ChatMessage();
			cm.content = cursor.getString(0);
			cm.imgUrl = cursor.getString(1);
			cm.type = cursor.getInt(2);
			cm.status = cursor.getInt(3);
			cm.isSend = cursor.getInt(4);
			cm.createtime = cursor.getLong(5);
			cm.talker = cursor.getString(6);
			cm.msgId = cursor.getInt(7);
			cm.whos = cursor.getString(8);
			list.add(cm);
		}
		cursor.close();
		return list;
	}

	public void insertMessage(ChatMessage cm){

		// msgId is not written, so any value in cm.msgId is ignored on insert.
		ContentValues values = new ContentValues();
		values.put("content", cm.content);
		values.put("imgUrl", cm.imgUrl);
		values.put("type", cm.type);
		values.put("status", cm.status);
		values.put("isSend", cm.isSend);
		values.put("createtime", cm.createtime);
		values.put("talker", cm.talker);
		values.put("whos", cm.whos);
		db.insert("chatrecord", null, values);
	}

	/**
	 * 插入聊天列表数据
	 *@param list  必须包含content,imgUrl,type,status,isSend,createtime,talker
	 */
	public void insertFriends(List<ChatMessage> list){
		// Stores each ChatMessage with the same fields as insertMessage, one insert per item and
		// with no transaction.
		for (ChatMessage cm : list) {
			ContentValues values = new ContentValues();
			values.put("content", cm.content);
			values.put("imgUrl", cm.imgUrl);
			values.put("type", cm.type);
			values.put("status", cm.status);
			values.put("isSend", cm.isSend);
			values.put("createtime", cm.createtime);
			values.put("talker", cm.talker);
			values.put("whos", cm.whos);
			db.insert("chatrecord", null, values);
		}
	}

	public int getUnreadNum(String talker, String whos){
		int num = 0;

		String sql = "select  count(msgId) num from chatrecord where whos=? and talker=? and status =1 ";
		String[] selectionArgs = { whos,talker };
		Cursor cursor = db.rawQuery(sql, selectionArgs);

		// count returns exactly one row even with no matches, so num ends as 0 when nothing is
		// unread.
		while (cursor.moveToNext()) {
			num = cursor.getInt(cursor.getColumnIndex("num"));
		}
		cursor.close();

		return num;
	}

	public int getAllUnreadNum(String whos) {
		int num = 0;

		String sql = "select count(msgId) num from chatrecord where whos=? and status =1 ";
		String[] selectionArgs = { whos };
		Cursor cursor = db.rawQuery(sql, selectionArgs);

		// Counts unread messages for whos across all talkers.
		while (cursor.moveToNext()) {
			num = cursor.getInt(cursor.getColumnIndex("num"));
		}
		cursor.close();
		return num;
	}
	public ArrayList<Map<String,Object>> getUnreadNum(String whos) {
		// A talker with no unread messages yields no row, so it is absent from the list rather
		// than mapped to 0.
		String sql = "select talker, count(msgId) num from chatrecord where whos=? and status =1 group by talker";
		String[] selectionArgs = { whos };
		Cursor cursor = db.rawQuery(sql, selectionArgs);

		ArrayList<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		while (cursor.moveToNext()) {
			int num = cursor.getInt(cursor.getColumnIndex("num"));
			String talker = cursor.getString(cursor.getColumnIndex("talker"));
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("talker", talker);
			map.put("num", num);
			list.add(map);
		}
		cursor.close();
		return list;
	}
	/**
	 * 清空聊天记录
	 *
	 */
	public void deleteMessage(){
		// Removes every row regardless of whos or talker.
		db.delete("chatrecord", null, null);
	}

	public void destory(){
		// A second call sees mdao null and does nothing; after this the next getInstance builds a
		// new instance with a newly opened database.
		if(mdao != null) {
			db.close();
			mdao = null;
		}
	}
}
