package com.dalnovex.goutong.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.utils.DataUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * One SQLite helper per signed-in user, each on its own database file. getInstance swaps the
 * shared instance whenever the active profile's user changes; with no active user it falls back to
 * DEFAULT_DATABASE_NAME.
 */
public class GTMessageDBHelper extends BaseOpenDbHelper {

	private static final String TAG = "GTMessageDBHelper";
	private static final String DEFAULT_DATABASE_NAME = "default.db";
	/**
	 * Raising this value makes the base helper call updateDatabase and deleteOldData with each new
	 * version number. Each step must have a matching case in those switches, or it silently does
	 * nothing.
	 */
	private static final int DATABASE_VERSION = 13;
	private static GTMessageDBHelper sInstance = null;
	private String mDatabaseName;

	// Use this map to hold user name to database name mapping.
	private static Map<String, String> sNameMap = null;

	private GTMessageDBHelper(Context context, String databaseName) {
		super(context, databaseName, null, DATABASE_VERSION);

		mDatabaseName = databaseName;
	}

	/**
	 * Synchronized so two threads cannot both see a changed user and each build a helper for it.
	 * The profile lookup runs on every call, so each call costs one ContentResolver query.
	 */
	public static synchronized GTMessageDBHelper getInstance(Context context) {
		String currentName = connectDatabase(context);
		String oldName = null;
		// When currentName is empty, sInstance stays null and null is returned, so callers must
		// check for it.
		if (null == sInstance) {
			Log.d("sqlitelocked", TAG + " getInstance (null == sInstance)");
			if (false == TextUtils.isEmpty(currentName)) {
				sInstance = new GTMessageDBHelper(context, currentName);
			}
		}
		else {
			// If database name changed, we have to recreate instance.
			Log.d("sqlitelocked", TAG + " getInstance (null != sInstance)");
			oldName = sInstance.mDatabaseName;
			// The instance is replaced only when both names are non-empty and differ. Because
			// connectDatabase never returns an empty name, in practice any change of user,
			// including a sign-out to "default.db", closes the old helper first.
			if (false == TextUtils.isEmpty(currentName) && false == TextUtils.isEmpty(oldName) && false == currentName.equals(oldName)) {
				// Closing before the swap releases the old user's file. Any caller still holding
				// the old instance now holds a closed helper.
				sInstance.close();
				sInstance = new GTMessageDBHelper(context, currentName);
			}
		}
		
		return sInstance;
	}

	/**
	 * Maps the active user to a database file name and caches the result in sNameMap, so the hash
	 * is worked out once per user per process. The map is only reached from the synchronized
	 * getInstance.
	 */
	private static String connectDatabase(Context context) {
		if (null == sNameMap) {
			sNameMap = new HashMap<String, String>();
		}

		String userName = null;
		Uri uri = Uri.withAppendedPath(DBTableProfile.URI_PROFILE, "active");
		String[] projection = new String[] { "user_id" };
		Cursor cursor = context.getContentResolver().query(uri, projection,
				null, null, null);
		if (cursor != null) {
			// An empty cursor, a null cursor or no active profile all leave userName null, which
			// selects the default database.
			if (cursor.moveToFirst()) {
				userName = cursor.getString(cursor.getColumnIndex("user_id"));
			}
			cursor.close();
		}

		String currentName = null;
		if (!TextUtils.isEmpty(userName)) {
			currentName = sNameMap.get(userName);
			// getMD5 may return an empty value. processFileName is then the fallback, so the name
			// still comes from the user id. The cached value is reused on later calls even if it
			// came from the fallback.
			if (TextUtils.isEmpty(currentName)) {
				currentName = DataUtil.getMD5(userName);
				if (TextUtils.isEmpty(currentName)) {
					currentName = FileUtil.processFileName(userName);
				}
				sNameMap.put(userName, currentName);
			}
		}
		else {
			currentName = DEFAULT_DATABASE_NAME;
		}
		
		return currentName;
	}
	
	/**
	 * Ties a message_threads row to the inserted or updated message by peer. It is used as a WHERE
	 * clause inside the triggers, so no thread row is touched when none exists for that peer.
	 */
	private String createRelativeClause() {
		return "peer" + "=NEW." + "peer";
	}
	
	/**
	 * Trigger guard. It stops messages with a NULL or empty peer from updating any thread.
	 */
	private String createPeerNotNullClause() {
		return "NEW." + "peer" + 
				" IS NOT null AND NEW." + "peer" + "!=''";
	}
	
	/**
	 * Copies the new message's fields into the thread's lm_* columns and marks the thread active.
	 * The column order must match the message table built in createTableMessages. Pairs are joined
	 * with commas, and the last pair has no trailing comma.
	 */
	private String createThreadColumnsStringWithoutId() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("peer" + "=NEW." + "peer").append(",");
		buffer.append("is_active" + "=1").append(",");
		buffer.append("lm_message_type" + "=NEW." + "message_type").append(",");
		buffer.append("lm_sr_time" + "=NEW." + "sr_time").append(",");
		buffer.append("lm_sr_type" + "=NEW." + "sr_type").append(",");
		buffer.append("lm_state" + "=NEW." + "state").append(",");
		buffer.append("lm_is_read" + "=NEW." + "is_read").append(",");
		buffer.append("lm_text_content" + "=NEW." + "text_content").append(",");
		buffer.append("lm_media_url" + "=NEW." + "media_url").append(",");
		buffer.append("lm_local_path" + "=NEW." + "local_path").append(",");
		buffer.append("lm_duration" + "=NEW." + "duration").append(",");
		buffer.append("lm_is_played" + "=NEW." + "is_played").append(",");
		buffer.append("lm_file_size" + "=NEW." + "file_size").append(",");
		buffer.append("lm_thumbnail_path" + "=NEW." + "thumbnail_path").append(",");
		buffer.append("lm_name" + "=NEW." + "name").append(",");
		buffer.append("lm_description" + "=NEW." + "description").append(",");
		buffer.append("lm_message_oid" + "=NEW." + "message_oid");
		return buffer.toString();
	}
	
	/**
	 * Builds an UPDATE statement for use inside a trigger body. It points last_message_id at the
	 * row just inserted, so a thread always shows the message inserted last, whatever its sr_time.
	 */
	private String createUpdateThreadNonCountColumnSqlForInsert() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("UPDATE ").append("message_threads");
		buffer.append(" SET ");
		buffer.append("last_message_id" + "=NEW._id").append(",");
		buffer.append(createThreadColumnsStringWithoutId());
		buffer.append(" WHERE ").append(createRelativeClause()).append(";");
		return buffer.toString();
	}
	
	@Override
	protected void createTables(SQLiteDatabase db) {
		createTableFriends(db);
		createTableMessageThreads(db);
		createTableQuestion(db);
		createTableQuestionThreads(db);
		createTableMyQuestionThreads(db);
		createViewMessageThreads(db);
		createTableNotifications(db);
		createTableProperties(db);
		createTableJokes(db);
		createTableGifts(db);
		createTableContacts(db);
		createTableVerify(db);
		createTableCityContact(db);
		createTableCityService(db);
		createTableCityQuestionThread(db);		
		createTableCityAnswer(db);
		createTableLikeTag(db);
		createTableMainQuestionThread(db);
	}
	
	private void createTableFriends(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("friends").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");				// INTEGER PRIMARY KEY column1, it is ID to the row
		buffer.append("system_user_id").append(" TEXT NOT NULL,");						// TEXT column2, User ID, NOT NULL
		// friend_jid is UNIQUE, so inserting a second row with the same jid fails unless the
		// caller uses a conflict strategy.
		buffer.append("friend_jid").append(" TEXT UNIQUE NOT NULL,");					// TEXT column3, Friend JID, UNIQUE,  NOT NULL
		buffer.append("nick_name").append(" TEXT,");										// TEXT column4, User Nick Name
		buffer.append("nick_name_key").append(" TEXT,");							// TEXT column5, The key of User Nick Name
		buffer.append("msisdn").append(" TEXT,");										// TEXT column6, User Phone Number
		buffer.append("communication_id").append(" TEXT,");						// TEXT column7, User Communication ID
		buffer.append("thumbnail_path").append(" TEXT,"); 						// TEXT column8, User Thumbnail Path
		buffer.append("status").append(" INTEGER NOT NULL,");							// INTEGER column9, Friend Status, NOT NULL
		buffer.append("presence").append(" INTEGER DEFAULT 0,");						// INTEGER column10, Friend Presence, default 0
		buffer.append("country").append(" TEXT,");										// TEXT column11, Country
		buffer.append("is_valid").append(" INTEGER,");									// INTEGER column12, Whether User is valid
		buffer.append("isBlocked").append(" INTEGER,");									// INTEGER column13, Whether User is blocked
		buffer.append("invite_time").append(" INTEGER,");								// INTEGER column14, The time of invitation
		buffer.append("isSystemFriend").append(" INTEGER,");							// INTEGER column15, Whether is System Friend
		buffer.append("isQuestionFriend").append(" INTEGER,");							// INTEGER column16, Whether is Question Friend
		buffer.append("questionStatus").append(" INTEGER,");							// INTEGER column17, Question Status
		buffer.append("is_read").append(" INTEGER,");									// INTEGER column18, Read Flag
		buffer.append("gender").append(" INTEGER,");										// INTEGER column19, Gender
		buffer.append("data1").append(" INTEGER,");										// INTEGER column20
		buffer.append("data2").append(" INTEGER,");										// INTEGER column21
		buffer.append("data3").append(" TEXT,");											// TEXT column22
		buffer.append("data4").append(" TEXT");											// TEXT column23
		buffer.append(");");
		db.execSQL(buffer.toString());
	}
	private void createTableMyQuestionThreads(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("myquestion_thread").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");				// INTEGER PRIMARY KEY column1, it is ID to the row  	 	
		buffer.append("peer").append(" TEXT,");												// TEXT column2, Peer
		buffer.append("system_user_id").append(" TEXT,");									// TEXT column3, System User ID
		buffer.append("nick_name").append(" TEXT,");											// TEXT column4, User Nick Name
		buffer.append("owner_msisdn").append(" TEXT,");												// TEXT column5, User Phone Number 
		buffer.append("created_time").append(" TEXT,");										// TEXT column6, Created Time
		buffer.append("unread_count").append(" INTEGER,");									// INTEGER column7, The number of unread messages        
		buffer.append("owner_avatar_path").append(" TEXT,"); 											// TEXT column8, User Avatar Path 
		buffer.append("question_title").append(" TEXT,"); 									// TEXT column9, Question Title 
		buffer.append("last_text_content").append(" TEXT,");									// TEXT column10, Last Text Content
		buffer.append("modified_time").append(" TEXT,");									// TEXT column11, Modified Time
		buffer.append("sort_time").append(" TEXT,");									// TEXT column12, Sort Time
		buffer.append("last_answer_id").append(" INTEGER,");									// INTEGER column13, Last Answer ID
		buffer.append("is_my_question").append(" INTEGER,");									// INTEGER column14, Is my question
		buffer.append("question_status").append(" INTEGER,");									// INTEGER column15, Question Status
		buffer.append("have_requested").append(" INTEGER");	 						// INTEGER column16, Have been requested
		buffer.append(");");
		db.execSQL(buffer.toString());
	}
		
	
	private void createTableQuestionThreads(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("question_thread").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");				// INTEGER PRIMARY KEY column1, it is ID to the row  	 	
		buffer.append("peer").append(" TEXT,");												// TEXT column2, Peer
		buffer.append("system_user_id").append(" TEXT,");									// TEXT column3, System User ID
		buffer.append("nick_name").append(" TEXT,");											// TEXT column4, User Nick Name
		buffer.append("owner_msisdn").append(" TEXT,");												// TEXT column5, User Phone Number 
		buffer.append("created_time").append(" TEXT,");										// TEXT column6, Created Time
		buffer.append("unread_count").append(" INTEGER,");									// INTEGER column7, The number of unread messages        
		buffer.append("owner_avatar_path").append(" TEXT,"); 											// TEXT column8, User Avatar Path 
		buffer.append("question_title").append(" TEXT,"); 									// TEXT column9, Question Title 
		buffer.append("last_text_content").append(" TEXT,");									// TEXT column10, Last Text Content
		buffer.append("modified_time").append(" TEXT,");									// TEXT column11, Modified Time
		buffer.append("sort_time").append(" TEXT,");									// TEXT column12, Sort Time
		buffer.append("last_answer_id").append(" INTEGER,");								// INTEGER column13, Last Answer ID
		buffer.append("is_my_question").append(" INTEGER,");								// INTEGER column14, Is my question
		buffer.append("question_status").append(" INTEGER,");								// INTEGER column15, Question Status
		buffer.append("have_requested").append(" INTEGER");	 						// INTEGER column16, Have been requested
		buffer.append(");");
		db.execSQL(buffer.toString());
	}
	
	private void createTableMessageThreads(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("message_threads").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");				// INTEGER PRIMARY KEY column1, it is ID to the row
		buffer.append("peer").append(" TEXT NOT NULL,");										// TEXT column2, Peer, NOT NULL.
		buffer.append("last_message_id").append(" INTEGER,");								// INTEGER column3, The id of last message
		// NOT NULL with no default, so every insert must give unread_count. The triggers only add
		// to or subtract from it and never create the row.
		buffer.append("unread_count").append(" INTEGER NOT NULL,");								// INTEGER column4, The number of unread messages
		buffer.append("is_active").append(" INTEGER,");										// INTEGER column5, Whether is active now
		buffer.append("lm_message_type").append(" INTEGER,");								// INTEGER column6, Last Message's Type
		buffer.append("lm_sr_time").append(" INTEGER,");									// INTEGER column7, Last Message's sent or received time
		buffer.append("lm_sr_type").append(" INTEGER,");									// INTEGER column8, Last Message's Direction
		buffer.append("lm_state").append(" INTEGER,");									// INTEGER column9, Last Message's State
		buffer.append("lm_is_read").append(" INTEGER,");									// INTEGER column10, Last Message's Read Flag
		buffer.append("lm_text_content").append(" TEXT,");									// TEXT column11, Last Message's text content
		buffer.append("lm_media_url").append(" TEXT,");									// TEXT column12, Last Message's media URL
		buffer.append("lm_local_path").append(" TEXT,");									// TEXT column13, Last Message's local path
		buffer.append("lm_duration").append(" INTEGER,");									// INTEGER column14, Last Message's duration
		buffer.append("lm_is_played").append(" INTEGER,");									// INTEGER column15, Played Flag
		buffer.append("lm_file_size").append(" INTEGER,");									// INTEGER column16, File size
		buffer.append("lm_thumbnail_path").append(" TEXT,");								// TEXT column17, Thumbnail path
		// lm_name is declared INTEGER while the message's name column it copies is also INTEGER.
		// Through SQLite's type affinity, text stored here may be kept as text.
		buffer.append("lm_name").append(" INTEGER,");										// INTEGER column18, Name
		buffer.append("lm_description").append(" TEXT,");									// TEXT column19, Description
		buffer.append("lm_message_oid").append(" INTEGER,");								// INTEGER column20, Last Message's oid
		buffer.append("is_top").append(" INTEGER,");										// INTEGER column21, The thread is top or not
		buffer.append("data1").append(" INTEGER,");										// INTEGER column22
		buffer.append("data2").append(" INTEGER,");										// INTEGER column23
		buffer.append("data3").append(" TEXT,");											// TEXT column24
		buffer.append("data4").append(" TEXT");											// TEXT column25
		buffer.append(");");
		db.execSQL(buffer.toString());
	}
	
	/**
	 * The view lists only threads whose peer matches a friend's system_user_id, where the thread
	 * is active and the friend is valid. A thread with no matching friend row is hidden, not
	 * dropped. Column aliases such as rs_time and screen_name are the names readers of the view
	 * depend on.
	 */
	private void createViewMessageThreads(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		
		StringBuffer viewResSql = new StringBuffer();
		// Select statement
		viewResSql.append("SELECT ");
		viewResSql.append("message_threads").append(".").append("_id").append(" AS ").append("_id").append(",");
		viewResSql.append("message_threads").append(".").append("peer").append(" AS ").append("peer").append(",");
		viewResSql.append("friends").append(".").append("system_user_id").append(" AS ").append("system_user_id").append(",");
		viewResSql.append("friends").append(".").append("thumbnail_path").append(" AS ").append("friend_icon_path").append(",");
		viewResSql.append("friends").append(".").append("nick_name").append(" AS ").append("screen_name").append(",");
		viewResSql.append("friends").append(".").append("presence").append(" AS ").append("presence").append(",");
		viewResSql.append("message_threads").append(".").append("last_message_id").append(" AS ").append("last_message_id").append(",");
		viewResSql.append("message_threads").append(".").append("lm_state").append(" AS ").append("last_message_state").append(",");
		viewResSql.append("message_threads").append(".").append("unread_count").append(" AS ").append("unread_count").append(",");
		viewResSql.append("message_threads").append(".").append("lm_message_type").append(" AS ").append("message_type").append(",");
		viewResSql.append("message_threads").append(".").append("lm_sr_time").append(" AS ").append("rs_time").append(",");
		viewResSql.append("message_threads").append(".").append("lm_text_content").append(" AS ").append("text_content").append(",");
		viewResSql.append("message_threads").append(".").append("lm_media_url").append(" AS ").append("media_url").append(",");
		viewResSql.append("message_threads").append(".").append("lm_local_path").append(" AS ").append("local_path").append(",");
		
		viewResSql.append("friends").append(".").append("isSystemFriend").append(" AS ").append("isSystemFriend").append(",");		
		
		viewResSql.append("friends").append(".").append("isQuestionFriend").append(" AS ").append("isQuestionFriend").append(",");		
		viewResSql.append("friends").append(".").append("questionStatus").append(" AS ").append("questionStatus").append(",");		
		viewResSql.append("message_threads").append(".").append("lm_duration").append(" AS ").append("duration").append(",");
		viewResSql.append("message_threads").append(".").append("is_top").append(" AS ").append("is_top").append(",");
		viewResSql.append("message_threads").append(".").append("lm_thumbnail_path").append(" AS ").append("thumbnail_path");

		viewResSql.append(" FROM ").append("message_threads");
		viewResSql.append(" INNER JOIN ").append("friends").append(" ON (");
		viewResSql.append("friends").append(".").append("system_user_id").append("=").append("message_threads").append(".").append("peer");
		viewResSql.append(" AND ").append("message_threads").append(".").append("is_active").append("=1");
		viewResSql.append(" AND ").append("friends").append(".").append("is_valid").append("=1").append(");");
		
		buffer.append("CREATE VIEW IF NOT EXISTS ").append("view_message_threads").append(" AS ").append(viewResSql);
		db.execSQL(buffer.toString());
	}
	

	/*
	 * Here we use trigger to update數據
	 * Please note: we don't trying fetching the last message row with the
	 * specific per to update thread columns, instead, we assuming:
	 * 1. Message with the specific row id has already been insert success
	 * 2. The specific row is latest compared to other message with same peer
	 * 3. It is a new message which corresponding THREAD still not exist, or
	 *    it is normal insert
	 */
	protected boolean createTriggerInsertMessage(SQLiteDatabase db, String tableName) {
		// Returns false instead of throwing, so createTableMessages can drop the half-built table.
		if (null == db || TextUtils.isEmpty(tableName)) {
			return false;
		}
		
		// Create update thread count trigger
		StringBuffer buffer = new StringBuffer();
		StringBuffer bufferT = new StringBuffer();
		buffer.append("CREATE TRIGGER IF NOT EXISTS trigger_insert_message_update_thread_count_").append(tableName);
		buffer.append(" AFTER INSERT ON ").append(tableName);
		buffer.append(" WHEN ").append(createPeerNotNullClause());
		buffer.append(" BEGIN ");
		
		// Update statement
		bufferT.append("UPDATE ").append("message_threads");
		// Raises unread_count by 1 when the new message has is_read 0, and by 0 when is_read is 1.
		// For example, 3 unread plus an unread insert gives 3+(1-0)=4. A NULL is_read makes the
		// whole expression NULL, so the count becomes NULL.
		bufferT.append(" SET ").append("unread_count").append("=");
		bufferT.append("unread_count").append("+(1-NEW.").append("is_read").append(")");
		bufferT.append(" WHERE ").append(createRelativeClause()).append(";");
		String sqlInsert = bufferT.toString();
		buffer.append(sqlInsert);
		buffer.append(" END;");
		String sqlInsertCount = buffer.toString();
		
		// Create update thread non-count column trigger
		buffer = new StringBuffer();
		// A second, separate AFTER INSERT trigger for the non-count columns. SQLite does not
		// promise an order between the two triggers, and neither one depends on the other.
		buffer.append("CREATE TRIGGER IF NOT EXISTS trigger_insert_message_update_thread_noncount_").append(tableName);
		buffer.append(" AFTER INSERT ON ").append(tableName);
		buffer.append(" WHEN ").append(createPeerNotNullClause());
		buffer.append(" BEGIN ");

		// Update statement
		buffer.append(createUpdateThreadNonCountColumnSqlForInsert());
		buffer.append(" END;");
		String sqlInsertNonCount = buffer.toString();

		// Both triggers use IF NOT EXISTS, so calling this again on an existing table does
		// nothing.
		db.execSQL(sqlInsertCount);
		db.execSQL(sqlInsertNonCount);
		
		return true;
	}

	/**
	 * Keeps unread_count in step when a message's is_read changes. Marking a message read (0 to 1)
	 * gives count-(1-0), one fewer. Setting it back to unread adds one. An update that does not
	 * change is_read leaves the count as it is but still copies state into lm_state, even when the
	 * updated message is not the thread's last one.
	 */
	protected boolean createTriggerUpdateMessage(SQLiteDatabase db, String tableName) {
		if (null == db || TextUtils.isEmpty(tableName)) {
			return false;
		}
		
		StringBuffer buffer = new StringBuffer();
		StringBuffer bufferT = new StringBuffer();
		buffer.append("CREATE TRIGGER IF NOT EXISTS trigger_update_message_update_thread_count_").append(tableName);
		buffer.append(" AFTER UPDATE ON ").append(tableName);
		buffer.append(" WHEN ").append(createPeerNotNullClause());
		buffer.append(" BEGIN ");
		
		// Update statement
		bufferT.append("UPDATE ").append("message_threads");		
		bufferT.append(" SET ").append("lm_state").append("=NEW.").append("state").append(",");		
		bufferT.append("unread_count").append("=");
		bufferT.append("unread_count").append("-");
		bufferT.append("(NEW.").append("is_read").append("-OLD.").append("is_read").append(")");
		bufferT.append(" WHERE ").append(createRelativeClause()).append(";");
		String sqlUpdate = bufferT.toString();
		buffer.append(sqlUpdate);
		buffer.append(" END;");
		String sqlUpdateCount = buffer.toString();
		
		db.execSQL(sqlUpdateCount);
		
		return true;
	}
	
	// 当city_question_thread表的行数大于100时，删除最新100条之外的紧急求助记录
	protected boolean createTriggerInsertSosQuestion(SQLiteDatabase db) {
		if (null == db ) {
			return false;
		}
		// LIMIT (row count) OFFSET 100 means "every row after the first 100". With 130 SOS rows,
		// the 30 with the lowest _id are deleted.
		String createTigger = "CREATE TRIGGER IF NOT EXISTS trigger_insert_sos_question_delete_old_data" + "city_question_thread"
				+ " AFTER INSERT ON " + "city_question_thread" +
				" WHEN " + startTriggerONSOs() + 
				" BEGIN DELETE FROM " +
				" " + "city_question_thread" + " WHERE _id IN (SELECT _id FROM " + "city_question_thread" + " WHERE "+ "is_sos" + " = 1  ORDER BY _id DESC LIMIT (SELECT COUNT(_id) FROM " + "city_question_thread" + ") OFFSET 100); " +
				"END;";
		db.execSQL(createTigger);
		return true;
	}
	
	// 当main_city_question_thread表的行数大于100时，只保留最新的100条
	protected boolean createTriggerInsertMainQuestion(SQLiteDatabase db) {
		if (null == db ) {
			return false;
		}
		String createTigger = "CREATE TRIGGER IF NOT EXISTS trigger_insert_mian_question_delete_old_data" + "main_city_question_thread"
				+ " AFTER INSERT ON " + "main_city_question_thread" +
				" WHEN " + startTriggerONMainQuestion() + 
				" BEGIN DELETE FROM " +
				" " + "main_city_question_thread" + " WHERE _id IN (SELECT _id FROM " + "main_city_question_thread" +  " ORDER BY _id DESC LIMIT (SELECT COUNT(_id) FROM " + "main_city_question_thread" + ") OFFSET 100); " +
				"END;";
		db.execSQL(createTigger);
		return true;
	}
	
	// 触发器的执行条件：表中数据大于100条时才执行
	private String startTriggerONSOs(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(" ").append("(SELECT COUNT(_id) FROM ").append("city_question_thread").append(")>").append(" 100");
		return buffer.toString();
	}
	
	private String startTriggerONMainQuestion(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(" ").append("(SELECT COUNT(_id) FROM ").append("main_city_question_thread").append(")>").append(" 100");
		return buffer.toString();
	}
	
	/**
	 * tableName goes straight into the SQL text, so it must be a plain identifier.
	 */
	protected boolean deleteTable(SQLiteDatabase db, String tableName) {
		if (null == db || TextUtils.isEmpty(tableName)) {
			return false;
		}

		// Drop table statement
		String sql = "DROP TABLE IF EXISTS " + tableName;
		Log.w(TAG, "Delete table: " + tableName);
		db.execSQL(sql);
		
		return true;
	}

	/**
	 * Builds a per-conversation message table under a name the caller chooses, then adds its two
	 * insert triggers and its update trigger. If trigger creation reports failure, the table is
	 * dropped so no table exists without its thread triggers. An execSQL error throws instead of
	 * returning false.
	 */
	protected boolean createTableMessages(SQLiteDatabase db, String tableName) {
		if (TextUtils.isEmpty(tableName)) {
			Log.w(TAG, "An message table without valid table name can not be created.");
			return false;
		}
		else {
			Log.d(TAG, "Create table: " + tableName);
		}
		
		StringBuffer buffer = new StringBuffer();
		// The column names here (peer, is_read, state and the fields copied into lm_*) are the
		// names the triggers refer to through NEW and OLD. Renaming one breaks the trigger SQL
		// when it fires.
		buffer.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");				// INTEGER PRIMARY KEY column1, it is ID to the row  	 
		buffer.append("peer").append(" TEXT,");											// TEXT column2, Peer
		buffer.append("created_time").append(" TEXT,");									// TEXT column3, Created Time
		buffer.append("message_type").append(" INTEGER NOT NULL,");						// INTEGER column4, Message Type
		buffer.append("sr_time").append(" INTEGER,");									// INTEGER column5, The time of message sent or received
		buffer.append("sr_type").append(" INTEGER,");									// INTEGER column6, Message Direction
		buffer.append("state").append(" INTEGER NOT NULL,");								// INTEGER column7, Sending State
		buffer.append("is_read").append(" INTEGER,");									// INTEGER column8, Read Flag
		buffer.append("text_content").append(" TEXT,");									// TEXT column9, Text content
		buffer.append("media_url").append(" TEXT,");									// TEXT column10, URL of media
		buffer.append("local_path").append(" TEXT,");									// TEXT column11, Local path of media
		buffer.append("duration").append(" INTEGER,");									// INTEGER column12, Media duration
		buffer.append("is_played").append(" INTEGER,");									// INTEGER column13, Played Flag
		buffer.append("file_size").append(" INTEGER,");									// INTEGER column14, File Size
		buffer.append("thumbnail_path").append(" TEXT,"); 								// TEXT column15, Thumbnail path
		buffer.append("photo_path").append(" TEXT,");									// TEXT column16, Photo path
		buffer.append("name").append(" INTEGER,");										// INTEGER column17, Name
		buffer.append("description").append(" TEXT,");									// TEXT column18, Description
		buffer.append("message_oid").append(" INTEGER,");								// INTEGER column19, Message oid
		buffer.append("data1").append(" INTEGER,");										// INTEGER column20
		buffer.append("data2").append(" INTEGER,");										// INTEGER column21
		buffer.append("data3").append(" TEXT,");										// TEXT column22
		buffer.append("data4").append(" TEXT");											// TEXT column23
		buffer.append(");");
		
		// 执行创建表数据库sql语句
		db.execSQL(buffer.toString());
		
		// Create trigger for table
		// 执行创建触发器语句
		if (false == createTriggerInsertMessage(db, tableName) 
				|| false == createTriggerUpdateMessage(db, tableName)) {
			Log.w(TAG, "Create trigger for message table " + tableName + " failed, table will be deleted.");
			deleteTable(db, tableName);
			return false;
		}
		
		return true;
	}

	/*
	 * mNotifications table
	 */
	private void createTableNotifications(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("notifications").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");		// INTEGER PRIMARY KEY column1, it is ID to the row
		buffer.append("type").append(" INTEGER NOT NULL,");						// INTEGER column2, Notification Type
		buffer.append("content").append(" TEXT,");								// TEXT column3, Content of Notification
		buffer.append("receive_time").append(" INTEGER NOT NULL,");				// INTEGER column4, Time of Notification received
		buffer.append("is_read").append(" INTEGER NOT NULL,");					// INTEGER column5, Read Flag
		buffer.append("relative_key").append(" TEXT,");							// TEXT column6, Relative Key
		buffer.append("relative_id").append(" INTEGER,");							// INTEGER column7, Relative ID
		buffer.append("data1").append(" INTEGER,");								// INTEGER column8
		buffer.append("data2").append(" INTEGER,");								// INTEGER column9
		buffer.append("data3").append(" TEXT,");									// TEXT column10
		buffer.append("data4").append(" TEXT");									// TEXT column11
		buffer.append(");");
		db.execSQL(buffer.toString());
	}
	
	/*
	 * mProperties table
	 */
	private void createTableProperties(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("properties").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");			// INTEGER PRIMARY KEY column1, it is ID to the row
		buffer.append("prop_key").append(" TEXT NOT NULL UNIQUE,"); 					// TEXT column2, property key
		buffer.append("prop_string_value").append(" TEXT,");							// TEXT column3, property string value
		buffer.append("prop_int_value").append(" INTEGER,");							// INTEGER column4, property integer value
		buffer.append("prop_real_value").append(" REAL,");							// REAL column5, property real value
		buffer.append("data1").append(" INTEGER,");									// INTEGER column6
		buffer.append("data2").append(" INTEGER,");									// INTEGER column7
		buffer.append("data3").append(" TEXT,");										// TEXT column8
		buffer.append("data4").append(" TEXT");										// TEXT column9
		buffer.append(");");
		db.execSQL(buffer.toString());
	}
	
	/*
	 * 创建jokes表
	 */
	private void createTableJokes(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append("jokes").append(" ( ");
		buffer.append("create_time").append(" Long NOT NULL , ");
		buffer.append("title").append(" varchar , ");
		// joke_id is the primary key, so inserting a joke that is already stored fails unless the
		// caller uses a conflict strategy.
		buffer.append("joke_id").append(" varchar PRIMARY KEY , ");
		buffer.append("content").append(" varchar , ");
		buffer.append("img_url").append(" varchar , ");
		buffer.append("read_flag").append(" varchar , ");
		buffer.append("user_id").append(" varchar );");
		LogUtil.log(TAG, buffer.toString());
		db.execSQL(buffer.toString());
	}
	
	/*
	 * 创建gifts表
	 */
	private void createTableGifts(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append("gifts").append(" ( ");
		buffer.append("winprize_time").append(" varchar NOT NULL , ");
		buffer.append("activity_id").append(" INTEGER , ");
		buffer.append("prize_certificatenum").append(" varchar PRIMARY KEY , ");
		buffer.append("prize_name").append(" varchar , ");
		buffer.append("id").append(" INTEGER , ");
		buffer.append("prize_description").append(" varchar , ");
		buffer.append("winprize_description").append(" varchar , ");
		buffer.append("prize_id").append(" INTEGER , ");
		buffer.append("prize_cost").append(" INTEGER , ");
		buffer.append("img_url").append(" varchar , ");
		buffer.append("read_flag").append(" INTEGER , ");
		buffer.append("prize_end_date").append(" varchar , ");
		buffer.append("prize_start_date").append(" varchar , ");
		buffer.append("nick_name").append(" varchar , ");
		buffer.append("phone_num").append(" varchar , ");
		buffer.append("expiry_date").append(" varchar , ");
		buffer.append("certificatenum_url").append(" varchar , ");
		buffer.append("expiry_result").append(" varchar , ");
		buffer.append("user_id").append(" varchar , ");
		buffer.append("is_virtual").append(" INTEGER  );");
		LogUtil.log(TAG, buffer.toString());
		db.execSQL(buffer.toString());
	}
	
	/*
	 * 创建contacts表
	 */
	private void createTableContacts(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("contacts").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		buffer.append("contact_id").append(" Long,");
		buffer.append("contact_name").append(" TEXT,");
		buffer.append("contact_name_key").append(" TEXT,");
		buffer.append("msisdn").append(" TEXT,");
		buffer.append("is_user").append(" INTEGER,");
		buffer.append("is_matched").append(" INTEGER,");
		buffer.append("is_friend").append(" INTEGER");
		buffer.append(");");
		db.execSQL(buffer.toString());
	}
	
	/*
	 * 创建verifymsg表
	 */
	private void createTableVerify(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append("verifymsg").append(" ( ");
		buffer.append("peer").append(" varchar,");
		buffer.append("verify_msg").append(" varchar,");
		buffer.append("msg_time").append(" varchar );");
		LogUtil.log(TAG, buffer.toString());
		db.execSQL(buffer.toString());
	}
	
	/*
	 * 创建question表
	 */
	private void createTableQuestion(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("question").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");				// INTEGER PRIMARY KEY column1, it is ID to the row  	 
		buffer.append("peer").append(" TEXT,");											// TEXT column2, Peer
		buffer.append("answer_id").append(" INTEGER,");
		buffer.append("system_user_id").append(" TEXT,");									// TEXT column4, System User ID
		buffer.append("nick_name").append(" TEXT,");										// TEXT column5, User Nick Name
		buffer.append("owner_msisdn").append(" TEXT,");										// TEXT column6, User Phone Number 

		buffer.append("created_time").append(" TEXT,");								// TEXT column7, Created Time
		buffer.append("sr_type").append(" INTEGER,");								// INTEGER column8, Message Direction
		buffer.append("is_read").append(" INTEGER,");									// INTEGER column9, Read Flag
		buffer.append("owner_avatar_path").append(" TEXT,"); 									// TEXT column10, User Avatar Path 
		buffer.append("text_content").append(" TEXT,");								// TEXT column11, Text Content
		buffer.append("data1").append(" INTEGER,");									// INTEGER column12
		buffer.append("data2").append(" INTEGER,");									// INTEGER column13
		buffer.append("data3").append(" TEXT,");										// TEXT column14
		buffer.append("data4").append(" TEXT");											// TEXT column15
		buffer.append(");");
		db.execSQL(buffer.toString());
	}
	
	
	private void createTableCityQuestionThread(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("city_question_thread").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");				// INTEGER PRIMARY KEY column1, it is ID to the row  	 	
		buffer.append("peer").append(" TEXT,");												// TEXT column2, Peer
		buffer.append("system_user_id").append(" TEXT,");									// TEXT column3, System User ID
		buffer.append("question_title").append(" TEXT,");									// TEXT column4, Question Title
		buffer.append("review_status").append(" INTEGER,");
		buffer.append("unread_count").append(" INTEGER,");
		buffer.append("created_time").append(" TEXT,");
		buffer.append("solve_status").append(" INTEGER,");
		buffer.append("price").append(" INTEGER,");
		buffer.append("nick_name").append(" TEXT,"); 
		buffer.append("owner_msisdn").append(" TEXT,"); 
		buffer.append("owner_avatar_path").append(" TEXT,"); 
		buffer.append("owner_address").append(" TEXT,"); 
		buffer.append("modified_time").append(" TEXT,");
		buffer.append("sort_time").append(" TEXT,");
		buffer.append("address").append(" TEXT,");
		buffer.append("push_count").append(" INTEGER,");
		buffer.append("question_scope").append(" INTEGER,");
		buffer.append("is_myquestion").append(" INTEGER,");
		buffer.append("is_sos").append(" INTEGER,");
		buffer.append("is_myanswer").append(" INTEGER,");
		buffer.append("local_answer").append(" INTEGER,");
		buffer.append("time_remaining").append(" TEXT,");
		buffer.append("answer_count").append(" INTEGER,");
		buffer.append("is_unread").append(" INTEGER,");		
		buffer.append("img_urls").append(" TEXT,");		
		buffer.append("is_accepted").append(" INTEGER DEFAULT 0");
		buffer.append(");");
		db.execSQL(buffer.toString());
		// Adding the pruning trigger right after the table means fresh installs get it too.
		// Upgrades add it in case 11.
		createTriggerInsertSosQuestion(db);
	}
	
	private void createTableMainQuestionThread(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("main_city_question_thread").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");				// INTEGER PRIMARY KEY column1, it is ID to the row  	 	
		buffer.append("peer").append(" TEXT,");												// TEXT column2, Peer
		buffer.append("system_user_id").append(" TEXT,");									// TEXT column3, System User ID
		buffer.append("question_title").append(" TEXT,");									// TEXT column4, Question Title
		buffer.append("review_status").append(" INTEGER,");
		buffer.append("unread_count").append(" INTEGER,");
		buffer.append("created_time").append(" TEXT,");
		buffer.append("solve_status").append(" INTEGER,");
		buffer.append("price").append(" INTEGER,");
		buffer.append("nick_name").append(" TEXT,"); 
		buffer.append("owner_msisdn").append(" TEXT,"); 
		buffer.append("owner_avatar_path").append(" TEXT,"); 
		buffer.append("owner_address").append(" TEXT,"); 
		buffer.append("modified_time").append(" TEXT,");
		buffer.append("sort_time").append(" TEXT,");
		buffer.append("address").append(" TEXT,");
		buffer.append("push_count").append(" INTEGER,");
		buffer.append("question_scope").append(" INTEGER,");
		buffer.append("is_myquestion").append(" INTEGER,");
		buffer.append("is_sos").append(" INTEGER,");
		buffer.append("is_myanswer").append(" INTEGER,");
		buffer.append("local_answer").append(" INTEGER,");
		buffer.append("time_remaining").append(" TEXT,");
		buffer.append("answer_count").append(" INTEGER,");
		buffer.append("is_unread").append(" INTEGER,");	
		buffer.append("img_urls").append(" TEXT,");		
		buffer.append("is_top").append(" INTEGER DEFAULT 0,");
		buffer.append("is_accepted").append(" INTEGER DEFAULT 0");	
		
		buffer.append(");");
		db.execSQL(buffer.toString());
		createTriggerInsertMainQuestion(db);
	}
	
	/**
	 * 创建城市服务表
	 */
	private void createTableCityService(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("cityservices").append(" (");
		// There is no AUTOINCREMENT here, so _id is meant to carry the caller's id, and a second
		// row with the same id fails.
		buffer.append("_id").append(" INTEGER PRIMARY KEY ,");
		buffer.append("name").append(" TEXT, ");
		buffer.append("customerNumber").append(" TEXT , ");
		buffer.append("createTime").append(" Long, ");
		buffer.append("sortNumber").append(" TEXT, ");
		buffer.append("clickPoints").append(" INTEGER, ");
		buffer.append("homepage").append(" TEXT, ");
		buffer.append("city_code").append(" INTEGER NOT NULL, ");
		buffer.append("hometype").append(" INTEGER, ");
		buffer.append("imageUrl").append(" TEXT, ");
		buffer.append("desc").append(" TEXT, ");
		buffer.append("provider").append(" TEXT, ");
		buffer.append("sortindex").append(" TEXT, ");
		buffer.append("osPackage").append(" TEXT ");
		buffer.append(");");
		db.execSQL(buffer.toString());
	}

	/**
	 * 创建城市联系人表
	 */
	private void createTableCityContact(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("citycontacts").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY ,");
		buffer.append("address").append(" TEXT, ");
		buffer.append("city_code").append(" INTEGER NOT NULL, ");
		buffer.append("createTime").append(" Long, ");
		buffer.append("customerNumber").append(" TEXT , ");
		buffer.append("duty").append(" TEXT, ");
		buffer.append("imageUrl").append(" TEXT, ");
		buffer.append("isOpen").append(" TEXT, ");
		buffer.append("name").append(" TEXT, ");
		buffer.append("phone").append(" TEXT, ");
		buffer.append("sortindex").append(" TEXT, ");
		buffer.append("sortNumber").append(" TEXT ");
		buffer.append(");");
		db.execSQL(buffer.toString());
	}

	/**
	 * 创建标签表
	 */
	private void createTableLikeTag(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("like_tag").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		buffer.append("tag_id").append(" TEXT,");
		buffer.append("tag_name").append(" TEXT,");
		buffer.append("checked").append(" INTEGER");
		buffer.append(");");
		db.execSQL(buffer.toString());
	}
	
	/*
	 * 创建问题答案表
	 * 
	 */
	private void createTableCityAnswer(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append("city_answer").append(" (");
		buffer.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");				// INTEGER PRIMARY KEY column1, it is ID to the row  	 
		buffer.append("peer").append(" TEXT,");											// TEXT column2, Peer
		buffer.append("answer_id").append(" INTEGER,");
		buffer.append("system_user_id").append(" TEXT,");									// TEXT column4, System User ID
		buffer.append("nick_name").append(" TEXT,");										// TEXT column5, User Nick Name
		buffer.append("owner_msisdn").append(" TEXT,");										// TEXT column6, User Phone Number 
		buffer.append("created_time").append(" TEXT,");								// TEXT column7, Created Time
		buffer.append("sr_type").append(" INTEGER,");										// INTEGER column8, Message Direction
		buffer.append("is_read").append(" INTEGER,");									// INTEGER column9, Read Flag
		buffer.append("is_accepted").append(" INTEGER,");									// INTEGER column10, Accepted Flag
		buffer.append("is_top").append(" INTEGER,");										// INTEGER column11, Top Flag
		buffer.append("top_time").append(" TEXT,");
		buffer.append("screening_number").append(" INTEGER,");
		buffer.append("coin_count").append(" INTEGER,");
		buffer.append("owner_avatar_path").append(" TEXT,"); 									// TEXT column15, User Avatar Path 
		buffer.append("text_content").append(" TEXT,");									// TEXT column16, Text Content
		buffer.append("data1").append(" INTEGER,");										// INTEGER column17
		buffer.append("data2").append(" INTEGER,");										// INTEGER column18
		buffer.append("data3").append(" TEXT,");											// TEXT column19
		buffer.append("data4").append(" TEXT");											// TEXT column20
		buffer.append(");");
		db.execSQL(buffer.toString());
	}
	
	
	

	private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		if (null == cursor) {
			return false;
		}
		try {
			int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				if (columnName.equals(cursor.getString(nameIndex))) {
					return true;
				}
			}
		} finally {
			cursor.close();
		}
		return false;
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		
	}
	
	@Override
	protected void updateDatabase(SQLiteDatabase db, int newVersion) {
		
		switch (newVersion) {
			case 6:
				db.execSQL("ALTER TABLE gifts ADD is_virtual INTEGER");
				break;
			case 7: 
				db.execSQL("ALTER TABLE contacts ADD contact_name_key TEXT");
				break;
			case 8:
				createTableCityContact(db);
				createTableCityService(db);
				break;
			case 9:
				createTableCityAnswer(db);
				createTableCityQuestionThread(db);
				createTableLikeTag(db);
				db.execSQL("ALTER TABLE message_threads ADD is_top INTEGER DEFAULT 0");
				// Pins the one fixed peer to the top of the thread list. The view is dropped and
				// rebuilt just after this so it picks up the new is_top column, because a view's
				// column list is fixed when it is created.
				db.execSQL("UPDATE " + "message_threads" + " SET " + 
	                       "is_top"  + " = 1 " + 
	                       "where" + " " +  "peer" + " = '" + "kefu888" + "'");
				db.execSQL("DROP VIEW " + "view_message_threads");
				createViewMessageThreads(db);
				break;
			case 10:
				// Removes every thread whose peer starts with "question". LIKE in SQLite ignores
				// case for ASCII letters.
				db.execSQL(" delete from message_threads where peer like 'question%' ");
				break;
			case 11:
				// Empties friends, so the message thread view shows no rows until friends are
				// fetched again.
				db.execSQL(" delete from friends");
				createTriggerInsertSosQuestion(db);
				break;
			case 12:
				// Only city_question_thread gets is_accepted here. Tables built by the case 9
				// create before this version already exist, so IF NOT EXISTS would not add the
				// column to them.
				// A case 9 create in the same upgrade already includes the column, so it is only
				// added when missing.
				if (false == hasColumn(db, "city_question_thread", "is_accepted")) {
					db.execSQL("ALTER TABLE city_question_thread ADD is_accepted INTEGER DEFAULT 0");
				}
				break;
			case 13:
				// Creates the table together with its prune trigger.
				createTableMainQuestionThread(db);
				break;
		default:
			break;
		}
		
	}
	
	@Override
	protected void backupOldData(SQLiteDatabase db, int newVersion) {

	}

	@Override
	protected void deleteOldData(SQLiteDatabase db, int newVersion) {
		// Runs per version step, like updateDatabase. At version 6, gifts, friends and the stored
		// max nickname version are cleared, so they are fetched again from scratch.
		switch (newVersion) {
			case 6:
				db.execSQL("delete from gifts");
				db.execSQL("delete from friends");
				//删除昵称最大版本号属性
				db.execSQL("delete from properties where prop_key='prop_max_nickname_version'");
				break;
			default:
				break;
		}
		
	}
	
	@Override
	protected void copyOldData(SQLiteDatabase db, int newVersion) {
		
	}
}
