/*
 * Stores and reads chat messages in the "message" table for the user that KFSettingsManager
 * reports. Every insert and every update stamps the "me" column with that user. The contains, list
 * and delete-by-name methods filter on it, together with the partner "name" where one is given.
 * The four add methods differ only in which compose helper builds their ContentValues. Writes go
 * through the inherited database field and list reads through databaseRO. The static methods
 * depend on mSettings, which only the constructor assigns, so an instance must be created before
 * any of them is called.
 */
package com.zaltetro.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 消息记录数据表操作类
 * 
 */
public class KFMessageDatabase extends KFDatabase {
	//配置信息（提供当前用户名）
	private static KFSettingsManager mSettings;
	
	/**
	 * Assigns the static mSettings shared by every static method, so each new instance replaces
	 * the settings object used by all callers.
	 */
	KFMessageDatabase(Context context){
		super(context);
		mSettings = KFSettingsManager.getSettingsManager(context);
	}
	
	/**
	 * SQLiteDatabase.insert returns -1 on failure, so true means one row was added; columns the
	 * helper does not fill, such as voiceLength and msgpacketid, stay null.
	 */
	public static boolean addMessage(String name,String time,String msg,int issend) {
		ContentValues values = composeValues(name, time, msg,issend);
		return database.insert("message", null, values) != -1;
	}
	
	public static boolean addMessageWithPacketId(String name,String time,String msg,int issend,String msgPacketId, int sendStatus) {
		ContentValues values = composeMsgPacketIDValues(name, time, msg,issend,msgPacketId, sendStatus);
		return database.insert("message", null, values) != -1;
	}
	
	public static boolean addVoiceMessage(String name,String time,String msg,String voiceLength,int issend) {
		ContentValues values = composeVoiceValues(name, time, msg,voiceLength,issend);
		return database.insert("message", null, values) != -1;
	}
	
	public static boolean addVoiceMessageWithPacketId(String name,String time,String msg,String voiceLength,int issend,String msgPacketId, int sendStatus) {
		ContentValues values = composeVoiceMsgPacketIDValues(name, time, msg,voiceLength,issend,msgPacketId, sendStatus);
		return database.insert("message", null, values) != -1;
	}
	
	/**
	 * Also used by updateMessageWithPacketId to rebuild a whole row. Unlike composeValues, it
	 * takes sendStatus from the caller instead of fixing it at 1.
	 */
	private static ContentValues composeMsgPacketIDValues(String name,String time,String msg,int issend,String msgPacketId,int sendStatus){
		ContentValues values = new ContentValues();
		
		values.put("me", mSettings.getUsername());		
		values.put("name", name);
		values.put("time", time);
		values.put("msg", msg);
		values.put("issend", issend);
		values.put("msgpacketid", msgPacketId);
		values.put("sendstatus", sendStatus);
		
		return values;
	}
	
	/**
	 * Plain text messages are written with sendstatus 1 and no packet id.
	 */
	private static ContentValues composeValues(String name,String time,String msg,int issend) {
		ContentValues values = new ContentValues();
		values.put("me", mSettings.getUsername());		
		values.put("name", name);
		values.put("time", time);
		values.put("msg", msg);
		values.put("issend", issend);
		values.put("sendstatus", 1);
		
		return values;
	}
	
	/**
	 * Same as composeMsgPacketIDValues, plus the voiceLength column for voice messages.
	 */
	private static ContentValues composeVoiceMsgPacketIDValues(String name,String time,String msg,String voiceLength,int issend,String msgPacketId,int sendStatus){
		ContentValues values = new ContentValues();
		
		values.put("me", mSettings.getUsername());		
		values.put("name", name);
		values.put("time", time);
		values.put("voiceLength",voiceLength);
		values.put("msg", msg);
		values.put("issend", issend);
		values.put("msgpacketid", msgPacketId);
		values.put("sendstatus", sendStatus);
		
		return values;
	}
	
	private static ContentValues composeVoiceValues(String name,String time,String msg,String voiceLength,int issend) {
		ContentValues values = new ContentValues();
		values.put("me", mSettings.getUsername());		
		values.put("name", name);
		values.put("time", time);
		values.put("voiceLength", voiceLength);
		values.put("msg", msg);
		values.put("issend", issend);
		values.put("sendstatus", 1);
		
		return values;
	}
	
	/**
	 * Matches the exact message text for the current user across all chat partners; one or more
	 * matching rows gives true.
	 */
	public static boolean containsMessage(String message) {
		String WHERE_CLAUSE = "me = ? and msg = ?";
		String[] WHERE_ARGS = new String[] { String.valueOf(mSettings.getUsername()), String.valueOf(message) };
		
		Cursor cursor = database.query("message", new String[] { "msg" }, WHERE_CLAUSE, WHERE_ARGS,null, null, null);
		
		int row = cursor.getCount();
		
		boolean contains;
		if (row >= 1) {
			contains = true;
		} else {
			contains = false;
		}
		
		cursor.close();
		
		return contains;
	}
	
	public static boolean deleteMessageById(int id) {
		// The id is written into the clause as a quoted literal, and no "me" filter applies, so
		// any user's row with that _id can be removed. The result is true only when exactly one
		// row was deleted.
		String WHERE_CLAUSE = "_id = '" + id + "'";
		return (database.delete("message", WHERE_CLAUSE, null) == 1);
	}
	
	public static boolean deleteMessages(String name) {
		// Removes the whole conversation between the current user and name; true if at least one
		// row went.
		String WHERE_CLAUSE = "me = ? and name = ?";
		String[] WHERE_ARGS = new String[] { String.valueOf(mSettings.getUsername()), String.valueOf(name) };
		return (database.delete("message", WHERE_CLAUSE, WHERE_ARGS) > 0);
	}

	public static ArrayList<KFChatEntity> getFullDatabase(String name) {
		
		ArrayList<KFChatEntity> entitys = new ArrayList<KFChatEntity>();
		
		String WHERE_CLAUSE = "me = ? and name = ?";
		String[] WHERE_ARGS = new String[] { String.valueOf(mSettings.getUsername()), String.valueOf(name) };
		
		// The cursor.getInt and getString indices below follow this projection order (0 = _id … 7
		// = sendstatus), so a column added here must be read at the matching index. There is no
		// ORDER BY, so rows come back in whatever order SQLite yields.
		Cursor cursor = databaseRO.query("message", new String[] { "_id", "name",
				"time", "msg", "voiceLength","issend","msgpacketid","sendstatus" }, WHERE_CLAUSE, WHERE_ARGS, null, null, null);

		
		int rows = cursor.getCount();
		// On an empty result moveToFirst fails, but rows is 0 so the loop body never runs.
		cursor.moveToFirst();
			
		for (int i = 0; i < rows; i++) {
			
			int tid = cursor.getInt(0);
			String tname = cursor.getString(1);
			String ttime = cursor.getString(2);
			String tmsg = cursor.getString(3);
			String tvoiceLength = cursor.getString(4);
			int tisSend = cursor.getInt(5);
			String tMsgPacketID = cursor.getString(6);
			int tSendStatus = cursor.getInt(7);
			
			KFChatEntity entity = new KFChatEntity(tid, tname, ttime, tmsg,tvoiceLength,tisSend);
			entity.setMsgpacketid(tMsgPacketID);
			entity.setSendStatus(tSendStatus);
			
			entitys.add(entity);
			cursor.moveToNext();
		}

		cursor.close();
		
		return entitys;

	}
	
	
	public static ArrayList<KFChatEntity> getMessages(String name, int offset,
			int rows) {
		ArrayList<KFChatEntity> entitys = new ArrayList<KFChatEntity>();

		String WHERE_CLAUSE = "me = ? and name = ?";
		String[] WHERE_ARGS = new String[] { String.valueOf(mSettings.getUsername()), String.valueOf(name) };
		
		// SQLite reads "offset,count" as skip-then-take. For example, offset 20 and rows 10 give
		// "20,10": skip the 20 latest messages by time and return the next 10.
		String LIMIT_CLAUSE = offset + "," + rows;
		Cursor cursor = databaseRO.query("message", new String[] { "_id", "name",
				"time", "msg", "voiceLength","issend","msgpacketid","sendstatus" }, WHERE_CLAUSE, WHERE_ARGS, null, null, "time desc", LIMIT_CLAUSE);
		
		int row = cursor.getCount();
		
		cursor.moveToFirst();
		
		for (int i = 0; i < row; i++) {
			
			int tid = cursor.getInt(0);
			String tname = cursor.getString(1);
			String ttime = cursor.getString(2);
			String tmsg = cursor.getString(3);
			String tvoiceLength = cursor.getString(4);
			int tisSend = cursor.getInt(5);
			String tMsgPacketID = cursor.getString(6);
			int tSendStatus = cursor.getInt(7);
			
			KFChatEntity entity = new KFChatEntity(tid, tname, ttime, tmsg,tvoiceLength,tisSend);
			entity.setMsgpacketid(tMsgPacketID);
			entity.setSendStatus(tSendStatus);
			
			entitys.add(entity);
			cursor.moveToNext();
		}

		cursor.close();
		
		// The page was fetched newest first. It is then reordered by KFChatEntity's natural
		// ordering before being returned.
		Collections.sort(entitys); 

		return entitys;
	}
	
	/**
	 * 更新聊天记录的发送状态（同时刷新消息时间）
	 * @param msgPacketId 消息包ID
	 * @param sendStatus 发送状态
	 */
	public static void updateMessageWithPacketId(String msgPacketId, int sendStatus) {
 		
		String WHERE_CLAUSE = "msgpacketid = ?";
		String[] WHERE_ARGS = new String[] { String.valueOf(msgPacketId) };
		 
		Cursor cursor = databaseRO.query("message", new String[] {"sendstatus", "name", "msg", "issend"}, WHERE_CLAUSE, WHERE_ARGS, null, null, null);
		
		// An unknown packet id leaves the table untouched.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}
		 
		String name = cursor.getString(cursor.getColumnIndex("name"));
		
		String msg = cursor.getString(cursor.getColumnIndex("msg"));
		
		int issend = cursor.getInt(cursor.getColumnIndex("issend"));
		
		// Rebuilds the row from the first match's name, msg and issend plus a fresh
		// KFUtils.getDate() time. The "me" column is rewritten to the current user, and
		// voiceLength is not in the values, so it keeps its stored value.
		ContentValues values = composeMsgPacketIDValues(name,KFUtils.getDate(), msg,issend, msgPacketId, sendStatus);
		
		// Applies to every row carrying this packet id, not only the one that was read.
		database.update("message", values, WHERE_CLAUSE, WHERE_ARGS);
		
		cursor.close();
	}
}
