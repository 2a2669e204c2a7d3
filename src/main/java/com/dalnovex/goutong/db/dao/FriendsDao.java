/*
 * Stores and reads the user's friend list in friendstable, one row per username with avatar path,
 * mood, nickname, last chat time and unread count. Each FriendsDao takes the shared helper, and
 * every method fetches the writable database from it on each call, so instances can be created
 * freely. Reads map rows into FriendVo objects by column name. Writes copy the same fields from a
 * FriendVo into ContentValues, with updates and single deletes keyed on username.
 */
package com.dalnovex.goutong.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalnovex.goutong.db.DBOpenHelper;
import com.dalnovex.goutong.model.FriendVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 提供好友相关的业务接口
 */
public class FriendsDao {

	private DBOpenHelper helper;

	public FriendsDao(Context context){
		helper = DBOpenHelper.getInstance(context); // dbOpenHelper 是已经创建的helper
	}

	/**
	 * 根据nikename或username模糊查询好友
	 */
	public List<FriendVo> queryFriends(String str){
		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "select * from friendstable where username like ? or nikename like ? order by nikename asc";
		// The text is wrapped in % on both sides, so any substring of username or nikename matches
		// and an empty string matches every friend; % or _ inside str also act as wildcards, and a
		// null str becomes the literal text null.
		String pattern = "%" + str + "%";
		Cursor cursor = db.rawQuery(sql, new String[]{pattern,pattern});

		// Results are sorted by nikename, and no match gives an empty list, not null.
		List<FriendVo> list = new ArrayList<FriendVo>();
		while(cursor.moveToNext()){
			FriendVo friend = new FriendVo(cursor.getString(cursor.getColumnIndex("username")));
			friend.headurl = cursor.getString(cursor.getColumnIndex("headurl"));
			friend.mood = cursor.getString(cursor.getColumnIndex("mood"));
			friend.nikename = cursor.getString(cursor.getColumnIndex("nikename"));
			friend.lastChatTime = cursor.getLong(cursor.getColumnIndex("lastChatTime"));
			friend.unReadMsgNum = cursor.getInt(cursor.getColumnIndex("unReadMsgNum"));
			list.add(friend);
		}
		cursor.close();
		return list;
	}

	/**
	 * 根据通讯号查询好友信息
	 *
	 * @param userName
	 */
	public FriendVo queryFriend(String userName){
		FriendVo friend = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "select * from friendstable where username =?";
		Cursor cursor = db.rawQuery(sql, new String[]{userName});

		// If several rows share the username, the last one read wins; with no row the method
		// returns null.
		while(cursor.moveToNext()){
			friend = new FriendVo(cursor.getString(cursor.getColumnIndex("username")));
			friend.headurl = cursor.getString(cursor.getColumnIndex("headurl"));
			friend.mood = cursor.getString(cursor.getColumnIndex("mood"));
			friend.nikename = cursor.getString(cursor.getColumnIndex("nikename"));
			friend.lastChatTime = cursor.getLong(cursor.getColumnIndex("lastChatTime"));
			friend.unReadMsgNum = cursor.getInt(cursor.getColumnIndex("unReadMsgNum"));
		}
		cursor.close();
		return friend;
	}

	/**
	 * 插入好友信息
	 * @param obj
	 */
	public void insertFriends(FriendVo obj){
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("username", obj.username);
		values.put("headurl", obj.headurl);
		values.put("mood", obj.mood);
		values.put("nikename", obj.nikename);
		values.put("lastChatTime", obj.lastChatTime);
		values.put("unReadMsgNum", obj.unReadMsgNum);
		// SQLiteDatabase.insert signals failure by returning -1 instead of throwing, and that
		// result is discarded here.
		db.insert("friendstable", null, values);
	}

	/**
	 * 插入好友列表数据
	 *@param list   list中的对象必须包含username(通讯号),headurl(头像路径),
	 *mood(心情),nikename(昵称),lastChatTime(聊天时间),unReadMsgNum(未读消息数量)
	 */
	public void insertMessage(List<FriendVo> list){
		SQLiteDatabase db = helper.getWritableDatabase();

		// Each friend is inserted on its own with no enclosing transaction, so a failure part way
		// leaves the earlier rows stored.
		for (FriendVo obj : list) {
			ContentValues values = new ContentValues();
			values.put("username", obj.username);
			values.put("headurl", obj.headurl);
			values.put("mood", obj.mood);
			values.put("nikename", obj.nikename);
			values.put("lastChatTime", obj.lastChatTime);
			values.put("unReadMsgNum", obj.unReadMsgNum);
			db.insert("friendstable", null, values);
		}
	}

	/**
	 * 删除自己所有好友信息
	 */
	public void deleteFriends(){
		SQLiteDatabase db = helper.getWritableDatabase();
		// A null where clause and null arguments delete every row of the table.
		db.delete("friendstable", null,null);
		System.out.println("friendstable  delete!");
	}

	/**
	 * '删除一个好友
	 * @param username
	 */
	public void deleteFriend(String username){
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("friendstable","username=?", new String[]{username});
		System.out.println(username+" friendstable  delete!");
	}

	/**
	 * '删除一组好友
	 * @param usernames
	 */
	public void deleteFriend(String[] usernames){
		SQLiteDatabase db = helper.getWritableDatabase();
		// 每个通讯号对应一个占位符
		StringBuilder whereClause = new StringBuilder("username in (");
		for (int i = 0; i < usernames.length; i++) {
			whereClause.append(i > 0 ? ",?" : "?");
		}
		whereClause.append(")");
		db.delete("friendstable", whereClause.toString(),usernames);
		System.out.println(usernames.toString()+" friendstable  delete!");
	}

	/**
	 * '修改好友信息
	 * @remark obj 的使用方式同insertFriends的使用一致 
	 */
	public void modifyFriendInfo(FriendVo obj){
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("mood", obj.mood);
		values.put("headurl", obj.headurl);
		values.put("nikename", obj.nikename);
		values.put("lastChatTime", obj.lastChatTime);
		values.put("unReadMsgNum", obj.unReadMsgNum);
		// username serves only as the key and is not changed; if no row has that username nothing
		// is updated and no row is inserted.
		db.update("friendstable", values,"username =?",new String[]{obj.username});
	}
}
