/*
 * Routes content URIs for one SQLite database that holds friends, contacts, chat threads and
 * messages, questions, notifications, jokes, gifts, city contacts and services, answers and tags.
 * A static UriMatcher turns each URI into an integer code, and query plus the insert, update and
 * delete hooks of BaseContentProvider switch on that code. getTableName supplies the usual table,
 * while message URIs use a per-peer table named by getMessageTableNameByPeer. Cases add key
 * columns taken from path segments to the caller's selection, and may also set joins, projection
 * maps, fixed sort orders and page-based LIMITs. Writes pass changed URIs to addNotifyChangeUri,
 * and cursors watch their request URI.
 */
package com.dalnovex.goutong.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.DataUtil;
import com.dalnovex.goutong.utils.FileUtil;
import com.dalnovex.goutong.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * mOpenHelper, mDb, checkDBHelperAvailable, appendWhereClause, updateArgs and addNotifyChangeUri
 * are not declared here and come from BaseContentProvider. This class only decides, per match
 * code, which table, filter, ordering and limit a request gets.
 */
public class GTMessengerProvider extends BaseContentProvider {
    
    private static final String TAG = "GTMessengerProvider";
    
    /**
     * The join keywords carry a space on each side, so they can be concatenated straight between
     * table names when FROM clauses are built for SQLiteQueryBuilder.setTables.
     */
    private static final String JOIN_KEYWORDS_LEFT = " LEFT JOIN ";
    
    private static final String JOIN_KEYWORDS_RIGHT = " RIGHT JOIN ";
    
    private static final String JOIN_KEYWORDS_INNER = " INNER JOIN ";
    
    /**
     * Static cache from a peer id to the suffix of that peer's message table name.
     * getMessageTableNameByPeer creates it lazily and nothing here clears it, so every provider
     * instance in the process shares it and it grows by one entry per distinct peer.
     */
    private static Map<String, String> sTableNameMap;
    
    /**
     * Match code for raw_query. The caller's selection is executed as a complete SQL statement
     * rather than a WHERE clause.
     */
    private static final int RAW_QUERY = 1000;
    
    // -----------------------------Friend related start
    private static final int CODE_FRIENDS = 7000;
    
    /**
     * friends/list/page/size. Returns a page of the friends table ordered by nick_name_key with
     * localized collation.
     */
    private static final int CODE_FRIEND_LIST = 7001;
    
    /**
     * friends/<number>. Query and delete compare the number with _id.
     */
    private static final int CODE_FRIEND_ID = 7002;
    
    /**
     * friends/jid/<text>. Query, update and delete filter friend_jid by the last segment.
     */
    private static final int CODE_FRIEND_JID = 7003;
    
    /**
     * friends/uid/<text>. Query and delete filter system_user_id by the last segment.
     */
    private static final int CODE_FRIEND_UID = 7004;
    
    /**
     * friends/list/status/s1/s2/s3/page/size. Three status values sit at path indexes 3 to 5 and
     * paging at 6 and 7, and the query runs over friends left-joined to verifymsg.
     */
    private static final int CODE_FRIEND_LIST_STATUS = 7005;
    
    /**
     * friends/list/search/numeric/<text>/<status>. Matches msisdn containing the text, with status
     * taken from the last segment.
     */
    private static final int CODE_SEARCH_FRIEND_NUMERIC = 7006;
    
    /**
     * friends/list/search/text/<text>/<status>. Runs word-initial and substring LIKE matches over
     * nick_name and nick_name_key.
     */
    private static final int CODE_SEARCH_FRIEND_TEXT = 7007;
    
    /**
     * friends/display/list/status/#/#/#. Only the last two numbers, used as page and size, are
     * read; the statuses come from fixed values in query.
     */
    private static final int CODE_FRIEND_DISPLAY_LIST = 7008;
    
    /**
     * friends/list/search/multisearch/<text>/<status>. Requires exact equality with msisdn or
     * communication_id, not a LIKE match.
     */
    private static final int CODE_SEARCH_FRIEND_MULTI = 7009;
    
    /**
     * friends/unread. Selects friends in three FriendStatus states whose is_read column equals 1.
     */
    private static final int CODE_NEW_FRIEND_UNREAD_COUNT = 7010;
    
    /**
     * friends/updateunread. Only maps to the friends table, so an update uses the caller's
     * selection unchanged.
     */
    private static final int CODE_NEW_FRIEND_UNPADTE_UNREAD_COUNT = 7011;
    
    /**
     * friends/selectlist/status/<status>/page/size. One status plus paging, over friends joined
     * with message_threads and verifymsg.
     */
    private static final int CODE_SELECTED_FRIEND_LIST = 7012;
    
    /**
     * contacts/list. Query forces a fixed three-key ordering whatever sortOrder the caller passes.
     */
    private static final int CODE_QUERY_CONTACTS_LIST = 7100;
    
    /**
     * contacts. Insert goes straight into the contacts table with no required-column check.
     */
    private static final int CODE_INSERT_CONTACT = 7101;
    
    /**
     * contacts/msisdn/<text>. Update and delete filter msisdn by the last segment.
     */
    private static final int CODE_UPDATE_OR_DELETE_CONTACT = 7102;
    
    /**
     * contacts/maxid. Maps only to the contacts table; query takes the default branch, so the
     * caller's projection and selection decide the result.
     */
    private static final int CODE_GET_MAX_CONTACTID = 7103;
    
    /**
     * contacts/localmsisdn/<text>. Query filters msisdn by the last segment.
     */
    private static final int CODE_GET_LOCAL_CONTACT = 7104;
    
    /**
     * verifymsg/insert. Plain insert into verifymsg.
     */
    private static final int CODE_INSERT_VERIFY = 7200;
    
    /**
     * verifymsg/getpeer/<text>. Query filters the peer column.
     */
    private static final int CODE_GET_VERIFY_BY_PEER = 7201;
    
    /**
     * verifymsg/updatepeer/<text>. Update filters peer using path index 2.
     */
    private static final int CODE_UPDATE_VERIFY = 7202;
    
    /**
     * verifymsg/<number>. Delete compares the number with the peer column, not with _id.
     */
    private static final int CODE_DELETE_VERIFY = 7203;
    
    // -----------------------------Friend related end
    // -----------------------------Message Thread related start
    private static final int CODE_THREADS = 8000;
    
    /**
     * message_threads/list/page/size. Reads the view_message_threads view with top-flagged threads
     * first.
     */
    private static final int CODE_THREAD_LIST = 8001;
    
    /**
     * message_threads/<number>. Query and update filter _id.
     */
    private static final int CODE_THREAD_ID = 8002;
    
    /**
     * message_threads/jid/<text>. Filters the peer column; delete also empties that peer's message
     * table.
     */
    private static final int CODE_THREAD_JID = 8003;
    
    /**
     * message_threads/uid/<text>. Query filters system_user_id.
     */
    private static final int CODE_THREAD_UID = 8004;
    
    /**
     * An insert through this code is refused unless both peer and owner_msisdn are non-empty.
     */
    private static final int CODE_QUESTION = 8100; // 插入自动回复问题
    
    /**
     * question/qid/<text>. Despite the name, the text is matched against the peer column.
     */
    private static final int CODE_QUESTION_QID = 8101; // 获取问题信息
    
    /**
     * question/search/<peer>/<n>/<n>. Index 2 filters peer and index 3 filters answer_id; the
     * final number is matched but never read.
     */
    private static final int CODE_QUESTION_SEARCH = 8102;
    
    /**
     * The pattern ends in the literal segments 0/0, so only question/list/<peer>/0/0 matches it.
     */
    private static final int CODE_QUESTION_ALL_PEER = 8103; // 获取智能问答已问问题列表
    
    /**
     * question/question_unread/<peer>. Update filters peer on the question table.
     */
    private static final int CODE_QUESTION_ISREAD = 8104;
    
    /**
     * An insert through this code is refused when peer is empty.
     */
    private static final int CODE_QUESTION_THREAD = 8200; // 插入会话信息
    
    private static final int CODE_QUESTION_THREAD_PEER = 8201; // 获取会话信息
                                                               
    /**
     * question_thread/list/<type>/<page>/<size>. All three segments are text wildcards, but page
     * and size are still parsed as integers.
     */
    private static final int CODE_QUESTION_THREAD_LIST = 8202;
    
    /**
     * question_thread/thread_unread/<peer>. Update filters peer.
     */
    private static final int CODE_QUESTIONTHREAD_ISREAD = 8203;
    
    /**
     * question_thread/question_thread_unread. Query returns one row with the sum of unread_count
     * as column num.
     */
    private static final int CODE_QUESTIONTHREAD_UNREAD = 8204;
    
    /**
     * question_thread/alllist. Query passes the caller's arguments through unchanged.
     */
    private static final int CODE_ALL_QUESTION_THREAD = 8205;
    
    /**
     * myquestion_thread/list/<text>/<size>. Page and size are read from indexes 2 and 3, so the
     * text segment is parsed as the page number.
     */
    private static final int CODE_MYQUESTION_THREAD_BY_PAGE = 8300;
    
    /**
     * Maps only to myquestion_thread, so inserts go straight to that table.
     */
    private static final int CODE_INSERT_MYQUESTION_THREAD = 8301;
    
    /**
     * myquestion_thread/alllist. Ordered newest sort_time first.
     */
    private static final int CODE_ALL_MYQUESTION_THREAD = 8302;
    
    /**
     * myquestion_thread/myquestionthread/<peer>. Query and update filter peer at index 2.
     */
    private static final int CODE_MYQUESTION_THREAD_PEER = 8303;
    
    // -----------------------------Message Thread related end
    // -----------------------------Message related start
    private static final int CODE_MESSAGES = 9000;
    
    /**
     * messages/list/<peer>/page/size. Reads the peer's own message table ordered by sr_time
     * descending.
     */
    private static final int CODE_MESSAGE_LIST = 9001;
    
    /**
     * messages/id/<peer>/<id>. Query, update and delete act on one row of the peer's message
     * table.
     */
    private static final int CODE_MESSAGE_ID = 9002;
    
    /**
     * messages/display/id/<peer>/<id>. Returns one message joined with the sender's friends row.
     */
    private static final int CODE_MESSAGE_DISPLAY_ID = 9003;
    
    /**
     * messages/display/list/<peer>/page/size. Returns a paged message list joined with friends.
     */
    private static final int CODE_MESSAGE_DISPLAY_LIST = 9004;
    
    /**
     * messages/send_receive_type/<peer>/<oid>/<type>. Filters message_oid and sr_type in the
     * peer's message table.
     */
    private static final int CODE_MESSAGE_MSGID_SRTYPE = 9005;
    
    // -----------------------------Message related end
    // -----------------------------Notification related start
    private static final int CODE_NOTIFICATIONS = 10000;
    
    /**
     * notifications/list/page/size. Newest receive_time first.
     */
    private static final int CODE_NOTIFICATION_LIST = 10001;
    
    /**
     * notifications/<number>. Query, update and delete filter _id.
     */
    private static final int CODE_NOTIFICATION_ID = 10002;
    
    /**
     * notifications/relative/<type>/<number>. Handled only by delete, which filters type and
     * relative_id.
     */
    private static final int CODE_NOTIFICATION_RELATIVE_ID = 10003;
    
    /**
     * notifications/relative/<type>/<key>. The condition is built inline by
     * createRelativeKeyConditionForNotification.
     */
    private static final int CODE_NOTIFICATION_RELATIVE_KEY = 10004;
    
    // -----------------------------Notification related end
    private static final int CODE_SET_QUESTION_ISREAD = 9006;
    
    /**
     * messages/thread_unread/<peer>. Update touches only rows of the peer's message table whose
     * is_read is 0.
     */
    private static final int CODE_SET_THREAD_ISREAD = 9007;
    
    private static final int ARCHIVES_URL = 5000;
    
    private static final int ACTIVITY_LOG = 12000;
    
    private static final int CATEGORY = 13000;
    
    private static final int AVATAR = 14000;
    
    private static final int CATEGORY_MAPPING = 15000;
    
    private static final int CODE_CATEGORY_MAPPING_LIST = 15001;
    
    // -----------------------------joke related start
    
    private static final int JOKE_QUERY_BY_PAGE = 16001;
    
    /**
     * jokes/JOKE_INSERT. Plain insert into jokes.
     */
    private static final int JOKE_INSERT = 16002;
    
    /**
     * The bare jokes path also inserts into the jokes table.
     */
    private static final int JOKES_INSERT = 16005;
    
    /**
     * jokes/JOKE_QUERY_UNREAD_COUNT. Returns one row whose num column is the sum of read_flag.
     */
    private static final int JOKE_QUERY_UNREAD_COUNT = 16003;
    
    /**
     * jokes/JOKE_UPDATE_UNREAD. Update restricted to rows whose read_flag is 1.
     */
    private static final int JOKE_UPDATE_UNREAD = 16004;
       
    /**
     * city_question_thread. Plain insert into that table.
     */
    private static final int INSERT_CITY_QUESTION = 19101;  
    
    /**
     * city_answer/insert. Plain insert into city_answer.
     */
    private static final int INSERT_CITY_ANSWER = 19201; 
    
    /**
     * city_answer/alllist/<number>. Query filters the peer column by the number.
     */
    private static final int QUERY_ALL_CITY_ANSWER = 19203;  
    
    /**
     * city_answer/update/<number>. Update filters answer_id.
     */
    private static final int UPDATE_CITY_ANSWER = 19202;  
    
    // -----------------------------gift related start
    
    private static final int GIFT_INSERT = 17001;
    
    /**
     * gifts/item/<text>. Query filters prize_certificatenum at path index 2.
     */
    private static final int GIFT_QUERY_BY_KEY = 17000;
    
    /**
     * gifts/list/page/size. Newest winprize_time first.
     */
    private static final int GIFT_QUERY_BY_PAGE = 17002;
    
    /**
     * gifts/GIFT_QUERY_UNREAD. Returns one row whose num column is the sum of read_flag.
     */
    private static final int GIFT_QUERY_UNREAD =  17003;
    
    /**
     * gifts/GIFTS_INSERT. Plain insert into gifts.
     */
    private static final int GIFTS_INSERT = 17004;
    
    /**
     * gifts/GIFTS_UPDATE_UNREND. Update restricted to rows whose read_flag is 1.
     */
    private static final int GIFTS_UPDATE_UNREND = 17005;
    
    /**
     * gifts/GIFTS_UPDATE_EXPIRY_RESULT/<text>. Update filters prize_certificatenum.
     */
    private static final int GIFTS_UPDATE_EXPIRY_RESULT = 17006;
    
    /**
     * gifts/GIFTS_UPDATE_WHOLE_GIFT/<text>. Handled the same way as the expiry update, filtering
     * prize_certificatenum.
     */
    private static final int GIFTS_UPDATE_WHOLE_GIFT = 17007;
    
    // -----------------------------gift related end
    
    // -----------------------------city contact <<<
    private static final int INSERT_CITYCONTACTS = 18001;
    
    /**
     * citycontacts/QUERY_CITYCONTACT_BY_NAME/<text>. Query filters the name column.
     */
    private static final int QUERY_CITYCONTACT_BY_NAME = 18002;
    
    /**
     * No city-code filter is added for this code; only the ordering is fixed, so the caller's
     * selection must do any filtering.
     */
    private static final int QUERY_CITYCONTACTS_BY_CITYCODE = 18003;
    
    /**
     * citycontacts/QUERY_CITYCONTACT_BY_ID/<number>. Query filters _id.
     */
    private static final int QUERY_CITYCONTACT_BY_ID = 18004;
    
    /**
     * citycontacts/update_id/<number>. Update filters _id.
     */
    private static final int UPDATE_CITYCONTACT = 18005;
    
    /**
     * citycontacts/QUERY_CITYCONTACT_BY_CustomeNumber/<number>. Query filters customerNumber.
     */
    private static final int QUERY_CITYCONTACT_BY_CustomeNumber = 18006;
    
    /**
     * citycontacts/list/search/text/<text>. Runs LIKE matching over name and sortindex.
     */
    private static final int CODE_SEARCH_CITY_CONTACT_TEXT = 18007;
    
    /**
     * citycontacts/delete_id/<number>. Delete filters _id.
     */
    private static final int DELETE_CITY_CONTACT_BY_ID = 18008;
    
    // -----------------------------city service <<<
    private static final int INSERT_CITYSERVICES = 19001;

    /**
     * cityservices/QUERY_CITYSERVICE_BY_NAME/<text>. Query filters name.
     */
    private static final int QUERY_CITYSERVICE_BY_NAME = 19002;

    /**
     * Like the contact variant, this code only fixes the ordering and adds no city filter.
     */
    private static final int QUERY_CITYSERVICES_BY_CITYCODE = 19003;

    /**
     * cityservices/QUERY_CITYSERVICE_BY_ID/<number>. Query filters _id.
     */
    private static final int QUERY_CITYSERVICE_BY_ID = 19004;

    /**
     * cityservices/update_id/<number>. Update filters _id.
     */
    private static final int UPDATE_CITYSERVICE = 19005;
    
    /**
     * cityservices/list/search/text/<text>. Runs LIKE matching over name and sortindex.
     */
    private static final int CODE_SEARCH_CITY_SERVICE_TEXT = 19006;

    /**
     * cityservices/delete_id/<number>. Delete filters _id.
     */
    private static final int DELETE_CITY_SERVICE_BY_ID = 19007;
    
    // -----------------------------main question <<<
    private static final int INSERT_MAIN_QUESTION = 19401;
    
    /**
     * main_city_question_thread/list/page/size. Top rows first, then newest sort_time.
     */
    private static final int MAIN_QUESTION_LIST = 19402;  
    
    /**
     * main_city_question_thread/alllist. Query passes the caller's arguments through.
     */
    private static final int CODE_ALL_MAIN_QUESTION_THREAD = 19403;  
    
    /**
     * main_city_question_thread/questionthread/<peer>. Update filters peer.
     */
    private static final int CODE_MAIN_QUESTION_THREAD_PEER = 19404;  
    
    // -----------------------------question thread <<<
    private static final int SOS_QUESTION_LIST = 19102;  
    
    /**
     * city_question_thread/singlequestion/<number>. Query compares the number with peer.
     */
    private static final int QUERY_SINGLE_QUESTION = 19103;  
    
    /**
     * city_question_thread/deletebyid/<number>. Delete compares the number with peer, not _id.
     */
    private static final int DELETE_QUESTION_BY_ID = 19104;  
    
    /**
     * city_question_thread/myquestionlist/page/size. Keeps only rows with is_myquestion equal to
     * 1.
     */
    private static final int MY_QUESTION_LIST = 19105;  
    
    /**
     * city_question_thread/myattendquestionlist/page/size. Keeps rows with is_myquestion 0 and
     * is_myanswer 1.
     */
    private static final int MY_ATTEND_QUESTION_LIST = 19106; 
    
    /**
     * city_question_thread/questionthread/<peer>. Update filters peer on city_question_thread.
     */
    private static final int CODE_MY_QUESTION_THREAD_PEER = 19107; 
    
    /**
     * city_question_thread/alllist. Query passes the caller's arguments through.
     */
    private static final int CODE_ALL_CITY_QUESTION_THREAD = 19108;  
    
    // -----------------------------like tag<<<
    private static final int INSERT_LIKE_TAG = 19301;  
    
    /**
     * like_tag/update/<number>. Update filters tag_id.
     */
    private static final int UPDATE_LIKE_TAG = 19302;  
    
    /**
     * like_tag/alllist. Query uses the default pass-through branch.
     */
    private static final int QUERY_ALL_LIKE_TAG = 19303;  
    
    /**
     * like_tag/updatecheckstatus. Only mapped to like_tag, so an update uses the caller's
     * selection as given.
     */
    private static final int UPDATECHECKSTATUS = 19304;  
    
    /**
     * Starts with NO_MATCH, so URIs not registered below give -1 and fall to each switch's default
     * branch. Match codes must stay distinct, because a repeated value would become a duplicate
     * case label and fail to compile.
     */
    private static final UriMatcher URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        // Every pattern shares this authority. In UriMatcher, # matches one numeric segment and *
        // matches any one segment; the segment indexes read later count from 0 at the first path
        // segment.
        URIMATCHER.addURI("com.dalnovex.goutong.database", "raw_query", RAW_QUERY);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends", CODE_FRIENDS);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends/list/#/#", CODE_FRIEND_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends/#", CODE_FRIEND_ID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends/jid/*", CODE_FRIEND_JID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends/uid/*", CODE_FRIEND_UID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends/list/status/#/#/#/#/#",
                CODE_FRIEND_LIST_STATUS);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends/list/search/numeric/*/#",
                CODE_SEARCH_FRIEND_NUMERIC);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends/list/search/text/*/#",
                CODE_SEARCH_FRIEND_TEXT);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends/list/search/multisearch/*/#",
                CODE_SEARCH_FRIEND_MULTI);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends/display/list/status/#/#/#",
                CODE_FRIEND_DISPLAY_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends/selectlist/status/#/#/#",
                CODE_SELECTED_FRIEND_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends/unread", CODE_NEW_FRIEND_UNREAD_COUNT);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "friends/updateunread", CODE_NEW_FRIEND_UNPADTE_UNREAD_COUNT);
        
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "contacts/list",CODE_QUERY_CONTACTS_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "contacts", CODE_INSERT_CONTACT);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "contacts/msisdn/*", CODE_UPDATE_OR_DELETE_CONTACT);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "contacts/maxid", CODE_GET_MAX_CONTACTID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "contacts/localmsisdn/*", CODE_GET_LOCAL_CONTACT);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "verifymsg/insert", CODE_INSERT_VERIFY);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "verifymsg/getpeer/*", CODE_GET_VERIFY_BY_PEER);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "verifymsg/updatepeer/*", CODE_UPDATE_VERIFY);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "verifymsg/#", CODE_DELETE_VERIFY);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "message_threads", CODE_THREADS);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "message_threads/list/#/#", CODE_THREAD_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "message_threads/#", CODE_THREAD_ID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "message_threads/jid/*", CODE_THREAD_JID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "message_threads/uid/*", CODE_THREAD_UID);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "question", CODE_QUESTION);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "question/qid/*", CODE_QUESTION_QID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "question/search/*/#/#", CODE_QUESTION_SEARCH);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "question/list/*/0/0", CODE_QUESTION_ALL_PEER);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "question/question_unread/*", CODE_QUESTION_ISREAD);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "question_thread", CODE_QUESTION_THREAD);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "question_thread/questionthread/*",
                CODE_QUESTION_THREAD_PEER);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "question_thread/list/*/*/*",
                CODE_QUESTION_THREAD_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "question_thread/thread_unread/*",
                CODE_QUESTIONTHREAD_ISREAD);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "question_thread/question_thread_unread",
                CODE_QUESTIONTHREAD_UNREAD);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "question_thread/alllist", 
                CODE_ALL_QUESTION_THREAD);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "myquestion_thread/list/*/#",
                CODE_MYQUESTION_THREAD_BY_PAGE);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "myquestion_thread/myqution_insert",
                CODE_INSERT_MYQUESTION_THREAD);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "myquestion_thread/alllist",
                CODE_ALL_MYQUESTION_THREAD);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "myquestion_thread/myquestionthread/*",
                CODE_MYQUESTION_THREAD_PEER);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "messages/thread_key/*", CODE_MESSAGES);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "messages/list/*/#/#", CODE_MESSAGE_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "messages/id/*/#", CODE_MESSAGE_ID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "messages/display/id/*/#",
                CODE_MESSAGE_DISPLAY_ID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "messages/send_receive_type/*/#/#",
                CODE_MESSAGE_MSGID_SRTYPE);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "messages/display/list/*/#/#",
                CODE_MESSAGE_DISPLAY_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "messages/question_unread/*",
                CODE_SET_QUESTION_ISREAD);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "messages/thread_unread/*",
                CODE_SET_THREAD_ISREAD);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "notifications", CODE_NOTIFICATIONS);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "notifications/list/#/#", CODE_NOTIFICATION_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "notifications/#", CODE_NOTIFICATION_ID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "notifications/relative/#/#",
                CODE_NOTIFICATION_RELATIVE_ID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "notifications/relative/#/*",
                CODE_NOTIFICATION_RELATIVE_KEY);
        
        // The properties codes are written as bare literals here and in every switch that handles
        // them. 11000 maps to the properties table, and 11001 filters prop_key from path index 2.
        URIMATCHER.addURI("com.dalnovex.goutong.database", "properties", 11000);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "properties/key/*", 11001);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "jokes/list/#/#", JOKE_QUERY_BY_PAGE);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "jokes/JOKE_INSERT", JOKE_INSERT);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "jokes", JOKES_INSERT);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "jokes/JOKE_QUERY_UNREAD_COUNT", JOKE_QUERY_UNREAD_COUNT);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "jokes/JOKE_UPDATE_UNREAD", JOKE_UPDATE_UNREAD);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "gifts/GIFT_INSERT", GIFT_INSERT);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "gifts/item/*", GIFT_QUERY_BY_KEY);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "gifts/list/#/#", GIFT_QUERY_BY_PAGE);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "gifts/GIFT_QUERY_UNREAD", GIFT_QUERY_UNREAD);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "gifts/GIFTS_INSERT", GIFTS_INSERT);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "gifts/GIFTS_UPDATE_UNREND", GIFTS_UPDATE_UNREND);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "gifts/GIFTS_UPDATE_EXPIRY_RESULT/*", GIFTS_UPDATE_EXPIRY_RESULT);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "gifts/GIFTS_UPDATE_WHOLE_GIFT/*", GIFTS_UPDATE_WHOLE_GIFT);
        
        // ---------------------------------------------------------------------------------
        URIMATCHER.addURI("com.dalnovex.goutong.database", "citycontacts/INSERT_CITYCONTACTS", INSERT_CITYCONTACTS);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "citycontacts/QUERY_CITYCONTACTS_BY_CITYCODE", QUERY_CITYCONTACTS_BY_CITYCODE);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "citycontacts/QUERY_CITYCONTACT_BY_ID/#", QUERY_CITYCONTACT_BY_ID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "citycontacts/QUERY_CITYCONTACT_BY_CustomeNumber/#", QUERY_CITYCONTACT_BY_CustomeNumber);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "citycontacts/QUERY_CITYCONTACT_BY_NAME/*", QUERY_CITYCONTACT_BY_NAME);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "citycontacts/update_id/#", UPDATE_CITYCONTACT);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "citycontacts/delete_id/#", DELETE_CITY_CONTACT_BY_ID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "citycontacts/list/search/text/*", CODE_SEARCH_CITY_CONTACT_TEXT);
        
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "cityservices/INSERT_CITYSERVICES", INSERT_CITYSERVICES);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "cityservices/QUERY_CITYSERVICES_BY_CITYCODE", QUERY_CITYSERVICES_BY_CITYCODE);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "cityservices/QUERY_CITYSERVICE_BY_ID/#", QUERY_CITYSERVICE_BY_ID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "cityservices/QUERY_CITYSERVICE_BY_NAME/*", QUERY_CITYSERVICE_BY_NAME);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "cityservices/update_id/#", UPDATE_CITYSERVICE);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "cityservices/delete_id/#", DELETE_CITY_SERVICE_BY_ID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "cityservices/list/search/text/*", CODE_SEARCH_CITY_SERVICE_TEXT);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "city_question_thread", INSERT_CITY_QUESTION);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "city_question_thread/soslist/#/#", SOS_QUESTION_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "city_question_thread/singlequestion/#", QUERY_SINGLE_QUESTION);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "city_question_thread/deletebyid/#", DELETE_QUESTION_BY_ID);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "city_question_thread/myquestionlist/#/#", MY_QUESTION_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "city_question_thread/myattendquestionlist/#/#", MY_ATTEND_QUESTION_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "city_question_thread/questionthread/*",  CODE_MY_QUESTION_THREAD_PEER);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "city_question_thread/alllist",  CODE_ALL_CITY_QUESTION_THREAD);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "main_city_question_thread", INSERT_MAIN_QUESTION);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "main_city_question_thread/list/#/#", MAIN_QUESTION_LIST);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "main_city_question_thread/alllist", CODE_ALL_MAIN_QUESTION_THREAD);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "main_city_question_thread/questionthread/*", CODE_MAIN_QUESTION_THREAD_PEER);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "city_answer/insert", INSERT_CITY_ANSWER);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "city_answer/update/#", UPDATE_CITY_ANSWER);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "city_answer/alllist/#", QUERY_ALL_CITY_ANSWER);
        
        URIMATCHER.addURI("com.dalnovex.goutong.database", "like_tag/insert", INSERT_LIKE_TAG);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "like_tag/update/#", UPDATE_LIKE_TAG);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "like_tag/alllist", QUERY_ALL_LIKE_TAG);
        URIMATCHER.addURI("com.dalnovex.goutong.database", "like_tag/updatecheckstatus", UPDATECHECKSTATUS);
    }
    
    
    
    @Override
    protected SQLiteOpenHelper getHelper() {
        // createNewMessageThread and the CODE_THREADS insert cast mOpenHelper to GTMessageDBHelper
        // to call createTableMessages, so the helper in use has to be of that type.
        return GTMessageDBHelper.getInstance(getContext());
    }
    
    @Override
    public boolean onCreate() {
        // Nothing is opened here. The database is reached through the helper only when a request
        // arrives, and returning true marks the provider as loaded.
        Log.d(TAG, "onCreate()");
        return true;
    }
    
    @Override
    public String getType(Uri uri) {
        // No MIME types are declared, so every URI, matched or not, reports null.
        return null;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Without a usable helper no database work is attempted and the caller gets a null cursor.
        if (!checkDBHelperAvailable()) {
            return null;
        }
        
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // The working values start as the caller's own arguments, so a case that does not reassign
        // one keeps what was passed in. tableName starts as getTableName's answer, which is null
        // for codes with no fixed table.
        Cursor result = null;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String selection1 = selection;
        String[] selectionArgs1 = selectionArgs;
        String orderBy = sortOrder;
        String tableName = getTableName(uri);
        String limit = null;
        String[] queryProjections = projection;
        String path = null;
        switch (URIMATCHER.match(uri)) {
        
            case RAW_QUERY:
                // The selection string is a full SQL statement. getTableName returns null for this
                // code, so the builder step below is skipped and this cursor is returned directly.
                // An exception thrown by rawQuery is not caught in this method.
                result = db.rawQuery(selection, selectionArgs);
                orderBy = sortOrder;
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                break;
            
            // -----------------------------Friend related start
            case CODE_FRIEND_LIST:
                // Page is path index 2 and size is index 3. For example, friends/list/2/20 becomes
                // the limit "40,20", which skips 40 rows and returns 20.
                limit = createLimitByUri(uri, 2, 3);
                orderBy = createSortOrderForFriendsList();
                break;
            
            case CODE_FRIEND_ID:
            case CODE_NOTIFICATION_ID:
                // Both codes filter _id by the last segment; the table stays friends or
                // notifications, as chosen by getTableName.
                path = uri.getLastPathSegment();
                selection1 = appendWhereClause(selection, "_id");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                break;
            
            case CODE_FRIEND_JID:
                path = uri.getLastPathSegment();
                selection1 = appendWhereClause(selection, "friend_jid");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                break;
            
            case CODE_FRIEND_UID:
                path = uri.getLastPathSegment();
                selection1 = appendWhereClause(selection, "system_user_id");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                break;
            
            case CODE_FRIEND_LIST_STATUS:
                // The left join keeps friends that have no verifymsg row, leaving verify_msg null
                // for them. The join matches friends.system_user_id with verifymsg.peer.
                String friendTables = "friends" + JOIN_KEYWORDS_LEFT + "verifymsg"
                        + " ON " + "friends" + "." + "system_user_id" + "="
                        + "verifymsg" + "." + "peer";
                tableName = friendTables;
                // For friends/list/status/a/b/c/p/s the segments are friends(0), list(1),
                // status(2), a(3), b(4), c(5), p(6) and s(7).
                String status1 = (String) uri.getPathSegments().get(3);
                Log.d("gts", "gts status1=" + status1);
                String status2 = (String) uri.getPathSegments().get(4);
                Log.d("gts", "gts status2=" + status2);
                String status3 = (String) uri.getPathSegments().get(5);
                Log.d("gts", "gts status3=" + status3);
                String statusCond2 = "((status=?) || (status=?) || (status=?))";
                Log.d("gts", "gts=" + statusCond2);
                // Here the caller's selection is replaced rather than extended, while its
                // arguments are still passed to updateArgs ahead of the three status values.
                selection1 = statusCond2;
                selectionArgs1 = updateArgs(selectionArgs, new String[] {status1,status2,status3});
                limit = createLimitByUri(uri, 6, 7);
                orderBy = createSortOrderForFriendsList();
                // The projection map turns a requested name such as status into friends.status AS
                // status and takes verify_msg from verifymsg. With a null projection, every mapped
                // column is returned.
                builder.setProjectionMap(createFriendListProjMap());
                break;
            
            case CODE_SEARCH_FRIEND_NUMERIC:
                // Path index 4 holds the search text. The LIKE clause goes in through appendWhere,
                // which SQLiteQueryBuilder ANDs with the selection holding the status from the
                // last segment.
                String search_string = (String) uri.getPathSegments().get(4);
                String selection41 = createLikeNumericClauseForFriends(search_string);
                builder.appendWhere(selection41);
                selection1 = appendWhereClause(selection, "status");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        uri.getLastPathSegment()
                });
                orderBy = createSortOrderForFriendsList();
                break;
            
            case CODE_SEARCH_FRIEND_MULTI:
                String charSequence = (String) uri.getPathSegments().get(4);
                // The text at index 4 is escaped and quoted by sqlEscapeString, then compared for
                // equality with msisdn or communication_id. The status filter is added the same
                // way as in the numeric search.
                String selectionMulti = createLikeMultiClauseForFriends(charSequence);
                builder.appendWhere(selectionMulti);
                selection1 = appendWhereClause(selection, "status");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                    uri.getLastPathSegment()
                });
                
                Log.d("bxxx","orderBy=" + createSortOrderForFriendsList() + ",charSequence=" + charSequence
                        + ",selection=" + selection1);
                orderBy = createSortOrderForFriendsList();
                break;
            
            case CODE_FRIEND_DISPLAY_LIST:
                // Two left joins: message_threads supplies unread_count and is_active, and
                // verifymsg supplies verify_msg. Friends with neither row still appear, with those
                // columns null.
                String friendDisplayTables = "friends" + JOIN_KEYWORDS_LEFT + "message_threads"
                        + " ON " + "friends" + "." + "system_user_id" + "="
                        + "message_threads" + "." + "peer" +
                        JOIN_KEYWORDS_LEFT + "verifymsg"
                        + " ON " + "friends" + "." + "msisdn" + "="
                        + "verifymsg" + "." + "peer";
                        
                tableName = friendDisplayTables;
                String statusDisplay1 = "1";
                String statusDisplay2 = "2";
                String statusDisplay3 = "3";
                String statusDisplay4 = "5";
                // Keeps friends whose status is one of four fixed values and excludes rows flagged
                // isSystemFriend or isQuestionFriend. The caller's selection is dropped.
                String statusCond3 = "((status=?) or (status=?) or (status=?) or (status=?)) and (isSystemFriend = 0) and (isQuestionFriend = 0)";
                
                selection1 = statusCond3;
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        statusDisplay1, statusDisplay2, statusDisplay3, statusDisplay4
                });
                // Segments are friends(0), display(1), list(2), status(3), #(4), #(5), #(6).
                // Paging uses 5 and 6, and segment 4 is matched but never read.
                limit = createLimitByUri(uri, 5, 6);
                // Sorted by status ascending and then by nick_name_key under localized collation,
                // so friends are grouped by status and sorted by name inside each group.
                orderBy = createSortOrderForFriendsDisplayList();
                builder.setProjectionMap(createDisplayFriendProjMap());
                break;
                
            case CODE_SELECTED_FRIEND_LIST:
                // This join is the same shape as the display list, except that verifymsg is
                // matched on friends.system_user_id.
                String friendSelectedTables = "friends" + JOIN_KEYWORDS_LEFT + "message_threads"
                        + " ON " + "friends" + "." + "system_user_id" + "="
                        + "message_threads" + "." + "peer" +
                        JOIN_KEYWORDS_LEFT + "verifymsg"
                        + " ON " + "friends" + "." + "system_user_id" + "="
                        + "verifymsg" + "." + "peer";
                        
                tableName = friendSelectedTables;
                // For friends/selectlist/status/s/p/n the status is index 3, the page is 4 and the
                // size is 5.
                String selectedStatus = (String) uri.getPathSegments().get(3);
                
                selection1 = "(status=?) and (isSystemFriend = 0) and (isQuestionFriend = 0)";
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                    selectedStatus
                });
                limit = createLimitByUri(uri, 4, 5);
                orderBy = createSortOrderForFriendsDisplayList();
                builder.setProjectionMap(createDisplayFriendProjMap());
                break;
                   
            case CODE_SEARCH_FRIEND_TEXT:
                // The text at index 4 produces six LIKE alternatives in one appendWhere chunk,
                // ANDed with the status taken from the last segment.
                String search_string7 = (String) uri.getPathSegments().get(4);
                String selection7 = createLikeTextClauseForFriends(search_string7);
                builder.appendWhere(selection7);
                selection1 = appendWhereClause(selection, "status");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        uri.getLastPathSegment()
                });
                orderBy = createSortOrderForFriendsList();
                break;
                
            case CODE_NEW_FRIEND_UNREAD_COUNT:
                // The statuses are stored as enum ordinals, so reordering the FriendStatus
                // constants would change which rows this count selects.
                String statusUnread1 = String.valueOf(AgentElements.FriendStatus.INVITED
                        .ordinal());
                String statusUnread2 = String.valueOf(AgentElements.FriendStatus.PENDING
                        .ordinal());
                String statusUnread3 = String.valueOf(AgentElements.FriendStatus.NOTFRIEND
                        .ordinal());
                // Besides one of the three statuses, a row must have is_read equal to 1 to be
                // counted.
                String statusCondUnread = "((status=?) || (status=?) || (status=?)) and (" + "is_read" + "== 1)";
                Log.d("gts", "gts="+statusCondUnread);
                selection1 = statusCondUnread;
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        statusUnread1, statusUnread2, statusUnread3
                });
                orderBy = sortOrder;
                break;
            // -----------------------------Friend related end
            
            // -----------------------------Contact related start<<
            case CODE_QUERY_CONTACTS_LIST:
                // Users with is_user set come first, then rows ordered by is_friend ascending,
                // then by contact_name_key in localized order. The caller's sortOrder is ignored.
                orderBy = "is_user DESC,is_friend,contact_name_key COLLATE LOCALIZED";
                selection1 = selection;
                selectionArgs1 = selectionArgs;
                queryProjections = projection;
                break;
            case CODE_GET_LOCAL_CONTACT:
                path = uri.getLastPathSegment();
                // The contact is looked up by msisdn, taken from the last path segment.
                selection1 = appendWhereClause(selection, "msisdn");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                    path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            // -----------------------------Contact related end<<
            
            // -----------------------------system_user_message related start
            case CODE_THREADS:
                // A thread query with no extra path passes every caller argument through to
                // message_threads.
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                orderBy = sortOrder;
                break;
            
            case CODE_THREAD_LIST:
                // Threads are read from the view rather than the table. Paging comes from path
                // indexes 2 and 3.
                limit = createLimitByUri(uri, 2, 3);
                queryProjections = projection;
                selection1 = selection;
                selectionArgs1 = selectionArgs;
                // Rows with is_top 1 come first, and createNewMessageThread sets that flag for one
                // fixed peer id. Within each group, the largest rs_time comes first.
                orderBy = "is_top".concat(" DESC,").concat(
                        "rs_time").concat(" DESC");
                tableName = "view_message_threads";
                break;
            
            case CODE_QUESTION_THREAD_LIST:
                // Index 2 of question_thread/list/<type>/<page>/<size> is the type. The resulting
                // clause also always admits rows whose is_my_question is 2.
                String questionTypeStr = (String) uri.getPathSegments().get(2);
                builder.appendWhere(createClauseForQuestionThread(questionTypeStr));
                selection1 = selection;
                limit = createLimitByUri(uri, 3, 4);
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                orderBy = "sort_time".concat(" DESC");
                break;
                
            case CODE_QUESTIONTHREAD_UNREAD:
                // The projection is replaced by one aggregate, so the cursor has one row whose num
                // column holds the sum. SQL SUM yields NULL when no rows match.
                queryProjections = new String[] {
                    "sum("+"unread_count"+") AS num "
                };
                selection1 = selection;
                selectionArgs1 = selectionArgs;
                orderBy = sortOrder;
                break;
                
            case CODE_MYQUESTION_THREAD_BY_PAGE:
                // The second segment of myquestion_thread/list/<text>/<n> is parsed as the page
                // and the last as the size.
                limit = createLimitByUri(uri, 2, 3);
                queryProjections = projection;
                selection1 = selection;
                selectionArgs1 = selectionArgs;
                orderBy = "sort_time".concat(" DESC");
                break;
               
            case CODE_THREAD_ID:
                path = uri.getLastPathSegment();
                // Thread update and query by row id filter _id with the last segment.
                selection1 = appendWhereClause(selection, "_id");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            
            case CODE_THREAD_JID:
                path = uri.getLastPathSegment();
                // The jid segment is matched against the peer column of message_threads.
                selection1 = appendWhereClause(selection, "peer");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            case CODE_QUESTION_QID:
                path = uri.getLastPathSegment();
                // Questions fetched by qid filter peer, using the last segment.
                selection1 = appendWhereClause(selection, "peer");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            case CODE_QUESTION_ALL_PEER:
                // The peer sits at index 2; the two literal zeros that follow are not read. Newest
                // created_time comes first.
                path = (String) uri.getPathSegments().get(2);
                selection1 = appendWhereClause(selection, "peer");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = "created_time".concat(" DESC");                   
                queryProjections = projection;
                break;
            case CODE_QUESTION_SEARCH:
                // The order matters: peer is appended before answer_id, and the arguments are
                // passed in that same order.
                path = (String) uri.getPathSegments().get(2);
                String questionType = (String) uri.getPathSegments().get(3);
                selection1 = appendWhereClause(selection, "peer");                  
                selection1 = appendWhereClause(selection1, "answer_id");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path, questionType
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            
            case CODE_QUESTION_THREAD_PEER:
                // The peer is read from index 2 of question_thread/questionthread/<peer>.
                path = (String) uri.getPathSegments().get(2);
                selection1 = appendWhereClause(selection, "peer");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
                
            case CODE_MYQUESTION_THREAD_PEER:
                // The same peer filter as the question thread case, applied to myquestion_thread.
                path = (String) uri.getPathSegments().get(2);
                selection1 = appendWhereClause(selection, "peer");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            
            case CODE_THREAD_UID:
                path = uri.getLastPathSegment();
                // A thread looked up by uid filters system_user_id with the last segment.
                selection1 = appendWhereClause(selection, "system_user_id");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            // -----------------------------system_user_message related end
            
            // -----------------------------_properties related start
            case 11001:
                // The property key is index 2 of properties/key/<key>.
                path = (String) uri.getPathSegments().get(2);
                selection1 = appendWhereClause(selection, "prop_key");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                break;
            // ----------------------------_properties related end
            
            // -----------------------------messages related  start
            case CODE_MESSAGE_LIST:
                // Messages live in a separate table per peer. An empty peer gives a null table
                // name, so no query runs and null is returned.
                tableName = getMessageTableNameByPeer((String) uri.getPathSegments().get(2));
                // messages/list/<peer>/<page>/<size>: paging comes from indexes 3 and 4.
                limit = createLimitByUri(uri, 3, 4);
                orderBy = createSortOrderForMessageList();
                break;
            
            case CODE_MESSAGE_DISPLAY_ID:
                // In messages/display/id/<peer>/<id> the peer is index 3 and the id is the last
                // segment.
                String peerDisplay = (String) uri.getPathSegments().get(3);
                tableName = getDisplayMessageTableNameByPeer(peerDisplay);
                String path1 = uri.getLastPathSegment();
                // _id is qualified with the message table name because the joined friends table
                // has its own _id, and an unqualified name would be ambiguous.
                selection1 = appendWhereClause(selection, getMessageTableNameByPeer(peerDisplay) + "."
                        + "_id");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path1
                });
                // A fixed projection replaces the caller's, so every display cursor has the same
                // column set, whatever was requested.
                queryProjections = createDisplayMessageProjection(getMessageTableNameByPeer(peerDisplay));
                orderBy = sortOrder;
                break;
            
            case CODE_MESSAGE_ID:
                // The per-peer table comes from index 2, and _id from the last segment.
                tableName = getMessageTableNameByPeer((String) uri.getPathSegments().get(2));
                path = uri.getLastPathSegment();
                selection1 = appendWhereClause(selection, "_id");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            
            case CODE_MESSAGE_MSGID_SRTYPE:
                // Segments are messages(0), send_receive_type(1), peer(2), message id(3), type(4).
                // message_oid is appended before sr_type, matching the argument order.
                String peer = (String) uri.getPathSegments().get(2);
                String msgId = (String) uri.getPathSegments().get(3);
                String srType = (String) uri.getPathSegments().get(4);
                tableName = getMessageTableNameByPeer(peer);
                selection1 = appendWhereClause(selection, "message_oid");
                selection1 = appendWhereClause(selection1, "sr_type");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        msgId, srType
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            
            case CODE_MESSAGE_DISPLAY_LIST:
                // Reuses the variable declared in the display-id case. For
                // messages/display/list/<peer>/<p>/<s> the peer is index 3 and paging is 4 and 5.
                peerDisplay = (String) uri.getPathSegments().get(3);
                tableName = getDisplayMessageTableNameByPeer(peerDisplay);
                // sr_time is qualified with the message table name to match the qualified columns
                // of the join; newest first.
                orderBy = getMessageTableNameByPeer(peerDisplay).concat(".").concat("sr_time")
                .concat(" DESC");
                limit = createLimitByUri(uri, 4, 5);
                queryProjections = createDisplayMessageProjection(getMessageTableNameByPeer(peerDisplay));                
                break;
                
            // -----------------------------message related end
            
            
            case CODE_NOTIFICATION_LIST:
                // Notifications newest first by receive_time, paged by indexes 2 and 3.
                limit = createLimitByUri(uri, 2, 3);
                orderBy = "receive_time".concat(" DESC");
                queryProjections = projection;
                selection1 = selection;
                selectionArgs1 = selectionArgs;
                break;
            
            case CODE_NOTIFICATION_RELATIVE_KEY:
                // Type and key are embedded into the selection itself, so the caller's
                // selectionArgs pass through unchanged.
                selection1 = createRelativeKeyConditionForNotification(selection, uri, 2, 3);
                selectionArgs1 = selectionArgs;
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            
            case JOKE_QUERY_BY_PAGE:
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                limit = createLimitByUri(uri, 2, 3);
                // Jokes newest first by create_time, paged by indexes 2 and 3.
                orderBy = "create_time".concat(" DESC");
                break;
            case GIFT_QUERY_BY_KEY:
                // The certificate number is index 2 of gifts/item/<text>.
                path = (String) uri.getPathSegments().get(2);  
                selection1 = appendWhereClause(selection, "prize_certificatenum");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
                
            case GIFT_QUERY_BY_PAGE:
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                limit = createLimitByUri(uri, 2, 3);
                // Gifts newest first by winprize_time.
                orderBy = "winprize_time".concat(" DESC");
                break;
            case GIFT_QUERY_UNREAD:
                // Returns one num row holding the sum of read_flag. If flags are 0 or 1, that
                // equals the count of rows flagged 1, the value GIFTS_UPDATE_UNREND selects.
                queryProjections = new String[] {
                    "sum("+"read_flag"+") AS num "
                };
                selection1 = selection;
                selectionArgs1 = selectionArgs;
                orderBy = sortOrder;
                break;
            case JOKE_QUERY_UNREAD_COUNT:
                // The same read_flag sum as gifts, taken over the jokes table.
                queryProjections = new String[] {
                    "sum("+"read_flag"+") AS num "
                };
                selection1 = selection;
                selectionArgs1 = selectionArgs;
                orderBy = sortOrder;
                break;
            case QUERY_CITYCONTACTS_BY_CITYCODE:
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                // Higher sortNumber first, then sortindex in localized order.
                orderBy = "sortNumber" + " " + "desc,"+"sortindex" + " COLLATE LOCALIZED";
                break;
            case CODE_SEARCH_CITY_CONTACT_TEXT:
                
                orderBy = "sortindex" + " COLLATE LOCALIZED";
                // The search text is index 4 of citycontacts/list/search/text/<text>, matched over
                // name and sortindex through appendWhere.
                String selection71 = createLikeTextClauseForCityContact((String) uri.getPathSegments().get(4));
                builder.appendWhere(selection71);
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                break;
            case QUERY_CITYCONTACT_BY_ID:
                // The contact id is path index 2.
                path = (String) uri.getPathSegments().get(2);
                selection1 = appendWhereClause(selection, "_id");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            case QUERY_CITYCONTACT_BY_CustomeNumber:
                // The customer number is index 2 and is compared with customerNumber.
                path = (String) uri.getPathSegments().get(2);
                selection1 = appendWhereClause(selection, "customerNumber");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            case QUERY_CITYCONTACT_BY_NAME:
                // Looks up a city contact by exact name from index 2.
                path = (String) uri.getPathSegments().get(2);
                selection1 = appendWhereClause(selection, "name");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            case QUERY_CITYSERVICES_BY_CITYCODE:
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                // Same ordering as city contacts: sortNumber descending, then sortindex in
                // localized order.
                orderBy = "sortNumber" + " " + "desc,"+"sortindex" + " COLLATE LOCALIZED";
                break;
            case CODE_SEARCH_CITY_SERVICE_TEXT:

                orderBy = "sortindex" + " COLLATE LOCALIZED";
                // Service search uses the same six-way LIKE clause as contacts, with the text
                // taken from index 4.
                String selection71s = createLikeTextClauseForCityService((String) uri.getPathSegments().get(4));
                builder.appendWhere(selection71s);
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                break;
            case QUERY_CITYSERVICE_BY_ID:
                // The service id is path index 2.
                path = (String) uri.getPathSegments().get(2);
                selection1 = appendWhereClause(selection, "_id");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            case QUERY_CITYSERVICE_BY_NAME:
                path = (String) uri.getPathSegments().get(2);
                // Exact name lookup for services.
                selection1 = appendWhereClause(selection, "name");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            case CODE_GET_VERIFY_BY_PEER:
                // The verify message is fetched by peer from the last segment.
                path = uri.getLastPathSegment();
                selection1 = appendWhereClause(selection, "peer");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
            case SOS_QUESTION_LIST:
                limit = createLimitByUri(uri, 2, 3);
                // Two fixed conditions: is_sos must be 1 and is_myquestion 0, matching the
                // arguments "1","0" in that order.
                selection1 = appendWhereClause(selection, "is_sos");    
                selection1 = appendWhereClause(selection1, "is_myquestion");  
                selectionArgs1 = updateArgs(selectionArgs, new String[] {"1","0"});
                orderBy = "sort_time".concat(" DESC");
                queryProjections = projection;
                break;    
                
            case QUERY_SINGLE_QUESTION:               
                // The numeric segment at index 2 is compared with peer.
                path = (String) uri.getPathSegments().get(2);
                selection1 = appendWhereClause(selection, "peer");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;  
            case MY_QUESTION_LIST:
                limit = createLimitByUri(uri, 2, 3);
                // Only the user's own questions, those with is_myquestion 1, newest sort_time
                // first.
                selection1 = appendWhereClause(selection, "is_myquestion");  
                selectionArgs1 = updateArgs(selectionArgs, new String[] {"1"});
                orderBy = "sort_time".concat(" DESC");
                queryProjections = projection;
                break;
            case MY_ATTEND_QUESTION_LIST:
                limit = createLimitByUri(uri, 2, 3);
                // Questions the user answered but did not ask: is_myquestion 0 and is_myanswer 1.
                selection1 = appendWhereClause(selection, "is_myquestion");
                selection1 = appendWhereClause(selection1, "is_myanswer");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {"0","1"});
                orderBy = "sort_time".concat(" DESC");
                queryProjections = projection;
                break;
            case MAIN_QUESTION_LIST:  
                // The caller's selection and projection are kept; only paging and the top-first
                // ordering are imposed.
                limit = createLimitByUri(uri, 2, 3);
                orderBy = "is_top".concat(" DESC,").concat(
                    "sort_time".concat(" DESC"));
                break; 
                
            case CODE_ALL_MAIN_QUESTION_THREAD:
                // Main question rows are returned with the caller's arguments unchanged.
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                orderBy = sortOrder;
                break;
                
            case QUERY_ALL_CITY_ANSWER:
                // The answers for one question filter peer with the last segment.
                path = uri.getLastPathSegment();
                selection1 = appendWhereClause(selection, "peer");
                selectionArgs1 = updateArgs(selectionArgs, new String[] {
                        path
                });
                orderBy = sortOrder;
                queryProjections = projection;
                break;
                
            case CODE_ALL_CITY_QUESTION_THREAD:
                // City question threads are returned with the caller's arguments unchanged.
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                orderBy = sortOrder;
                break;
                
            case CODE_ALL_QUESTION_THREAD:
                // All question threads are returned with the caller's arguments unchanged.
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                orderBy = sortOrder;
                break;
                
            case CODE_ALL_MYQUESTION_THREAD:
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                // Only the ordering is imposed: newest sort_time first.
                orderBy = "sort_time".concat(" DESC");
                break;
                
            default:
                // Any other code passes the caller's arguments through. An unregistered URI also
                // has no table, so nothing is queried and null comes back.
                selection1 = selection;
                queryProjections = projection;
                selectionArgs1 = selectionArgs;
                orderBy = sortOrder;
                break;
        }
        
        // Every non-raw code is queried through the builder here. Group-by and having are never
        // used.
        if (tableName != null) {
            builder.setTables(tableName);
            try {
                // LogUtil receives the table or join expression as its tag.
                LogUtil.logE(tableName, "orderBy " + orderBy + " limit " + limit);
                result = builder.query(db, queryProjections, selection1, selectionArgs1, null, null, orderBy, limit);
            } catch (Exception e) {
                // A failed query is logged and swallowed, so the caller sees null rather than an
                // exception.
                Log.e(TAG, "Query data from database failed. ", e);
            }
        }
        
        if (result != null) {
            // Ties the cursor to the request URI, so notifications for that URI reach observers of
            // this cursor.
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }
        
        return result;
    }
    
    private String createLimitByUri(Uri uri, int pathPageIndex, int pathPageSizeIndex) {
        // Integer.valueOf throws NumberFormatException for a segment that is not an int, including
        // a * segment holding text or a number too large for int.
        int page = Integer.valueOf((String) uri.getPathSegments().get(pathPageIndex));
        int pageSize = Integer.valueOf((String) uri.getPathSegments().get(pathPageSizeIndex));
        
        return createLimitByPageInfo(page, pageSize);
    }
    
    private String createLikeNumericClauseForFriends(String search_string) {
        // For the text 138 this yields (msisdn LIKE '%138%'), so any msisdn containing the digits
        // matches.
        return new StringBuilder("(").append("msisdn")
                .append(" LIKE ").append(createLikeArgMatchWholeSequence(search_string)).append(")")
                .toString();
    }
    
    private String createLikeMultiClauseForFriends(String search_string) { 
        // sqlEscapeString wraps the text in single quotes and doubles any inner quote. For abc the
        // clause is ((msisdn = 'abc') or (communication_id = 'abc')).
        String quoted = DatabaseUtils.sqlEscapeString(search_string);
        String msisdnStr = new StringBuilder("(")
        .append("(").append("msisdn")
        .append(" = ").append(quoted).append(")").append(" or ")
               .append("(").append("communication_id")
               .append(" = ").append(quoted).append(")")
        .append(")")
        .toString();
        
        Log.d("bxxx","whereClause=" + msisdnStr);
        
        return msisdnStr;
    }
    
    private String createLikeMultiForFriends(String search_string) {
        // Substring match on communication_id. For x it yields (communication_id LIKE '%x%').
        String communication_idStr = new StringBuilder("(")
        .append("communication_id").append(" LIKE ")
        .append(createLikeArgMatchWholeSequence(search_string)).append(")").toString();
        
        Log.d("bxxx","whereClause=" + communication_idStr);
        
        return communication_idStr;
    }
    
    private String createLikeTextClauseForFriends(String search_string) {
        // Three patterns are built once and tried against both nick_name and nick_name_key, six
        // ORed alternatives in all. For ab: '% a% b%', 'a% b%' and '%ab%'.
        String matchByInitialStr = createLikeArgMatchByInitial(search_string);
        String matchByInitialNoPrefixStr = createLikeArgMatchByInitialNoPrefix(search_string);
        String matchWholeSequenceStr = createLikeArgMatchWholeSequence(search_string);
        return new StringBuilder("(")
                .append("nick_name").append(" LIKE ").append(matchByInitialStr)
                .append(" OR ").append("nick_name").append(" LIKE ")
                .append(matchByInitialNoPrefixStr).append(" OR ")
                .append("nick_name").append(" LIKE ")
                .append(matchWholeSequenceStr).append(" OR ")
                .append("nick_name_key").append(" LIKE ")
                .append(matchByInitialStr).append(" OR ")
                .append("nick_name_key").append(" LIKE ")
                .append(matchByInitialNoPrefixStr).append(" OR ")
                .append("nick_name_key").append(" LIKE ")
                .append(matchWholeSequenceStr).append(")").toString();
    }

    
    private String createLikeTextClauseForCityContact(String search_string) {
        // The same three patterns as the friend search, applied to the name and sortindex columns.
        String matchByInitialStr = createLikeArgMatchByInitial(search_string);
        String matchByInitialNoPrefixStr = createLikeArgMatchByInitialNoPrefix(search_string);
        String matchWholeSequenceStr = createLikeArgMatchWholeSequence(search_string);
        return new StringBuilder("(")
                .append("name").append(" LIKE ").append(matchByInitialStr)
                .append(" OR ").append("name").append(" LIKE ")
                .append(matchByInitialNoPrefixStr).append(" OR ")
                .append("name").append(" LIKE ")
                .append(matchWholeSequenceStr).append(" OR ")
                .append("sortindex").append(" LIKE ")
                .append(matchByInitialStr).append(" OR ")
                .append("sortindex").append(" LIKE ")
                .append(matchByInitialNoPrefixStr).append(" OR ")
                .append("sortindex").append(" LIKE ")
                .append(matchWholeSequenceStr).append(")").toString();
    }

    private String createLikeTextClauseForCityService(String search_string) {
        // Identical to the city contact clause; the two differ only in the table the URI selects.
        String matchByInitialStr = createLikeArgMatchByInitial(search_string);
        String matchByInitialNoPrefixStr = createLikeArgMatchByInitialNoPrefix(search_string);
        String matchWholeSequenceStr = createLikeArgMatchWholeSequence(search_string);
        return new StringBuilder("(")
                .append("name").append(" LIKE ").append(matchByInitialStr)
                .append(" OR ").append("name").append(" LIKE ")
                .append(matchByInitialNoPrefixStr).append(" OR ")
                .append("name").append(" LIKE ")
                .append(matchWholeSequenceStr).append(" OR ")
                .append("sortindex").append(" LIKE ")
                .append(matchByInitialStr).append(" OR ")
                .append("sortindex").append(" LIKE ")
                .append(matchByInitialNoPrefixStr).append(" OR ")
                .append("sortindex").append(" LIKE ")
                .append(matchWholeSequenceStr).append(")").toString();
    }

    // Quotes inside the search text are doubled so they stay within the SQL string literal.
    private String createLikeArgMatchByInitial(String raw) {
        // Every character must begin a word after the first one. ab becomes '% a% b%', which
        // matches text containing " a" followed later by " b". Empty input gives '%', which
        // matches any non-null value.
        int len = raw.length();
        StringBuffer buf = new StringBuffer("'");
        for (int i = 0; i < len; ++i) {
            buf.append("% ").append(String.valueOf(raw.charAt(i)).replace("'", "''"));
        }
        buf.append("%'");
        return buf.toString();
    }
    
    private String createLikeArgMatchByInitialNoPrefix(String raw) {
        // Like the initial-letter pattern, but the first character must begin the value: ab
        // becomes 'a% b%' and a becomes 'a%'. The text must hold at least one character, since
        // charAt(len - 1) throws StringIndexOutOfBoundsException on an empty string.
        int len = raw.length();
        StringBuffer buf = new StringBuffer("'");
        // The loop stops one character short, so the last character gets no trailing "% " and is
        // closed by the final %.
        for (int i = 0; i < len - 1; ++i) {
            buf.append(String.valueOf(raw.charAt(i)).replace("'", "''"));
            buf.append("% ");
        }
        buf.append(String.valueOf(raw.charAt(len - 1)).replace("'", "''"));
        buf.append("%'");
        return buf.toString();
    }
    
    private String createLikeArgMatchWholeSequence(String raw) {
        StringBuffer buf = new StringBuffer();
        // Plain substring match: ab becomes '%ab%'. A null argument goes through String.valueOf
        // and becomes the text null.
        buf.append('\'').append('%').append(String.valueOf(raw).replace("'", "''")).append('%').append('\'');
        return buf.toString();
    }
    
    private String[] createDisplayMessageProjection(String tbn) {
        // Message columns are aliased back to their bare names, so cursor readers use the same
        // names as for the plain table. The friend thumbnail is renamed friends_thumbnail_path to
        // avoid clashing with the message's own thumbnail_path.
        return new String[] {
                tbn + "." + "_id" + " AS " + "_id",
                tbn + "." + "peer" + " AS " + "peer",
                tbn + "." + "created_time" + " AS "
                        + "created_time",
                tbn + "." + "message_type" + " AS "
                        + "message_type",
                tbn + "." + "sr_time" + " AS "
                        + "sr_time",
                tbn + "." + "state" + " AS " + "state",
                tbn + "." + "is_read" + " AS " + "is_read",
                tbn + "." + "text_content" + " AS "
                        + "text_content",
                tbn + "." + "media_url" + " AS "
                        + "media_url",
                tbn + "." + "local_path" + " AS "
                        + "local_path",
                tbn + "." + "duration" + " AS " + "duration",
                tbn + "." + "file_size" + " AS " + "file_size",
                tbn + "." + "thumbnail_path" + " AS "
                        + "thumbnail_path",
                tbn + "." + "photo_path" + " AS "
                        + "photo_path",
                tbn + "." + "name" + " AS " + "name",
                tbn + "." + "description" + " AS "
                        + "description",
                tbn + "." + "message_oid" + " AS " + "message_oid",
                tbn + "." + "is_played" + " AS " + "is_played",
                "friends.system_user_id AS system_user_id", "friends.nick_name AS nick_name",
                "friends.thumbnail_path" + " AS friends_"
                        + "thumbnail_path"
        };
    }
    
    private String getDisplayMessageTableNameByPeer(String peer) {
        // The result is the message table, left-joined to friends on message peer equal to
        // friends.system_user_id. Messages with no friend row still appear, with the friend
        // columns null.
        String msgtbl = getMessageTableNameByPeer(peer);
        String friends = "friends";
        String tn = msgtbl + JOIN_KEYWORDS_LEFT + friends + " ON " + msgtbl + "."
                + "peer" + "=" + friends + "." + "system_user_id";
        return tn;
    }
    
    private HashMap<String, String> createFriendListProjMap() {
        // Maps the bare column names callers request to friends columns, plus verify_msg from the
        // joined verifymsg table.
        HashMap<String, String> columns = new HashMap<String, String>();
        columns.put("_id", "friends._id AS _id");
        columns.put("system_user_id", "friends.system_user_id AS system_user_id");
        columns.put("friend_jid", "friends.friend_jid AS friend_jid");
        columns.put("nick_name", "friends.nick_name AS nick_name");
        columns.put("msisdn", "friends.msisdn AS msisdn");
        columns.put("communication_id", "friends.communication_id AS communication_id");
        columns.put("thumbnail_path", "friends.thumbnail_path AS thumbnail_path");
        columns.put("nick_name_key", "friends.nick_name_key AS nick_name_key");
        columns.put("invite_time", "friends.invite_time AS invite_time");
        columns.put("status", "friends.status AS status");
        
        columns.put("verify_msg", "verifymsg.verify_msg AS verify_msg");
        
        return columns;
        
    }
    private HashMap<String, String> createDisplayFriendProjMap() {
        // The display map adds presence, country, blocking and question flags from friends,
        // unread_count and is_active from message_threads, and verify_msg from verifymsg.
        HashMap<String, String> columns = new HashMap<String, String>();
        columns.put("_id", "friends._id AS _id");
        columns.put("system_user_id", "friends.system_user_id AS system_user_id");
        columns.put("friend_jid", "friends.friend_jid AS friend_jid");
        columns.put("nick_name", "friends.nick_name AS nick_name");
        columns.put("nick_name_key", "friends.nick_name_key AS nick_name_key");
        columns.put("msisdn", "friends.msisdn AS msisdn");
        columns.put("communication_id", "friends.communication_id AS communication_id");
        columns.put("presence", "friends.presence AS presence");
        columns.put("status", "friends.status AS status");
        columns.put("country", "friends.country AS country");
        columns.put("thumbnail_path", "friends.thumbnail_path AS thumbnail_path");
        columns.put("isBlocked", "friends.isBlocked AS isBlocked");
        columns.put("invite_time", "friends.invite_time AS invite_time");
        columns.put("isSystemFriend", "friends.isSystemFriend AS isSystemFriend");
        
        columns.put("isQuestionFriend", "friends.isQuestionFriend AS isQuestionFriend");
        columns.put("questionStatus", "friends.questionStatus AS questionStatus");
        
        columns.put("unread_count", "message_threads.unread_count AS unread_count");
        columns.put("is_active", "message_threads.is_active AS is_active");
        
        columns.put("verify_msg", "verifymsg.verify_msg AS verify_msg");
        return columns;
        
    }
    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        // Returns the new row's URI, or null when nothing was inserted, whether because values
        // were missing, validation failed, there was no table or the insert failed.
        Uri result = null;
        if (values == null) {
            Log.w(TAG, "Nothing to be inserted.");
            return result;
        }
        
        String tableName = getTableName(uri);
        switch (URIMATCHER.match(uri)) {
        
            case CODE_MESSAGES:
                // In messages/thread_key/<peer> the peer is the last segment and selects the
                // per-peer table.
                String peerMsg = uri.getLastPathSegment();
                tableName = getMessageTableNameByPeer(peerMsg);
                
                // The thread row and the message table are ensured before the values are checked,
                // so a later rejection still leaves both in place.
                if (!createNewMessageThread(peerMsg)) {
                    Log.w(TAG,
                            "Insert message failed, because message table can not be created.");
                    tableName = null;
                    break;
                }
                
                // A message needs created_time, message_type and state keys; a missing one cancels
                // the insert by clearing tableName.
                if (!values.containsKey("created_time")
                        || !values.containsKey("message_type")
                        || !values.containsKey("state")) {
                    Log.w(TAG, "Some required arguments are missing.");
                    tableName = null;
                    break;
                }
                break;
            
            case CODE_NOTIFICATIONS:
                // A notification needs both type and receive_time.
                if (!values.containsKey("type")
                        || !values.containsKey("receive_time")) {
                    Log.w(TAG, "Some required arguments are missing.");
                    tableName = null;
                    break;
                }
                break;
            
            case CODE_FRIENDS:
                String system_user_id = values.getAsString("system_user_id");
                String friend_jid = values.getAsString("friend_jid");
                // A friend needs a non-empty system_user_id and friend_jid and a status key; a
                // null or empty value counts as missing.
                if (TextUtils.isEmpty(system_user_id)
                        || TextUtils.isEmpty(friend_jid)
                        || !values.containsKey("status")) {
                    Log.w(TAG, "Some required arguments are missing.");
                    tableName = null;
                    break;
                }
                break;
                
            case CODE_THREADS:
                String peer = values.getAsString("peer");
                if (TextUtils.isEmpty(peer)) {
                    Log.w(TAG, "Some required arguments are missing.");
                    tableName = null;
                }
                // The peer's message table is created before the thread row is inserted. If that
                // creation fails, no thread row is written.
                String tableName1 = getMessageTableNameByPeer(peer);
                if (!((GTMessageDBHelper) mOpenHelper)
                        .createTableMessages(mDb, tableName1)) {
                    Log.w(TAG, "Create message table " + tableName1 + " failed.");
                    tableName = null;
                    break;
                }
                break;
                
            case CODE_QUESTION_THREAD:
                // Question threads need only a non-empty peer.
                String peerQuestionThread = values.getAsString("peer");
                if (TextUtils.isEmpty(peerQuestionThread)) {
                    Log.w(TAG, "Some required arguments are missing.");
                    tableName = null;
                }
                break;
                
            case CODE_QUESTION:
                String questionPeer = values.getAsString("peer");
                String ownerMsisdn = values.getAsString("owner_msisdn");
                if (TextUtils.isEmpty(questionPeer)
                        || TextUtils.isEmpty(ownerMsisdn)) {
                    Log.w(TAG, "Some required arguments are missing.");
                    tableName = null;
                }
                break;
            
            default:
                break;
        }
        
        // Only a non-empty table name leads to an insert. SQLiteDatabase.insert returns -1 on
        // failure, so only a positive id counts as success.
        if (!TextUtils.isEmpty(tableName)) {
            try {
                long id = mDb.insert(tableName, null, values);
                if (id > 0) {
                    // The new id is appended to the request URI. For example, friends plus id 42
                    // gives .../friends/42, and that URI is then passed to addNotifyChangeUri.
                    result = ContentUris.withAppendedId(uri, id);
                    addNotifyChangeUri(uri);
                }
            } catch (Exception e) {
                Log.w(TAG, "Insert data failed. ");
            }
        } else {
            Log.w(TAG, "insertInTransaction Unknown uri:" + uri);
        }
        
        return result;
    }
    
    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows deleted; 0 covers unknown URIs, failures and filters that
        // match nothing.
        int result = 0;
        
        String tableName = getTableName(uri);
        String figure = null;
        switch (URIMATCHER.match(uri)) {
        
            // No break here: after switching to the peer's message table, control falls into the
            // _id filter shared with the friend and notification deletes.
            case CODE_MESSAGE_ID:
                tableName = getMessageTableNameByPeer((String) uri.getPathSegments().get(2));
            case CODE_FRIEND_ID:
            case CODE_NOTIFICATION_ID:
                figure = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "_id");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    figure
                });
                break;
            
            case CODE_FRIEND_JID:
                // The friend row is deleted by friend_jid from the last segment.
                figure = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "friend_jid");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    figure
                });
                break;
                
            case CODE_DELETE_VERIFY:
                // The numeric last segment of verifymsg/<number> is compared with peer.
                figure = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    figure
                });
                break;
            
            case CODE_FRIEND_UID:
                // The friend row is deleted by system_user_id.
                figure = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "system_user_id");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    figure
                });
                break;
            
            case CODE_THREAD_JID:
                figure = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    figure
                });
                String tableName1 = getMessageTableNameByPeer(figure);
                // All of the peer's messages are removed before the thread row. If emptying the
                // table fails, tableName is cleared and the thread row is kept as well.
                if (!clearDataFromTable(mDb, tableName1)) {
                    tableName = null;
                }
                break;
            
            case CODE_MESSAGE_MSGID_SRTYPE:
                String peerForJob = (String) uri.getPathSegments().get(2);
                String msgoid = (String) uri.getPathSegments().get(3);
                String jobtype = (String) uri.getPathSegments().get(4);
                // message_oid is appended before sr_type, and msgoid and jobtype are passed in
                // that order.
                tableName = getMessageTableNameByPeer(peerForJob);
                selection = appendWhereClause(selection, "message_oid");
                selection = appendWhereClause(selection, "sr_type");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                        msgoid, jobtype
                    });
                
                break;
            case CODE_UPDATE_OR_DELETE_CONTACT:
                // The contact is deleted by msisdn from the last segment.
                figure = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "msisdn");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    figure
                });
                break;
            
            case DELETE_QUESTION_BY_ID:
                // The numeric segment of deletebyid is compared with peer in city_question_thread.
                figure = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    figure
                });
                break;
                
            case DELETE_CITY_CONTACT_BY_ID:
                figure = uri.getLastPathSegment();
                // The city contact is deleted by _id.
                selection = appendWhereClause(selection, "_id");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    figure
                });
                
                break;
            case DELETE_CITY_SERVICE_BY_ID:
                figure = uri.getLastPathSegment();
                // The city service is deleted by _id.
                selection = appendWhereClause(selection, "_id");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    figure
                });
                
                break;
            case CODE_NOTIFICATION_RELATIVE_ID:
                // notifications/relative/<type>/<id>: type is appended before relative_id,
                // matching the argument order.
                String type = (String) uri.getPathSegments().get(2);
                figure = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "type");
                selection = appendWhereClause(selection, "relative_id");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                        type, figure
                    });
                break;
            
            case CODE_NOTIFICATION_RELATIVE_KEY:
                // The condition is embedded in the selection, so the caller's arguments are kept
                // as given.
                selection = createRelativeKeyConditionForNotification(selection, uri, 2, 3);
                break;
            
            default:
                break;
        }
        
        // A table mapped by getTableName but without a case here is deleted from with the caller's
        // selection as given. A null selection deletes every row of that table.
        if (!TextUtils.isEmpty(tableName)) {
            try {
                result = mDb.delete(tableName, selection, selectionArgs);
                if (result > 0) {
                    addNotifyChangeUri(uri);
                }
            } catch (Exception e) {
                Log.w(TAG, "Delete data failed.");
            }
        } else {
            Log.w(TAG, "deleteInTransaction Unknown URI : " + uri);
        }
        
        return result;
    }
    
    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Returns the number of rows changed; 0 when values are null, the URI is unknown or the
        // update throws.
        int result = 0;
        
        if (values == null) {
            Log.w(TAG, "Nothing to be updated.");
            return result;
        }
        
        String path = null;
        String tableName = getTableName(uri);
        switch (URIMATCHER.match(uri)) {
            
            // No break: after switching to the peer's message table, control falls into the _id
            // filter shared with thread and notification updates.
            case CODE_MESSAGE_ID:
                tableName = getMessageTableNameByPeer((String) uri.getPathSegments().get(2));  
            case CODE_THREAD_ID:
            case CODE_NOTIFICATION_ID:
                path = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "_id");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    path
                });
                break;
            
            case CODE_FRIEND_JID:
                path = uri.getLastPathSegment();
                // The friend row is updated by friend_jid.
                selection = appendWhereClause(selection, "friend_jid");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    path
                });
                break;
                
            case CODE_UPDATE_OR_DELETE_CONTACT:
                path = uri.getLastPathSegment();
                // The contact is updated by msisdn.
                selection = appendWhereClause(selection, "msisdn");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    path
                });
                break;
                
            case CODE_THREAD_JID:
                path = uri.getLastPathSegment();
                // The thread is updated by peer, taken from the jid segment.
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    path
                });
                break;
                
            case CODE_QUESTION_SEARCH:
                // question/search/<peer>/<answer>/<n>: peer then answer_id, with arguments in the
                // same order.
                String questionPeer = (String) uri.getPathSegments().get(2);
                String answerId = (String) uri.getPathSegments().get(3);
                selection = appendWhereClause(selection, "peer");
                selection = appendWhereClause(selection, "answer_id");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    questionPeer, answerId
                });
                break;
                
            case CODE_MYQUESTION_THREAD_PEER:
                // peer is read from index 2 and reused by the question-thread cases below.
                String peer = (String) uri.getPathSegments().get(2);
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    peer
                });
                break;
                
            case CODE_QUESTION_THREAD_PEER:
                // Question threads are updated by peer.
                peer = (String) uri.getPathSegments().get(2);
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    peer
                });
                break;
                
            case CODE_MAIN_QUESTION_THREAD_PEER:
                // Main question threads are updated by peer.
                peer = (String) uri.getPathSegments().get(2);
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    peer
                });
                break;    
                
            case CODE_MY_QUESTION_THREAD_PEER: 
                // City question threads are updated by peer.
                peer = (String) uri.getPathSegments().get(2);
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    peer
                });
                break;    
                
            case CODE_QUESTIONTHREAD_ISREAD:
                // Question thread read state is updated by peer from the last segment.
                path = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    path
                });
                break;
                
            case CODE_QUESTION_ISREAD:
                // Questions are updated by peer from the last segment.
                path = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    path
                });
                break;
                
            case CODE_UPDATE_VERIFY:
                // Verify messages are updated by peer from index 2.
                peer = (String) uri.getPathSegments().get(2);
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    peer
                });
                break;
            
            case CODE_MESSAGE_MSGID_SRTYPE:
                tableName = getMessageTableNameByPeer((String) uri.getPathSegments().get(2)); 
                String srType = (String)uri.getPathSegments().get(4);
                // This case appends sr_type before message_oid, the reverse of query and delete,
                // and passes srType and jobid in that same reversed order so each value still
                // meets its column.
                selection = appendWhereClause(selection, "sr_type");
                String jobid = (String)uri.getPathSegments().get(3);
                selection = appendWhereClause(selection, "message_oid");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                        srType, jobid
                    });
                break;
                
            case CODE_SET_THREAD_ISREAD: 
                // is_read is appended first and peer second, and the arguments "0" and the peer
                // follow that order. Only unread messages of that peer's table are changed.
                selection = appendWhereClause(selection, "is_read");
                path = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                        "0", path
                    });
                tableName = getMessageTableNameByPeer(path);
                break;               
                
            case CODE_SET_QUESTION_ISREAD: 
                // The same unread filter as the thread case, on the per-peer table named by the
                // last segment.
                selection = appendWhereClause(selection, "is_read");
                path = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "peer");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                        "0", path
                    });
                tableName = getMessageTableNameByPeer(path);
                break;
                
            case CODE_NOTIFICATION_RELATIVE_KEY:
                // Type and key are embedded inline; the caller's arguments are not extended.
                selection = createRelativeKeyConditionForNotification(selection, uri, 2, 3);
                break;
            //----------------------------------------------------------
            case JOKE_UPDATE_UNREAD: 
                // Only jokes whose read_flag is 1 are updated.
                selection = appendWhereClause(selection, "read_flag");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                        "1"
                    });
                break;  
            case GIFTS_UPDATE_UNREND: 
                // Only gifts whose read_flag is 1 are updated.
                selection = appendWhereClause(selection, "read_flag");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                        "1"
                    });
                break;  
            case GIFTS_UPDATE_EXPIRY_RESULT: 
                
                // The certificate number is index 2 of gifts/GIFTS_UPDATE_EXPIRY_RESULT/<text>.
                path = (String) uri.getPathSegments().get(2);  
                selection = appendWhereClause(selection, "prize_certificatenum");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                        path
                    });
                break;  
            case GIFTS_UPDATE_WHOLE_GIFT: 
                
                // Same filter as the expiry update; the caller's values decide which columns
                // change.
                path = (String) uri.getPathSegments().get(2);  
                selection = appendWhereClause(selection, "prize_certificatenum");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                        path
                    });
                break; 
            case UPDATE_CITYCONTACT:
                // The city contact is updated by _id.
                path = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "_id");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    path
                });
                break;                
            case UPDATE_CITYSERVICE:
                // The city service is updated by _id.
                path = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "_id");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    path
                });
                break;
                
            case UPDATE_CITY_ANSWER:
                // The answer is updated by answer_id from the last segment.
                path = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "answer_id");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    path
                });
                break;
                
            case UPDATE_LIKE_TAG:
                // The like tag is updated by tag_id from the last segment.
                path = uri.getLastPathSegment();
                selection = appendWhereClause(selection, "tag_id");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                    path
                });
                break;
                
            case 11001:
                // The property is updated by prop_key from index 2.
                path = (String) uri.getPathSegments().get(2);
                selection = appendWhereClause(selection, "prop_key");
                selectionArgs = updateArgs(selectionArgs, new String[] {
                        path
                    });
                break;
                
            default:
                break;
        }
        
        // As with delete, a mapped table without a case here is updated with the caller's
        // selection. A null selection updates every row.
        if (!TextUtils.isEmpty(tableName)) {
            try {
                result = mDb.update(tableName, values, selection, selectionArgs);
                if (result > 0) {
                    addNotifyChangeUri(uri);
                }
            } catch (Exception e) {
                Log.w(TAG, "Update data failed. ");
            }
        } else {
            Log.w(TAG, "updateInTransaction Unknown URI : " + uri);
        }
        
        return result;
    }
    
    private boolean clearDataFromTable(SQLiteDatabase database, String tableName) {
        // Empties a table with DELETE FROM and no WHERE, so the table and its schema remain.
        // Returns false when the database is null, the name is empty or execSQL throws
        // SQLException.
        boolean result = false;
        
        if (database != null && !TextUtils.isEmpty(tableName)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("DELETE").append(" ").append("FROM").append(" ").append(tableName);
            try {
                database.execSQL(buffer.toString());
                result = true;
            } catch (SQLException e) {
                Log.w(TAG, "Clear data failed.");
            }
        } else {
            Log.w(TAG, "Clear data failed.");
        }
        
        return result;
    }
    
    private String createSortOrderForFriendsList() {
        StringBuffer buffer = new StringBuffer();
        // Friends are ordered by nick_name_key under the LOCALIZED collation, which follows the
        // device locale.
        buffer.append("nick_name_key");
        buffer.append(" ").append("COLLATE LOCALIZED");
        return buffer.toString();
    }
    
    private String createSortOrderForFriendsDisplayList() {
        StringBuffer buffer = new StringBuffer();
        // Status ascending comes first; the COLLATE LOCALIZED applies only to nick_name_key.
        buffer.append("status");
        buffer.append(",").append("nick_name_key");
        buffer.append(" ").append("COLLATE LOCALIZED");
        return buffer.toString();
    }
    
    private String createSortOrderForMessageList() {
        StringBuffer buffer = new StringBuffer();
        // Newest sr_time first.
        buffer.append("sr_time");
        buffer.append(" ").append("DESC");
        return buffer.toString();
    }
    
    /**
     * Makes sure a message_threads row and a message table exist for the peer, returning true when
     * they already do or were just created. It is synchronized on the provider, so one call's
     * existence check and insert do not interleave with another call's.
     */
    private synchronized boolean createNewMessageThread(String peer) {
        boolean result = false;
        
        // An empty peer returns false, so the CODE_MESSAGES insert refuses the message.
        if (TextUtils.isEmpty(peer)) {
            Log.w(TAG, "Can not create a new message thread for empty peer.");
        } else {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("message_threads");
            String selection = "(peer=?)";
            String[] selectionArgs = new String[] {
                peer
            };
            
            Cursor cursor = null;
            // The existence check queries message_threads by peer; if it throws, the thread is
            // treated as not creatable.
            try {
                cursor = queryBuilder.query(mDb, null, selection, selectionArgs, null, null, null,
                        null);
            } catch (Exception e) {
                Log.w(TAG, "Check if thread exist failed. ");
                return false;
            }
            
            // A null cursor skips creation and still reports true.
            if (cursor != null) {
                // moveToFirst is true only when at least one row matches the peer.
                boolean exists = cursor.moveToFirst();
                cursor.close();
                if (!exists) {
                    String tableName = getMessageTableNameByPeer(peer);
                    // The table is created before the thread row, so a thread row is never written
                    // without its message table.
                    if (!((GTMessageDBHelper) mOpenHelper).createTableMessages(mDb, tableName)) {
                        Log.w(TAG, "Create message table " + tableName + " failed.");
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    values.put("peer", peer);
                    values.put("unread_count", 0);
                    
                    // The comparison ignores case. Setting is_top to 1 makes this peer lead the
                    // thread list, which orders by is_top descending.
                    if (peer.equalsIgnoreCase("kefu888")) {
                        values.put("is_top", 1);
                    } else {
                        values.put("is_top", 0);
                    }
                    
                    try {
                        // The notification URI is the thread table URI plus the new row id. An
                        // insert that returns -1 without throwing still ends with true.
                        long id = mDb.insert("message_threads", null, values);
                        if (id > 0) {
                            Uri notification = ContentUris.withAppendedId(
                                    DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS, id);
                            addNotifyChangeUri(notification);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Insert new message thread failed. ");
                        return false;
                    }
                }
            }
            result = true;
        }
        
        return result;
    }
    
    private String getTableName(Uri uri) {
        // Returns the fixed table for a code, or null for URIs whose table must be chosen per
        // request, such as raw queries and message URIs, or for unregistered URIs.
        if (uri == null) {
            return null;
        }
        
        String tableName = null;
        switch (URIMATCHER.match(uri)) {
           
            // system_user_message uri
            case CODE_THREADS:
            case CODE_THREAD_ID:
            case CODE_THREAD_JID:
            case CODE_THREAD_UID:
                tableName = "message_threads";
                break;
            
            case CODE_QUESTION:
            case CODE_QUESTION_QID:
            case CODE_QUESTION_SEARCH:
            case CODE_QUESTION_ALL_PEER:
            case CODE_QUESTION_ISREAD:
                tableName = "question";
                break;
            case CODE_QUESTION_THREAD:               
            case CODE_QUESTION_THREAD_PEER:
            case CODE_QUESTION_THREAD_LIST:
            case CODE_QUESTIONTHREAD_ISREAD:
            case CODE_QUESTIONTHREAD_UNREAD:
            case CODE_ALL_QUESTION_THREAD:
                tableName = "question_thread";
                break;
            case CODE_MYQUESTION_THREAD_BY_PAGE:  
            case CODE_INSERT_MYQUESTION_THREAD:
            case CODE_ALL_MYQUESTION_THREAD:
            case CODE_MYQUESTION_THREAD_PEER:
                tableName = "myquestion_thread";
                break;
            // The view is used for this code; query sets the same name again in its own case.
            case CODE_THREAD_LIST:
                tableName = "view_message_threads";
                break;
            // friend uri
            case CODE_FRIENDS:
            case CODE_FRIEND_ID:
            case CODE_FRIEND_JID:
            case CODE_FRIEND_UID:
            case CODE_FRIEND_LIST:
            case CODE_FRIEND_LIST_STATUS:
            case CODE_SEARCH_FRIEND_NUMERIC:
            case CODE_SEARCH_FRIEND_TEXT:
            case CODE_SEARCH_FRIEND_MULTI:
            case CODE_NEW_FRIEND_UNREAD_COUNT:
            case CODE_NEW_FRIEND_UNPADTE_UNREAD_COUNT:
                tableName = "friends";
                break;
            
            case CODE_QUERY_CONTACTS_LIST:
            case CODE_INSERT_CONTACT:
            case CODE_UPDATE_OR_DELETE_CONTACT:
            case CODE_GET_MAX_CONTACTID:
            case CODE_GET_LOCAL_CONTACT:
                tableName = "contacts";
                break;
            
            case CODE_INSERT_VERIFY:
            case CODE_GET_VERIFY_BY_PEER:
            case CODE_UPDATE_VERIFY:
            case CODE_DELETE_VERIFY:
                tableName = "verifymsg";
                break;

            case CODE_NOTIFICATIONS:
            case CODE_NOTIFICATION_LIST:
            case CODE_NOTIFICATION_ID:
            case CODE_NOTIFICATION_RELATIVE_ID:
            case CODE_NOTIFICATION_RELATIVE_KEY:
                tableName = "notifications";
                break;
                
            case GIFT_QUERY_BY_KEY:
            case GIFT_INSERT:
            case GIFT_QUERY_BY_PAGE:
            case GIFT_QUERY_UNREAD:
            case GIFTS_INSERT:
            case GIFTS_UPDATE_UNREND:
            case GIFTS_UPDATE_EXPIRY_RESULT:
            case GIFTS_UPDATE_WHOLE_GIFT:
                tableName = "gifts";
                break;
            
            case JOKE_QUERY_BY_PAGE:
            case JOKE_INSERT:
            case JOKES_INSERT:
            case JOKE_QUERY_UNREAD_COUNT:
            case JOKE_UPDATE_UNREAD:
                tableName = "jokes";
                break;
                
            case INSERT_CITYCONTACTS:
            case QUERY_CITYCONTACT_BY_NAME:
            case QUERY_CITYCONTACTS_BY_CITYCODE:
            case QUERY_CITYCONTACT_BY_ID: 
            case QUERY_CITYCONTACT_BY_CustomeNumber:
            case UPDATE_CITYCONTACT: 
            case CODE_SEARCH_CITY_CONTACT_TEXT:
            case DELETE_CITY_CONTACT_BY_ID:
                tableName = "citycontacts";
                break;
                
            case INSERT_CITYSERVICES:
            case QUERY_CITYSERVICE_BY_NAME:
            case QUERY_CITYSERVICES_BY_CITYCODE:
            case QUERY_CITYSERVICE_BY_ID: 
            case UPDATE_CITYSERVICE:
            case CODE_SEARCH_CITY_SERVICE_TEXT:
            case DELETE_CITY_SERVICE_BY_ID:
                tableName = "cityservices";
                break;
                
            case INSERT_CITY_QUESTION: 
            case SOS_QUESTION_LIST: 
            case QUERY_SINGLE_QUESTION: 
            case DELETE_QUESTION_BY_ID:
            case MY_QUESTION_LIST:
            case MY_ATTEND_QUESTION_LIST:
            case CODE_MY_QUESTION_THREAD_PEER:
            case CODE_ALL_CITY_QUESTION_THREAD:
                tableName = "city_question_thread";
                break;  
                
            case UPDATE_CITY_ANSWER:
            case QUERY_ALL_CITY_ANSWER:
            case INSERT_CITY_ANSWER:
                tableName = "city_answer";
                break; 
                
             case UPDATECHECKSTATUS:
             case UPDATE_LIKE_TAG:
             case QUERY_ALL_LIKE_TAG:
             case INSERT_LIKE_TAG:
                 tableName = "like_tag";
                 break; 
            
            case MAIN_QUESTION_LIST:
            case INSERT_MAIN_QUESTION: 
            case CODE_ALL_MAIN_QUESTION_THREAD:
            case CODE_MAIN_QUESTION_THREAD_PEER:
                tableName = "main_city_question_thread";
                break;

            case 11000:
            case 11001:
                tableName = "properties";
                break;
                
            default:
                break;
        }
        
        return tableName;
    }
    
    private String createRelativeKeyConditionForNotification(String selection, Uri uri,
            int pathSegmentIndex1, int pathSegmentIndex2) {
        // notifications/relative/<type>/<key>: the type segment is parsed to int, so a non-numeric
        // value throws NumberFormatException. The type and key values go into the clause rather
        // than into selection arguments.
        int type = Integer.valueOf((String) uri.getPathSegments().get(pathSegmentIndex1));
        String relativeKey = (String) uri.getPathSegments().get(pathSegmentIndex2);
        
        String selection2 = null;
        selection2 = appendWhereClause(selection, "type", Integer.valueOf(type));
        selection2 = appendWhereClause(selection2, "relative_key",
                relativeKey);
        
        return selection2;
    }
    
    private String getMessageTableNameByPeer(String peer) {
        String result = null;
        // An empty or null peer gives null, which makes the calling insert, query, update or
        // delete skip the database.
        if (TextUtils.isEmpty(peer)) {
            result = null;
        } else {
            if (sTableNameMap == null) {
                sTableNameMap = new HashMap<String, String>();
            }
            
            // A cached suffix is reused; otherwise it is computed once from DataUtil.getMD5(peer),
            // falling back to FileUtil.processFileName when that result is empty, and then stored.
            String figure = sTableNameMap.get(peer);
            if (TextUtils.isEmpty(figure)) {
                figure = DataUtil.getMD5(peer);
                if (TextUtils.isEmpty(figure)) {
                    figure = FileUtil.processFileName(peer);
                }
                sTableNameMap.put(peer, figure);
            }
            StringBuffer buffer = new StringBuffer();
            // The table name is friend_ followed by the suffix, so each peer maps to exactly one
            // table name for the life of the process.
            buffer.append("friend_").append(figure);
            result = buffer.toString();
        }
            
        return result;
    }
    
    private String createClauseForQuestionThread(String value) {
        // sqlEscapeString quotes the value. For 1 the clause is ((is_my_question = '1') or
        // (is_my_question = 2)).
        String clause = "((is_my_question = " + DatabaseUtils.sqlEscapeString(value)
                + ") or (is_my_question = 2))";
        return clause;
    }
    
    private String createLimitByPageInfo(int page, int pageSize) {        
        // Produces SQLite's offset,count form with a zero-based page. Page 3 and size 10 give
        // "30,10", which skips 30 rows and returns 10. A size of zero or less gives null, meaning
        // no limit.
        if (pageSize > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(page * pageSize).append(",").append(pageSize);
            return buffer.toString();
        } else {
            return null;
        }
    }
}
