/*
 * Keeps the local city-contact table in step with a given list of contacts and reads those
 * contacts back through a content provider. A single shared adapter holds the content resolver
 * that every query and batch goes through. Writing starts at insertCityContacts: it reads the ids
 * already stored, then UpdateOperations builds one batch that updates rows whose id is known,
 * inserts new ones and deletes stored rows absent from the list. The query methods hand their
 * cursor to a callback at once, on the calling thread, while the item readers copy a single row
 * into a CityContactsItem.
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

import com.dalnovex.goutong.db.DBTableCityContact;
import com.dalnovex.goutong.model.CityContactsItem;
import com.dalnovex.goutong.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CityContactDbAdapter extends BaseDbAdapter {

	private static final String TAG = "CityContactDbAdapter";
	/**
	 * Shared instance, created on first use and kept for the life of the process.
	 */
	private static CityContactDbAdapter sInstance;

	/**
	 * Synchronized so two threads cannot each create an instance; the resolver is reset from the
	 * application context on every call, so a short-lived Activity context is never held.
	 */
	public static synchronized CityContactDbAdapter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CityContactDbAdapter();
		}

		sInstance.mResolver = context.getApplicationContext()
				.getContentResolver();
		return sInstance;
	}

	/**
	 * 获取联系人信息
	 * 
	 * @param cursor
	 * @param position
	 * @return
	 */
	public static CityContactsItem getCityContactsItem(Cursor cursor,
			int position) {

		// Moves to the given row and copies every mapped column; the cursor is closed on both
		// branches, so callers must not read from it afterwards.
		CityContactsItem item = null;
		if (cursor.moveToPosition(position)) {
			item = new CityContactsItem();
			item.setId(cursor.getInt(cursor
					.getColumnIndex("_id")));
			item.setAddress(cursor.getString(cursor
					.getColumnIndex("address")));
			item.setCity_code(cursor.getInt(cursor
					.getColumnIndex("city_code")));
			item.setCustomerNumber(cursor.getString(cursor
					.getColumnIndex("customerNumber")));
			item.setDuty(cursor.getString(cursor
					.getColumnIndex("duty")));
			item.setImageUrl(cursor.getString(cursor
					.getColumnIndex("imageUrl")));
			item.setIsOpen(cursor.getInt(cursor
					.getColumnIndex("isOpen")));
			item.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			item.setPhone(cursor.getString(cursor
					.getColumnIndex("phone")));
			item.setSortIndex(cursor.getString(cursor
					.getColumnIndex("sortindex")));
			item.setSortNumber(cursor.getInt(cursor
					.getColumnIndex("sortNumber")));
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		return item;
	}

	/**
	 * Builds the full column set for an insert, including _id, so the stored row keeps the server
	 * id.
	 */
	public ContentValues coverModelToValue(CityContactsItem value) {
		if (value == null) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("_id",
				value.getId());
		values.put("address",
				value.getAddress());
		values.put("city_code",
				value.getCity_code());
		values.put("createTime",
				value.getCreateTime());
		values.put("customerNumber",
				value.getCustomerNumber());
		values.put("duty",
				value.getDuty());
		values.put("imageUrl",
				value.getImageUrl());
		values.put("isOpen",
				value.getIsOpen());
		values.put("name",
				value.getName());
		values.put("phone",
				value.getPhone());
		// The sort key is rebuilt from the name here rather than taken from the item's own
		// sortIndex.
		String pinyin = getPinyin(value.getName());
		values.put("sortindex", pinyin);
		values.put("sortNumber",
				value.getSortNumber());

		return values;
	}
	/**
	 * Carries only these six columns, so an update leaves address, phone, city code, creation time
	 * and the sort key as already stored.
	 */
	public ContentValues coverUpdateModelToValue(CityContactsItem value) {
		if (value == null) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("customerNumber",
				value.getCustomerNumber());
		values.put("duty",
				value.getDuty());
		values.put("imageUrl",
				value.getImageUrl());
		values.put("isOpen",
				value.getIsOpen());
		values.put("name",
				value.getName());
		values.put("sortNumber",
				value.getSortNumber());

		return values;
	}
	
	/**
	 * Joins tokens with single spaces; a pinyin token contributes its target and then its source
	 * text. For example, a pinyin token with target T and source S followed by another token with
	 * source X gives "T S X".
	 */
	private String getPinyin(String name) {

		ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(name);
		StringBuffer sb = new StringBuffer();
		for (HanziToPinyin.Token token : tokens) {
			// type 2: pinyin token, append pinyin followed by the source text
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

	/**
	 * With an empty key this falls back to the list of all city contacts; otherwise the key is
	 * appended to the path unchanged.
	 */
	public Uri getSearchCityContactUri(String searchKey) {
		Uri uri = getUriCityContactByCityCode();
		if (TextUtils.isEmpty(searchKey)) {
			Log.w(TAG, "Search key is empty.");
		} else {
			uri = Uri.withAppendedPath(DBTableCityContact.URI_TABLE_CONTACTS,
					"list/search/text/" + searchKey);
		}
		return uri;
	}

	public Uri getUriCityContactByCityCode() {
		return Uri.withAppendedPath(DBTableCityContact.URI_TABLE_CONTACTS,
				"/QUERY_CITYCONTACTS_BY_CITYCODE");
	}

	/**
	 * Returns 0 in every case; the actual work happens in the query callback, which runs before
	 * this method returns because the query call is synchronous.
	 */
	public int insertCityContacts(final List<CityContactsItem> items,
			String cityCode) {
		if (items == null || items.size() == 0) {
			LogUtil.log(TAG, "No CITYCONTACTS information need to be saved.");
			return 0;
		}
		queryCityContactByCityCode(cityCode, new DatabaseCallback.CursorQueryerCallBack() {
			@Override
			public void onQueryComplete(Cursor cursor) {
				// Ids are gathered as strings so they match the String.valueOf(id) lookups done
				// while building the batch.
				List<String> ids = new ArrayList<String>();
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							String id = cursor.getString(cursor
									.getColumnIndex("_id"));
							ids.add(id);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
				
				// Sync contacts on database (if exist, modify contact
				// information, else insert new contact; remove the rest)
				ArrayList<ContentProviderOperation> operations = (ArrayList<ContentProviderOperation>) UpdateOperations(
						ids, items);
				try {
					// The whole operation list goes to the provider authority in one applyBatch
					// call; remote or apply failures are only logged and no count is reported
					// back.
					mResolver.applyBatch("com.dalnovex.goutong.database",
							operations);
				} catch (RemoteException e) {
					Log.w(TAG, "Refresh friend's information failed: " + e);
				} catch (OperationApplicationException e) {
					Log.w(TAG, "Refresh friend's information failed: " + e);
				}
			}
		});
		return 0;
	}

	/**
	 * Removes each matched id from friendsList, so the caller's list is changed and ends up
	 * holding only the ids to delete. Example: stored ids 1, 2 and 3 with items 2 and 4 give
	 * update 2, insert 4, and delete 1 and 3.
	 */
	private List<ContentProviderOperation> UpdateOperations(
			List<String> friendsList, List<CityContactsItem> items) {
		// Update existing contacts, insert new ones and delete the ids left
		// in friendsList
		if (items == null) {
			return null;
		}
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Uri insertUri = Uri.withAppendedPath(
				DBTableCityContact.URI_TABLE_CONTACTS,
				"INSERT_CITYCONTACTS");
		for (CityContactsItem item : items) {
			
			String contactID = String.valueOf(item.getId());
			// Items with an id of zero or below are skipped, producing no insert or update.
			if (item == null || item.getId() <= 0) {
				continue;
			}
			if (friendsList == null || !friendsList.contains(contactID)) {
				ContentValues values = coverModelToValue(item);
				operations
						.add(ContentProviderOperation.newInsert(insertUri)
								.withValues(values).build());
			} else {
				ContentValues values = coverUpdateModelToValue(item);
				Uri upDateUri = Uri.withAppendedPath(
						DBTableCityContact.URI_TABLE_CONTACTS,
						"update_id/" + contactID);
				operations
						.add(ContentProviderOperation.newUpdate(upDateUri)
								.withValues(values).build());

				// Dropping the id here is what keeps this row out of the delete pass below.
				friendsList.remove(contactID);
			}
		}
		// Every id still listed had no matching item, so each one gets a delete operation.
		if (friendsList.size() > 0) {
			for (String id : friendsList) {
				Uri delUri = Uri.withAppendedPath(
						DBTableCityContact.URI_TABLE_CONTACTS,
						"delete_id/" + id);
				operations.add(ContentProviderOperation.newDelete(delUri)
						.build());
			}
		}
		return operations;
	}

	/**
	 * 查询城市联系人（cityCode 未用于查询条件）
	 * 
	 * @param cityCode
	 * @param callback
	 * @return
	 */
	public boolean queryCityContactByCityCode(String cityCode,
			DatabaseCallback.CursorQueryerCallBack callback) {
		Uri queryUri = Uri.withAppendedPath(
				DBTableCityContact.URI_TABLE_CONTACTS,
				"/QUERY_CITYCONTACTS_BY_CITYCODE");
		Cursor cursor = mResolver.query(queryUri, null, null, null, null);
		callback.onQueryComplete(cursor);
		return false;
	}
	/**
	 * 根据ID查询企业名片
	 * 
	 * @param id
	 * @param callback
	 * @return
	 */
	public boolean queryCityContactByID(String id, DatabaseCallback.CursorQueryerCallBack callback) {
		Uri queryUri = Uri.withAppendedPath(DBTableCityContact.URI_TABLE_CONTACTS,
				"/QUERY_CITYCONTACT_BY_ID/" + id);
		Cursor cursor = mResolver.query(queryUri, null, null, null, null);
		callback.onQueryComplete(cursor);
		return false;
	}
	/**
	 * 根据name查询企业名片
	 * 
	 * @param name
	 * @param callback
	 * @return
	 */
	public boolean queryCityContactByName(String name, DatabaseCallback.CursorQueryerCallBack callback) {
		Uri queryUri = Uri.withAppendedPath(DBTableCityContact.URI_TABLE_CONTACTS,
				"/QUERY_CITYCONTACT_BY_NAME/" + name);
		Cursor cursor = mResolver.query(queryUri, null, null, null, null);
		callback.onQueryComplete(cursor);
		return false;
	}
	
	/**
	 * 根据ID查询企业名片
	 * 
	 * @param id
	 * @return
	 */
	public CityContactsItem queryCityContactItemByID(String id) {
		CityContactsItem item = null;
		Uri queryUri = Uri.withAppendedPath(DBTableCityContact.URI_TABLE_CONTACTS,
				"/QUERY_CITYCONTACT_BY_ID/" + id);
		Cursor cursor = mResolver.query(queryUri, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			item = new CityContactsItem();
			item.setId(cursor.getInt(cursor
					.getColumnIndex("_id")));
			item.setAddress(cursor.getString(cursor
					.getColumnIndex("address")));
			item.setCity_code(cursor.getInt(cursor
					.getColumnIndex("city_code")));
			item.setCustomerNumber(cursor.getString(cursor
					.getColumnIndex("customerNumber")));
			item.setDuty(cursor.getString(cursor
					.getColumnIndex("duty")));
			item.setImageUrl(cursor.getString(cursor
					.getColumnIndex("imageUrl")));
			item.setIsOpen(cursor.getInt(cursor
					.getColumnIndex("isOpen")));
			item.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			item.setPhone(cursor.getString(cursor
					.getColumnIndex("phone")));
			item.setSortIndex(cursor.getString(cursor
					.getColumnIndex("sortindex")));
			item.setSortNumber(cursor.getInt(cursor
					.getColumnIndex("sortNumber")));
			cursor.close();
		}
		return item;
	}
	/**
	 * 根据CustomeNumber查询企业名片
	 * @param CustomerNumber
	 * @return
	 */
	public CityContactsItem queryCityContactItemByCustomeNumber(String CustomerNumber) {
		CityContactsItem item = null;
		Uri queryUri = Uri.withAppendedPath(
				DBTableCityContact.URI_TABLE_CONTACTS,
				"/QUERY_CITYCONTACT_BY_CustomeNumber/" + CustomerNumber);
		Cursor cursor = mResolver.query(queryUri, null, null, null, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			item = new CityContactsItem();
			item.setId(cursor.getInt(cursor
					.getColumnIndex("_id")));
			item.setAddress(cursor.getString(cursor
					.getColumnIndex("address")));
			item.setCity_code(cursor.getInt(cursor
					.getColumnIndex("city_code")));
			item.setCustomerNumber(cursor.getString(cursor
					.getColumnIndex("customerNumber")));
			item.setDuty(cursor.getString(cursor
					.getColumnIndex("duty")));
			item.setImageUrl(cursor.getString(cursor
					.getColumnIndex("imageUrl")));
			item.setIsOpen(cursor.getInt(cursor
					.getColumnIndex("isOpen")));
			item.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			item.setPhone(cursor.getString(cursor
					.getColumnIndex("phone")));
			item.setSortIndex(cursor.getString(cursor
					.getColumnIndex("sortindex")));
			item.setSortNumber(cursor.getInt(cursor
					.getColumnIndex("sortNumber")));
			cursor.close();
		}
		return item;
	}
	

}
