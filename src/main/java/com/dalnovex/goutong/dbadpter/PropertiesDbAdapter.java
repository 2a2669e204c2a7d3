/*
 * Keeps key/value settings in a properties content provider, with one row per key holding a
 * string, integer or real value column. The instance gets its resolver on every getInstance call
 * and uses the mResolver field and defaultQuery inherited from BaseDbAdapter. Reads address a row
 * through the key URI from getUriWithKey and return the caller's default when no row comes back.
 * Writes build their values with createContentValues, and updateProperty falls back to an insert
 * when the key lookup finds no row.
 */
package com.dalnovex.goutong.dbadpter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.goutong.db.DBTableProperties;

public class PropertiesDbAdapter
        extends BaseDbAdapter {
    private static final String TAG = "PropertiesDbAdapter";
    private static PropertiesDbAdapter sInstance;

    private PropertiesDbAdapter() {
    }

    /**
     * Always puts the key, then fills one value column chosen by runtime type: String goes to
     * prop_string_value, Long and Integer both go to prop_int_value, and Float goes to
     * prop_real_value. Any other type, or null, produces values holding only the key; a Double,
     * for example, stores no value.
     */
    private ContentValues createContentValues(String key, Object value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("prop_key", key);
        if ((value instanceof String)) {
            String stringValue = (String) value;
            contentValues.put("prop_string_value", stringValue);
        } else if ((value instanceof Long)) {
            long longValue = ((Long) value).longValue();
            contentValues.put("prop_int_value", Long.valueOf(longValue));
        } else if ((value instanceof Integer)) {
            int intValue = ((Integer) value).intValue();
            contentValues.put("prop_int_value", Integer.valueOf(intValue));
        } else if ((value instanceof Float)) {
            float floatValue = ((Float) value).floatValue();
            contentValues.put("prop_real_value", Float.valueOf(floatValue));
        }
        return contentValues;
    }

    /**
     * The context is dereferenced without a check, so a null context throws NullPointerException.
     * Each call replaces the inherited resolver with the application context's resolver.
     */
    public static synchronized PropertiesDbAdapter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PropertiesDbAdapter();
        }
        sInstance.mResolver = context.getApplicationContext().getContentResolver();
        return sInstance;
    }

    /**
     * A null or empty key logs and returns null. Every getter treats null as no row and returns
     * its default.
     */
    private Cursor getPropertyCursorValue(String key) {
        if (TextUtils.isEmpty(key)) {
            Log.w("b619", "Get property failed, missing property key.");
            return null;
        }
        return defaultQuery(getUriWithKey(key));
    }

    /**
     * Appends key/<key> to the properties URI, so the key theme gives a URI ending in key/theme.
     * The key is appended as already-encoded path text, so a slash inside it adds further
     * segments.
     */
    private Uri getUriWithKey(String key) {
        return Uri.withAppendedPath(DBTableProperties.PathUri.URI_PROPERTIES, "key/" + key);
    }

    /**
     * Reads prop_real_value from the first row, or returns defaultValue when there is no row. The
     * cursor is closed once it has been read.
     */
    public float getPropertyFloatValue(String key, float defaultValue) {
        Cursor cursor = getPropertyCursorValue(key);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                defaultValue = cursor.getFloat(cursor.getColumnIndex("prop_real_value"));
            }
            cursor.close();
        }
        return defaultValue;
    }

    public int getPropertyIntValue(String key, int n) {
        Cursor cursor = getPropertyCursorValue(key);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                n = cursor.getInt(cursor.getColumnIndex("prop_int_value"));
            }
            cursor.close();
        }
        return n;
    }

    /**
     * Reads prop_int_value, the column createContentValues fills for Long values, so a stored
     * 5000000000L comes back whole here. getPropertyIntValue reads the same column as an int.
     */
    public long getPropertyLongValue(String key, long n) {
        Cursor cursor = getPropertyCursorValue(key);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                n = cursor.getLong(cursor.getColumnIndex("prop_int_value"));
            }
            cursor.close();
        }
        return n;
    }

    public String getPropertyStringValue(String key, String defaultValue) {
        Cursor cursor = getPropertyCursorValue(key);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                defaultValue = cursor.getString(cursor.getColumnIndex("prop_string_value"));
            }
            cursor.close();
        }
        return defaultValue;
    }

    /**
     * Inserts a new row without checking whether the key already exists. It returns true for any
     * non-empty key, regardless of what the provider does with the insert.
     */
    public boolean insertProperty(String key, Object value) {
        if (TextUtils.isEmpty(key)) {
            Log.w(TAG, "Update property failed, missing property key.");
            return false;
        }
        ContentValues contentValue = createContentValues(key, value);
        mResolver.insert(DBTableProperties.PathUri.URI_PROPERTIES, contentValue);
        return true;
    }

    /**
     * Updates through the key URI when the lookup finds a row and inserts otherwise, so callers
     * can use it for new and existing keys. It still returns true when the lookup cursor is null
     * and nothing is written.
     */
    public boolean updateProperty(String key, Object value) {
        if (TextUtils.isEmpty(key)) {
            Log.w(TAG, "Update property failed, missing property key.");
            return false;
        }
        ContentValues contentValue = createContentValues(key, value);
        Cursor cursor = getPropertyCursorValue(key);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Uri uri = getUriWithKey(key);
                mResolver.update(uri, contentValue, null, null);
            } else {
                insertProperty(key, value);
            }
            cursor.close();
        }
        return true;
    }
}
