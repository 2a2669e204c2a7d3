/*
 * Stores and reads single account properties as key-value rows through a content provider, one row
 * per key, with separate string, integer and real columns. Callers get the shared instance from
 * getInstance, then read with a typed getter that falls back to a default, or write with
 * updateProperty, which updates the row for an existing key or inserts a new one. Reads and
 * key-scoped updates use the properties URI with "key/<key>" appended, while inserts use the bare
 * properties URI.
 */
package com.dalnovex.goutong.dbadpter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.db.DBTableAccountProperties;

public class AccountPropertiesDbAdapter extends BaseDbAdapter {

	/**
	 * Creates the single instance on the first call, and on every call rebinds its resolver from
	 * the application context of the given context.
	 */
	public static synchronized AccountPropertiesDbAdapter getInstance(Context context) {
		if (sInstance == null)
			sInstance = new AccountPropertiesDbAdapter();
		sInstance.mResolver = context.getApplicationContext()
				.getContentResolver();
		return sInstance;
	}

	/**
	 * A value of any other type, or null, leaves only prop_key set; Long and Integer both go to
	 * prop_int_value, so either integer getter can read them back.
	 */
	private ContentValues createContentValues(String key, Object value) {
		ContentValues values = new ContentValues();
		values.put("prop_key", key);
		if(value instanceof String)
			values.put("prop_string_value", (String)value);
		else if(value instanceof Long)
			values.put("prop_int_value", (Long)value);
		else if(value instanceof Integer)
			values.put("prop_int_value", (Integer)value);
		else if(value instanceof Float)
			values.put("prop_real_value", (Float)value);
		return values;
	}

	/**
	 * Returns null without querying when the key is null or empty, and callers treat that like a
	 * missing row and keep their default.
	 */
	private Cursor getPropertyCursorValue(String key) {
		if (TextUtils.isEmpty(key)) {
			Log.w("b619", "Get property failed, missing property key.");
			return null;
		}
		Uri uri = getUriWithKey(key);
		return defaultQuery(uri);
	}

	private Uri getUriWithKey(String key) {
		Uri uri = Uri.withAppendedPath(
				DBTableAccountProperties.PathUri.URI_PROPERTIES, "key/"
						+ key);
		return uri;
	}

	/**
	 * Only the first row is read; with no cursor or no rows, the given default comes back
	 * unchanged.
	 */
	public float getPropertyFloatValue(String key, float defaultValue) {
		Cursor cursor = getPropertyCursorValue(key);
		if (cursor != null) {
			if (cursor.moveToFirst())
				defaultValue = cursor.getFloat(cursor
						.getColumnIndex("prop_real_value"));
			cursor.close();
		}
		return defaultValue;
	}

	public int getPropertyIntValue(String key, int defaultValue) {
		Cursor cursor = getPropertyCursorValue(key);
		if (cursor != null) {
			if (cursor.moveToFirst())
				defaultValue = cursor.getInt(cursor
						.getColumnIndex("prop_int_value"));
			cursor.close();
		}
		return defaultValue;
	}
	
	public long getPropertyLongValue(String key, long defaultValue) {
		Cursor cursor = getPropertyCursorValue(key);
		if (cursor != null) {
			if (cursor.moveToFirst())
				defaultValue = cursor.getLong(cursor
						.getColumnIndex("prop_int_value"));
			cursor.close();
		}
		return defaultValue;
	}

	public String getPropertyStringValue(String key, String defaultValue) {
		Cursor cursor = getPropertyCursorValue(key);
		if (cursor != null) {
			if (cursor.moveToFirst())
				defaultValue = cursor
						.getString(cursor
								.getColumnIndex("prop_string_value"));
			cursor.close();
		}
		return defaultValue;
	}
	
	public boolean insertProperty(String key, Object value) {
		if (TextUtils.isEmpty(key)) {
			Log.w(TAG, "Update property failed, missing property key.");
			return false;
		}
		ContentValues values = createContentValues(key, value);
		Uri uri = DBTableAccountProperties.PathUri.URI_PROPERTIES;
		mResolver.insert(uri, values);
		return true;
	}

	/**
	 * If the key query yields no cursor, nothing is written and true is still returned.
	 */
	public boolean updateProperty(String key, Object value) {
		if (TextUtils.isEmpty(key)) {
			Log.w(TAG, "Update property failed, missing property key.");
			return false;
		}
		ContentValues values = createContentValues(key, value);
		Cursor cursor = getPropertyCursorValue(key);
		if (cursor != null) {
			// A row count above zero means the key already exists, so the key URI is updated in
			// place; otherwise the row is inserted through insertProperty.
			if (cursor.getCount() > 0) {
				Uri uri = getUriWithKey(key);
				mResolver.update(uri, values, null, null);
			} else {
				insertProperty(key, value);
			}
			cursor.close();
		}
		return true;
	}

	private AccountPropertiesDbAdapter() {
	}

	private static final String TAG = "AccountPropertiesDbAdapter";
	private static AccountPropertiesDbAdapter sInstance = null;
}
