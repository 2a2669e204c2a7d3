/*
 * Maps friend records between FriendModel objects and a content provider's friends table, plus a
 * verification-message table, through URIs whose path segments (jid/, uid/, list/, status/,
 * search/) pick the rows. Reads turn cursor rows into models with convertToFriend, and writes turn
 * models into ContentValues with convertToValues or convertUpdateToValues. Those values are then
 * either applied directly or gathered as ContentProviderOperations and applied as one batch. Bulk
 * sync compares incoming friends with the JIDs already known, taken from the table in
 * refreshFriends and from FriendListCache in updateFriends, then updates matches, inserts
 * newcomers and, in refreshFriends only, deletes leftovers. One shared instance from getInstance
 * holds the context and resolver; the static friendsCache is assigned in updateFriend,
 * updateFriends and updateUnReadStatus, and UpdateOperations writes into it.
 */
package com.dalnovex.goutong.dbadpter;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.cache.FriendListCache;
import com.dalnovex.goutong.db.DBTableFriends;
import com.dalnovex.goutong.db.DBTableMessageThreads;
import com.dalnovex.goutong.db.DBTableMessages;
import com.dalnovex.goutong.db.DBTableNotifications;
import com.dalnovex.goutong.db.DBTableVerify;
import com.dalnovex.goutong.model.FriendModel;
import com.dalnovex.goutong.model.VerifyModel;
import com.dalnovex.goutong.serveragent.AgentElements;
import com.dalnovex.goutong.utils.SpUtils;
import com.dalnovex.goutong.xmpp.XmppProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FriendsDbAdapter extends BaseDbAdapter {

	private static final String TAG = "FriendsDbAdapter";
	/**
	 * Stays null until updateFriend, updateFriends or updateUnReadStatus assigns it;
	 * UpdateOperations calls putFriend on it, so it runs only after one of those has set it.
	 */
	static FriendListCache friendsCache;
	private Context mContext;
	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static FriendsDbAdapter sInstance = null;

	/**
	 * Keeps the first context passed to getInstance, which is later used for SpUtils, XmppProxy
	 * and FriendListCache lookups.
	 */
	private FriendsDbAdapter(Context context) {
		this.mContext = context;
	}

	// 批量修改数据
	private List<ContentProviderOperation> UpdateOperations(
			List<String> preFriendJid, List<FriendModel> rcvFriends) {
		// Returns null for a null incoming list, and an empty list when no friend yields an
		// operation.
		List<ContentProviderOperation> result = null;
		if (rcvFriends != null) {
			result = new ArrayList<ContentProviderOperation>();
			Uri uri = DBTableFriends.URI_TABLE_FRIENDS;
			// Reset for each friend; a friend without an operation is skipped
			ContentProviderOperation op = null;
			for (FriendModel rcvFriend : rcvFriends) {
				op = null;
				String rcvFriendJid = rcvFriend.getFriendJid();
				if (TextUtils.isEmpty(rcvFriendJid)) {
					continue;
				}
				// For a JID already known, a blocked friend becomes a delete by uid/<sysUserId>
				// and produces no operation if that id is empty; any other friend becomes an
				// update by jid/<jid>. Either way the JID is then removed from preFriendJid, even
				// when no operation was built.
				if (preFriendJid != null && preFriendJid.contains(rcvFriendJid)) {
					ContentValues values = convertUpdateToValues(rcvFriend);
					// 联系人在黑名单中
					if (rcvFriend.getIsBlocked()) {
						String uidString = rcvFriend.getSysUserId();
						if (!TextUtils.isEmpty(uidString)) {
							op = ContentProviderOperation.newDelete(
									Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS,
											"uid/" + uidString)).build();
						}
					} else if (values != null) {

						op = ContentProviderOperation.newUpdate(
								Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS,
										"jid/" + rcvFriendJid)).withValues(values)
								.build();

					}
					// 联系人同步并更新完成
					preFriendJid.remove(rcvFriendJid);
				} else {
					// 联系人在黑名单中
					if (rcvFriend.getIsBlocked()) {
						// An unknown friend who is blocked is skipped entirely, so it gets no
						// insert and no cache entry.
						continue;
					}

					// 新增联系人
					ContentValues values = convertToValues(rcvFriend, true);
					if (values != null) {
						// New friends are built with isOnline true, so a non-null presence is
						// stored as ONLINE.
						op = ContentProviderOperation.newInsert(uri).withValues(values).build();
					}
				}
				// Only friends that produced an operation are put into the cache, so the cache
				// tracks what the batch will write.
				if (op == null) {
					continue;
				}
				friendsCache.putFriend(rcvFriend);
				result.add(op);
			}
		}
		return result;
	}

	/**
	 * Builds a model from the cursor's current row without moving the cursor. The status, presence
	 * and isQuestionFriend columns hold enum ordinals that are used as indexes into values(), so
	 * they must hold ordinals written by convertToValues. isBlocked and isSystemFriend are stored
	 * as 1 or 0, and the friend name is read from data3.
	 */
	private FriendModel convertToFriend(Cursor cursor) {
		FriendModel result = new FriendModel();

		result.setFriendJid((String) mDataAdapter.getValueFromCursor(cursor,
				"friend_jid", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
		result.setSysUserId((String) mDataAdapter.getValueFromCursor(cursor,
				"system_user_id", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
		result.setNickName((String) mDataAdapter.getValueFromCursor(cursor,
				"nick_name", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
		result.setThumbnailPath((String) mDataAdapter.getValueFromCursor(cursor,
				"thumbnail_path", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
		result.setMsisdn((String) mDataAdapter.getValueFromCursor(cursor,
				"msisdn", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
		result.setCommunicationId((String) mDataAdapter.getValueFromCursor(cursor,
				"communication_id", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
		result.setFriendStatus(AgentElements.FriendStatus.values()[(Integer) mDataAdapter
				.getValueFromCursor(cursor, "status", BaseDbAdapter.DataAdapter.DataType.DT_INT)]);
		result.setCountry((String) mDataAdapter.getValueFromCursor(cursor,
				"country", BaseDbAdapter.DataAdapter.DataType.DT_STRING));
		result.setFriendPresence(AgentElements.FriendPresence.values()[(Integer) mDataAdapter.getValueFromCursor(
				cursor, "presence", BaseDbAdapter.DataAdapter.DataType.DT_INT)]);
		result.setIsBlocked((Integer) mDataAdapter.getValueFromCursor(cursor,
				"isBlocked", BaseDbAdapter.DataAdapter.DataType.DT_INT) == 1);
		result.setInviteTimeStamp((Long) mDataAdapter.getValueFromCursor(cursor,
				"invite_time", BaseDbAdapter.DataAdapter.DataType.DT_LONG));
		result.setIsSystemFriend((Integer) mDataAdapter.getValueFromCursor(cursor,
				"isSystemFriend", BaseDbAdapter.DataAdapter.DataType.DT_INT) == 1);
		result.setQuestionType(AgentElements.QuestionType.values()[((Integer) mDataAdapter
				.getValueFromCursor(cursor, "isQuestionFriend", BaseDbAdapter.DataAdapter.DataType.DT_INT))]);
		result.setQuestionStatus((Integer) mDataAdapter.getValueFromCursor(cursor,
				"questionStatus", BaseDbAdapter.DataAdapter.DataType.DT_INT));
		result.setIsRead((Integer) mDataAdapter.getValueFromCursor(cursor,
				"is_read", BaseDbAdapter.DataAdapter.DataType.DT_INT));
		result.setGender((Integer) mDataAdapter.getValueFromCursor(cursor,
				"gender", BaseDbAdapter.DataAdapter.DataType.DT_INT));
		result.setFriendName((String) mDataAdapter.getValueFromCursor(cursor,
				"data3", BaseDbAdapter.DataAdapter.DataType.DT_STRING));

		return result;
	}

	/**
	 * The cursor must already sit on a valid row, which callers ensure by checking moveToFirst;
	 * rows are read from there to the end.
	 */
	private List<FriendModel> convertToFriendList(Cursor cursor) {
		List<FriendModel> result = new ArrayList<FriendModel>();
		do {
			result.add(convertToFriend(cursor));
		} while (cursor.moveToNext());

		return result;
	}

	/**
	 * Returns null for a null model or an empty user id or JID. Optional string columns are added
	 * only when their getter is non-null, so an update using these values leaves those stored
	 * columns unchanged.
	 */
	private ContentValues convertToValues(FriendModel model, boolean isOnline) {
		ContentValues result = null;
		if (model != null) {
			result = new ContentValues();
			String userId = model.getSysUserId();
			String friendJid = model.getFriendJid();
			if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(friendJid)) {
				Log.w(TAG, "Invalid friend's information.");
				return null;
			}
			result.put("system_user_id", userId);
			result.put("friend_jid", friendJid);
			if (model.getNickName() != null) {
				mDataAdapter.putStringToValues(result, "nick_name",
						model.getNickName());
				// nick_name_key stores the getPinyin form of the nick name next to the raw nick
				// name.
				String pinyin = getPinyin(model.getNickName());
				mDataAdapter.putStringToValues(result, "nick_name_key", pinyin);
			}

			if (model.getThumbnailPath() != null) {
				mDataAdapter.putStringToValues(result, "thumbnail_path",
						model.getThumbnailPath());
			}

			if (model.getMsisdn() != null) {
				mDataAdapter.putStringToValues(result, "msisdn",
						model.getMsisdn());
			}

			if (model.getCommunicationId() != null) {
				mDataAdapter.putStringToValues(result, "communication_id",
						model.getCommunicationId());
			}

			if (model.getCountry() != null) {
				mDataAdapter.putStringToValues(result, "country",
						model.getCountry());
			}

			// Status is written without a null check, so the model must carry a non-null friend
			// status.
			result.put("status", model.getFriendStatus().ordinal());
			result.put("is_read", model.getIsRead());

			if (model.getFriendPresence() != null) {
				// With isOnline true the model's own presence is replaced by ONLINE; with a null
				// model presence the column is not written at all.
				if (isOnline) {
					result.put("presence",
							AgentElements.FriendPresence.ONLINE.ordinal());
				} else {

					result.put("presence", model.getFriendPresence()
							.ordinal());
				}
			}
			result.put("is_valid", model.isValid() ? 1 : 0);
			result.put("isBlocked", model.getIsBlocked() ? 1 : 0);
			// A timestamp of zero or less leaves invite_time out of the values.
			if (model.getInviteTimeStamp() > 0) {
				result.put("invite_time", model.getInviteTimeStamp());
			}
			result.put("isSystemFriend", model.getIsSystemFriend() ? 1 : 0);
			// A null question type is stored as the NOTQUESTION ordinal, so convertToFriend can
			// always index QuestionType.values().
			if (model.getQuestionType() == null) {
				result.put("isQuestionFriend",
						AgentElements.QuestionType.NOTQUESTION.ordinal());
			} else {

				result.put("isQuestionFriend", model.getQuestionType()
						.ordinal());
			}
			result.put("questionStatus", model.getQuestionStatus());
			// data3 is put even when the friend name is null, so the column is written as null in
			// that case.
			result.put("data3", model.getFriendName());
			if (model.getGender() != null) {

				result.put("gender", model.getGender().ordinal());
			}
		}

		return result;
	}

	/**
	 * Update-only variant. It leaves out presence, is_valid, isBlocked, invite_time,
	 * isSystemFriend and the question columns, so an update built from it keeps their stored
	 * values. nick_name, nick_name_key, msisdn and communication_id are handed to
	 * putStringToValues without a null check.
	 */
	private ContentValues convertUpdateToValues(FriendModel model) {
		ContentValues result = null;
		if (model != null) {
			result = new ContentValues();
			String userId = model.getSysUserId();
			String friendJid = model.getFriendJid();
			if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(friendJid)) {
				Log.w(TAG, "Invalid friend's information.");
				return null;
			}
			result.put("system_user_id", userId);
			result.put("friend_jid", friendJid);
			mDataAdapter.putStringToValues(result, "nick_name",
					model.getNickName());
			String pinyin = getPinyin(model.getNickName());
			mDataAdapter.putStringToValues(result, "nick_name_key", pinyin);
			if (model.getThumbnailPath() != null) {
				mDataAdapter.putStringToValues(result, "thumbnail_path",
						model.getThumbnailPath());
			}
			mDataAdapter.putStringToValues(result, "msisdn", model.getMsisdn());
			mDataAdapter.putStringToValues(result, "communication_id",
					model.getCommunicationId());
			if (model.getCountry() != null) {
				mDataAdapter.putStringToValues(result, "country",
						model.getCountry());
			}
			if (model.getFriendName() != null) {
				mDataAdapter.putStringToValues(result, "data3",
						model.getFriendName());
			}
			result.put("is_read", model.getIsRead());
			if (model.getGender() != null) {

				result.put("gender", model.getGender().ordinal());
			}
			// Status has no null check here either, so a model without a status cannot be
			// converted.
			result.put("status", model.getFriendStatus().ordinal());
		}

		return result;
	}

	/**
	 * Builds one delete by jid/<jid> per entry. In refreshFriends this list holds only the JIDs
	 * that were left unmatched.
	 */
	private List<ContentProviderOperation> createDeleteOperations(List<String> deleteFriends) {
		List<ContentProviderOperation> result = null;
		if (deleteFriends != null) {
			result = new ArrayList<ContentProviderOperation>();
			for (String friendJid : deleteFriends) {
				ContentProviderOperation cpo = ContentProviderOperation
						.newDelete(
								Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "jid/"
										+ friendJid)).build();
				result.add(cpo);
			}
		}

		return result;
	}

	/**
	 * The stored user JID and login state are read only when preFriendJid is null. refreshFriends
	 * always passes a list, so on that path every friend is built with isOnline false.
	 */
	private List<ContentProviderOperation> createInsertOrUpdateOperations(List<String> preFriendJid,
			List<FriendModel> rcvFriends) {
		List<ContentProviderOperation> result = null;
		if (rcvFriends != null) {
			result = new ArrayList<ContentProviderOperation>();
			Uri uri = DBTableFriends.URI_TABLE_FRIENDS;
			boolean isOnline = false;
			String sysJid = "";
			if (preFriendJid == null) {
				sysJid = SpUtils.getStringToSp(mContext,
						"prop_userjid");
				isOnline = XmppProxy.getInstance(mContext).isLogin();
			}
			for (FriendModel model : rcvFriends) {
				ContentValues contentValue = null;
				String friendJid = model.getFriendJid();
				// Only the row whose JID equals the stored user JID can be marked ONLINE, and only
				// while XmppProxy reports a login.
				if (!TextUtils.isEmpty(sysJid) && sysJid.equals(friendJid)) {
					contentValue = convertToValues(model, isOnline);
				} else {
					contentValue = convertToValues(model, false);
				}
				// convertToValues already returns null for an empty JID; friends with invalid data
				// are skipped rather than failing the batch.
				if (contentValue == null || TextUtils.isEmpty(friendJid)) {
					continue;
				}
				ContentProviderOperation cpo = null;
				// Matched JIDs become updates and are removed from preFriendJid, leaving the stale
				// ones. Example: stored [a, b, c] and incoming [b, d] give an update for b, an
				// insert for d, and [a, c] remaining for createDeleteOperations.
				if (preFriendJid != null && preFriendJid.contains(friendJid)) {
					cpo = ContentProviderOperation.newUpdate(
							Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "jid/"
									+ friendJid)).withValues(contentValue).build();

					preFriendJid.remove(friendJid);

				} else {
					cpo = ContentProviderOperation.newInsert(uri).withValues(contentValue).build();
				}
				result.add(cpo);
			}
		}

		return result;
	}

	/**
	 * Returns the first row as a model, or null when the cursor is null or empty; the cursor is
	 * closed in both cases.
	 */
	private FriendModel getFriendModel(Uri uri) {
		FriendModel result = null;
		Cursor cursor = defaultQuery(uri);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = convertToFriend(cursor);
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Synchronized so two threads cannot each create an instance. The context is kept only from
	 * the first call, but the resolver is replaced on every call with the application context's
	 * resolver.
	 */
	public synchronized static FriendsDbAdapter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FriendsDbAdapter(context);
		}
		sInstance.mResolver = context.getApplicationContext().getContentResolver();
		return sInstance;
	}

	/**
	 * Joins the tokens with single spaces. A type-2 token contributes its target followed by its
	 * source, and any other token contributes its source only. Example: a type-2 token with target
	 * "li" and source S, then another token with source "k", gives "li S k".
	 */
	private String getPinyin(String input) {
		ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(input);
		StringBuffer sb = new StringBuffer();
		for (HanziToPinyin.Token token : tokens) {
			// type 2: token converted to pinyin
			if (2 == token.type) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(token.target);
				sb.append(' ');
				sb.append(token.source);
			} else {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(token.source);
			}
		}
		return sb.toString();
	}

	private boolean isChinese(char ch) {
		// Inclusive range U+4E00 to U+9FBB; characters outside it return false.
		return ch >= 0x4E00 && ch <= 0x9fbb;
	}

	private boolean isDigit(char ch) {
		return ch >= '0' && ch <= '9';
	}

	/**
	 * ASCII letters only; accented and full-width letters return false.
	 */
	private boolean isEnglish(char ch) {
		return ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z';
	}

	/**
	 * Notifies observers of the message, thread and notification tables; the friends table itself
	 * is not notified here.
	 */
	private void notifyRelativeTables() {
		mResolver.notifyChange(DBTableMessages.URI_TABLE_MESSAGES, null);
		mResolver.notifyChange(DBTableMessageThreads.URI_TABLE_MESSAGE_THREADS, null);
		mResolver.notifyChange(DBTableNotifications.URI_TABLE_NOTIFICATIONS, null);
	}

	/**
	 * Returns true only when every character is an ASCII letter, an ASCII digit or inside the
	 * isChinese range; an empty string returns true, and a null string throws.
	 */
	public boolean checkCharSequence(String s) {
		int length = s.length();
		for (int i = 0; i < length; i++) {
			char ch = s.charAt(i);
			if (isEnglish(ch) || isChinese(ch) || isDigit(ch)) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}

	public int deleteAllFriends() {
		Uri uri = DBTableFriends.URI_TABLE_FRIENDS;
		int result = mResolver.delete(uri, null, null);
		// Observers are notified only when at least one row was removed.
		if (result > 0) {
			notifyRelativeTables();
		}

		return result;
	}

	/**
	 * The numeric id is appended as a bare path segment, unlike the jid/ and uid/ forms.
	 */
	public int deleteFriendById(long id) {
		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, String.valueOf(id));
		int result = mResolver.delete(uri, null, null);
		if (result > 0) {
			notifyRelativeTables();
		}

		return result;
	}

	public int deleteFriendBySystemUid(String userUid) {
		int result = 0;
		if (TextUtils.isEmpty(userUid)) {
			Log.w(TAG, "Invalid key for delete friend's information.");
			return 0;
		}

		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "uid/" + userUid);
		result = mResolver.delete(uri, null, null);
		if (result > 0) {
			notifyRelativeTables();
		}

		return result;
	}

	public int deleteVerifyMsgByPeer(String peer) {
		// The peer is appended directly, with no prefix, whereas reads use getpeer/ and updates
		// use updatepeer/.
		Uri uri = Uri
				.withAppendedPath(DBTableVerify.URI_TABLE_VERIFY, peer);
		int result = mResolver.delete(uri, null, null);
		if (result > 0) {
			notifyRelativeTables();
		}

		return result;
	}

	public Uri getAddedFriendsUri() {
		// Selects the ADDED status; the trailing 0/0 fills the same offset and limit slots that
		// getFriends fills with its arguments.
		Uri result = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "display/list/"
				+ "status" + "/" + AgentElements.FriendStatus.ADDED.ordinal() + "/0/0");

		return result;
	}

	public List<FriendModel> getAllFriendList() {
		// Returns null, not an empty list, when the table has no rows.
		List<FriendModel> result = null;
		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "list/0/0");
		Cursor cursor = defaultQuery(uri);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = convertToFriendList(cursor);
			}
			cursor.close();
		}

		return result;
	}

	public Uri getAllFriendUri() {
		// One URI covering the ADDED, INVITED, PENDING and RECOMMENDED statuses, each given as its
		// ordinal.
		Uri result = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "list/"
				+ "status" + "/" + AgentElements.FriendStatus.ADDED.ordinal() + "/"
				+ AgentElements.FriendStatus.INVITED.ordinal() + "/" + AgentElements.FriendStatus.PENDING.ordinal() + "/"
				+ AgentElements.FriendStatus.RECOMMENDED.ordinal() + "/0/0");

		return result;
	}

	public boolean getAllFriends(final DatabaseCallback.CursorQueryerCallBack callBack) {

		if (callBack == null) {
			return false;
		}
		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "list/0/0");
		// The cursor, which may be null, passes to the callback without being closed here, so the
		// callback owns it and must close it.
		Cursor cursor = defaultQuery(uri);
		callBack.onQueryComplete(cursor);

		return true;
	}

	public List<String> getAllFriendsPhone() {
		List<String> result = new ArrayList<String>();
		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "list/0/0");
		Cursor cursor = defaultQuery(uri);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// One entry per row; a null msisdn column adds a null entry.
					result.add(cursor.getString(cursor.getColumnIndex("msisdn")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return result;
	}

	public FriendModel getFriendById(long id) {
		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, String.valueOf(id));
		FriendModel model = getFriendModel(uri);

		return model;
	}

	public FriendModel getFriendByJid(String jid) {
		FriendModel result = null;
		if (TextUtils.isEmpty(jid)) {
			Log.w(TAG, "Invalid key for query friend's information.");
			return null;
		}

		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "jid/" + jid);
		result = getFriendModel(uri);

		return result;
	}

	public FriendModel getFriendBySystemUid(String userUid) {
		FriendModel result = null;
		if (TextUtils.isEmpty(userUid)) {
			Log.w(TAG, "Invalid key for query friend's information.");
			return null;
		}

		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "uid/" + userUid);
		result = getFriendModel(uri);

		return result;
	}

	public boolean getFriends(int offset, int limit, final DatabaseCallback.ListQueryerCallBack callBack) {

		if (callBack == null) {
			return false;
		}

		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "list/" + offset + "/"
				+ limit);
		Cursor cursor = defaultQuery(uri);
		// Stays null when the query returns no rows, so the callback receives null rather than an
		// empty list.
		List<FriendModel> models = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				models = convertToFriendList(cursor);
			}
			cursor.close();
		}
		callBack.onQueryComplete(models);

		return true;
	}

	public boolean getFriendsByStatus(AgentElements.FriendStatus status, int offset, int limit,
			final DatabaseCallback.ListQueryerCallBack callBack) {

		if (callBack == null) {
			return false;
		}
		// status must be non-null because its ordinal is taken directly.
		int statusValue = status.ordinal();
		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "list/"
				+ "status" + "/" + statusValue + "/" + offset + "/" + limit);
		Cursor cursor = defaultQuery(uri);
		List<FriendModel> models = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				models = convertToFriendList(cursor);
			}
			cursor.close();
		}
		callBack.onQueryComplete(models);

		return true;
	}

	public boolean getFriendsByStatus(AgentElements.FriendStatus status,
			final DatabaseCallback.CursorQueryerCallBack callBack) {
		if (callBack == null) {
			return false;
		}

		int statusValue = status.ordinal();
		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "list/"
				+ "status" + "/" + statusValue + "/0/0");
		Cursor cursor = defaultQuery(uri);
		callBack.onQueryComplete(cursor);

		return true;
	}

	public int getFriendsUnReadCount() {
		int result = 0;
		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "unread");
		Cursor cursor = defaultQuery(uri);
		if (cursor != null) {
			// Counts the rows returned by the unread path; a null cursor yields 0.
			result = cursor.getCount();
			cursor.close();
		}

		return result;
	}

	public Uri getInvitedFriendUri() {
		// Covers the INVITED, PENDING and NOTFRIEND statuses.
		Uri result = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "list/"
				+ "status" + "/" + AgentElements.FriendStatus.INVITED.ordinal() + "/"
				+ AgentElements.FriendStatus.PENDING.ordinal() + "/" + AgentElements.FriendStatus.NOTFRIEND.ordinal()
				+ "/0/0");

		return result;
	}

	public Uri getSearchFriendsUri(String keyword) {
		// The ADDED list is the fallback whenever the keyword cannot be searched.
		Uri result = getAddedFriendsUri();
		if (TextUtils.isEmpty(keyword)) {
			Log.w(TAG, "Search key is empty.");
			return result;
		}
		// Matches only when the keyword contains none of the characters ' [ ] ( ) ^ % & _ @ | * /
		// + - ~ !. Example: "ab_c" contains _ and falls back to the ADDED list, while "138" goes
		// on to the numeric search.
		Pattern p = Pattern.compile("[^'\\[\\]\\(\\)\\^\\%\\&_\\@\\|\\*\\/\\+\\-~!]+");
		Matcher m = p.matcher(keyword);
		if (!m.matches()) {
			return result;
		}

		// A keyword made only of digits uses the numeric search path; anything else uses the text
		// path. In both cases the keyword is appended as it is.
		if (TextUtils.isDigitsOnly(keyword)) { // 查找数字
			result = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "list/search/numeric/"
					+ keyword + "/" + AgentElements.FriendStatus.ADDED.ordinal());
		} else {
			result = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "list/search/text/"
					+ keyword + "/" + AgentElements.FriendStatus.ADDED.ordinal());
		}

		return result;
	}

	public Uri getSelectAddedFriendsUri() {
		Uri result = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "selectlist/"
				+ "status" + "/" + AgentElements.FriendStatus.ADDED.ordinal() + "/0/0");

		return result;
	}

	public String getSystemUserName() {

		// Returns the JID of the first row whose isSystemFriend is 1, or an empty string when no
		// such row exists.
		String result = "";
		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS, "list/0/0");
		Cursor cursor = defaultQuery(uri);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					if (1 == (Integer) cursor.getInt(cursor
							.getColumnIndex("isSystemFriend"))) {
						result = cursor.getString(cursor
								.getColumnIndex("friend_jid"));
						break;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return result;
	}

	public VerifyModel getVerifyMsgByPeer(String peer) {
		VerifyModel result = null;
		// An empty peer skips the query and returns null; otherwise only the first matching row is
		// read.
		if (!TextUtils.isEmpty(peer)) {
			Uri uri = Uri.withAppendedPath(
					DBTableVerify.URI_TABLE_VERIFY, "getpeer/"
							+ peer);
			Cursor cursor = defaultQuery(uri);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = new VerifyModel();
					result.setPeer((String) mDataAdapter.getValueFromCursor(
							cursor, "peer",
							BaseDbAdapter.DataAdapter.DataType.DT_STRING));
					result.setVerifyMsg((String) mDataAdapter
							.getValueFromCursor(cursor,
									"verify_msg",
									BaseDbAdapter.DataAdapter.DataType.DT_STRING));
					result.setMsgTime((String) mDataAdapter.getValueFromCursor(
							cursor, "msg_time",
							BaseDbAdapter.DataAdapter.DataType.DT_STRING));
				}
				cursor.close();
			}
		}

		return result;
	}

	public long insertFriend(FriendModel model) {
		Uri uri = DBTableFriends.URI_TABLE_FRIENDS;
		ContentValues cv = convertToValues(model, false);
		// Returns -1 when the values could not be built or the insert returned no URI; otherwise
		// the row id is parsed from the URI's last segment.
		long result = -1;
		if (cv != null) {
			Log.d("b619", "contentValue = " + cv.toString());
			Uri rcvUri = mResolver.insert(uri, cv);
			if (rcvUri != null) {
				result = Long.valueOf(rcvUri.getLastPathSegment());
			}
		}

		return result;
	}

	/**
	 * The count is the number of insert operations built, not the number of rows written, and it
	 * is reset to 0 if the batch fails.
	 */
	public int insertFriends(List<FriendModel> createFriends) {
		int result = 0;
		if (createFriends == null || createFriends.size() == 0) {
			Log.d(TAG, "No friend's information need to be saved.");
			return 0;
		}

		Uri uri = DBTableFriends.URI_TABLE_FRIENDS;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (FriendModel model : createFriends) {
			ContentValues cv = convertToValues(model, false);
			if (cv != null) {
				ContentProviderOperation cpo = ContentProviderOperation.newInsert(uri).withValues(cv)
						.build();
				ops.add(cpo);
				result++;
			}
		}

		try {
			mResolver.applyBatch("com.dalnovex.goutong.database", ops);
		} catch (RemoteException e) {
			Log.w(TAG, "Insert friends into database failed: " + e);
			result = 0;
		} catch (OperationApplicationException e) {
			Log.w(TAG, "Insert friends into database failed: " + e);
			result = 0;
		}

		return result;
	}

	public void insertVerifyMsg(VerifyModel verfyMsg) {
		// Inserts or updates by peer: an existing record gets new message text and time, and a
		// missing one is inserted.
		if (verfyMsg == null || TextUtils.isEmpty(verfyMsg.getPeer())) {
			Log.w(TAG, "Invalid verifymodel information.");
			return;
		}

		VerifyModel model = getVerifyMsgByPeer(verfyMsg.getPeer());
		if (model == null) {
			Uri uri = Uri.withAppendedPath(
					DBTableVerify.URI_TABLE_VERIFY, "insert");
			ContentValues cv = new ContentValues();
			cv.put("peer", verfyMsg.getPeer());
			cv.put("verify_msg",
					verfyMsg.getVerifyMsg());
			cv.put("msg_time", verfyMsg.getMsgTime());
			if (cv != null) {
				mResolver.insert(uri, cv);
			}
		} else {
			Uri vurl = Uri.withAppendedPath(
					DBTableVerify.URI_TABLE_VERIFY,
					"updatepeer/" + verfyMsg.getPeer());
			ContentValues values = new ContentValues();
			values.put("verify_msg",
					verfyMsg.getVerifyMsg());
			values.put("msg_time",
					verfyMsg.getMsgTime());
			if (values != null) {
				mResolver.update(vurl, values, null, null);
			}
		}

	}

	/**
	 * Full sync: rows missing from the list are deleted. The query runs synchronously inside
	 * getAllFriends, so the callback finishes before this method returns.
	 */
	public void refreshFriends(final List<FriendModel> friends) {
		if (friends == null || friends.isEmpty()) {
			Log.w(TAG, "No friend's information need to be refresh.");
			return;
		}

		getAllFriends(new DatabaseCallback.CursorQueryerCallBack() {

			@Override
			public void onQueryComplete(Cursor users) {
				// Collects the JIDs currently stored; this list is then reduced in place by
				// createInsertOrUpdateOperations.
				List<String> preFriendJid = new ArrayList<String>();
				if (users != null) {
					if (users.moveToFirst()) {
						do {
							preFriendJid.add(users.getString(users
									.getColumnIndex("friend_jid")));
						} while (users.moveToNext());
					}
					users.close();
				}

				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				List<ContentProviderOperation> modifyFriends = createInsertOrUpdateOperations(
						preFriendJid, friends);
				if (modifyFriends != null && modifyFriends.size() > 0) {
					ops.addAll(modifyFriends);
				}
				// Must follow createInsertOrUpdateOperations, because only the JIDs that call did
				// not remove are the ones to delete.
				List<ContentProviderOperation> deleteFriends = createDeleteOperations(preFriendJid);
				if (deleteFriends != null && deleteFriends.size() > 0) {
					ops.addAll(deleteFriends);
				}
				try {
					// Related tables are notified only when the batch succeeds.
					mResolver.applyBatch("com.dalnovex.goutong.database", ops);
					// Notify relative tables.
					notifyRelativeTables();
				} catch (RemoteException e) {
					Log.w(TAG, "Refresh friend's information failed: " + e);
				} catch (OperationApplicationException e) {
					Log.w(TAG, "Refresh friend's information failed: " + e);
				}
			}
		});
	}

	/**
	 * Unlike getSearchFriendsUri, the keyword is not checked for special characters; only the
	 * first matching row is returned.
	 */
	public FriendModel searchFriend(String keyword) {
		FriendModel model = null;
		Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS,
				"list/search/multisearch/" + keyword + "/" + AgentElements.FriendStatus.ADDED.ordinal());
		if (uri == null) {
			Log.w(TAG, "Nothing to be searched.");
		} else {
			Cursor users = defaultQuery(uri);
			if (users != null) {
				if (users.moveToFirst()) {
					model = convertToFriend(users);
				}
				users.close();
			}
		}

		return model;
	}

	/**
	 * callback is used without a null check, and it receives the cursor without it being closed
	 * here.
	 */
	public boolean searchFriends(String keyword, DatabaseCallback.CursorQueryerCallBack callback) {
		Uri uri = getSearchFriendsUri(keyword);
		if (uri == null) {
			Log.w(TAG, "Nothing to be searched.");
			return false;
		}
		Cursor users = defaultQuery(uri);
		callback.onQueryComplete(users);

		return true;
	}

	/**
	 * Update or insert is decided by the cache, not the table: a cache hit updates by jid/<jid>,
	 * and a miss inserts. The insert path reports 1 whatever insertFriend returns, and the cache
	 * is refreshed in both cases.
	 */
	public int updateFriend(FriendModel model) {
		int result = 0;
		if (model == null || TextUtils.isEmpty(model.getFriendJid())) {
			Log.w(TAG, "Invalid friend information.");
			return 0;
		}

		friendsCache = FriendListCache.getInstance(mContext
				.getApplicationContext());
		if (friendsCache.getFriendByKey(model.getFriendJid()) != null) {
			Uri uri = Uri.withAppendedPath(DBTableFriends.URI_TABLE_FRIENDS,
					"jid/" + model.getFriendJid());
			ContentValues values = convertToValues(model, false);
			if (values != null) {
				result = mResolver.update(uri, values, null, null);
			}
		} else {
			insertFriend(model);
			result = 1;
		}
		// 更新列表高速缓存
		friendsCache.putFriend(model);

		return result;
	}

	/**
	 * Merges with what is known but never deletes friends absent from the list, unlike
	 * refreshFriends.
	 */
	public void updateFriends(List<FriendModel> updateFriends) {
		if (updateFriends == null || updateFriends.isEmpty()) {
			Log.w(TAG, "No friend's information need to be update.");
			return;
		}

		List<String> curFriendJid = new ArrayList<String>();
		friendsCache = FriendListCache.getInstance(mContext
				.getApplicationContext());
		// If the cache returns null, the empty list stays in use and every non-blocked friend is
		// treated as new and inserted.
		List<String> tmpFriendJid = friendsCache.getAllFriendJid();
		if (tmpFriendJid != null) {
			curFriendJid = tmpFriendJid;
		}
		List<ContentProviderOperation> modifyFriends = UpdateOperations(
				curFriendJid, updateFriends);

		try {
			// The cast holds because UpdateOperations builds an ArrayList.
			mResolver.applyBatch("com.dalnovex.goutong.database",
					(ArrayList<ContentProviderOperation>) modifyFriends);
			// Notify relative tables.
			notifyRelativeTables();
		} catch (RemoteException e) {
			Log.w(TAG, "Refresh friend's information failed: " + e);
		} catch (OperationApplicationException e) {
			Log.w(TAG, "Refresh friend's information failed: " + e);
		}

	}

	/**
	 * The cache is updated first, then every row on the updateunread path gets is_read set to 0.
	 */
	public void updateUnReadStatus() {
		friendsCache = FriendListCache.getInstance(mContext
				.getApplicationContext());
		friendsCache.updateUnReadStatus();
		Uri uri = Uri.withAppendedPath(
				DBTableFriends.URI_TABLE_FRIENDS, "updateunread");
		ContentValues values = new ContentValues();
		values.put("is_read", 0);
		mResolver.update(uri, values, null, null);
	}

}
