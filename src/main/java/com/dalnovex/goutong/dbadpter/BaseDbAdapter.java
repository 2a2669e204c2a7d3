/*
 * Provides the shared base for the database adapters: a content resolver and context that
 * subclasses fill in, a default full-row query, and a helper that moves typed fields between
 * ContentValues and cursors.
 */
package com.dalnovex.goutong.dbadpter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalnovex.goutong.utils.ServerDateFormat;

public class BaseDbAdapter {

	protected static final String DEFAULT_BELONG_TO = "default";
	public interface DatabaseBool {
        static final int TRUE = 1;
        static final int FALSE = 0;
    }
    
    protected ContentResolver mResolver;
    protected Context mContext;
    protected DataAdapter mDataAdapter = new DataAdapter();
    /**
     * A null URI yields a null cursor without touching the resolver; otherwise mResolver must
     * already have been set by the subclass.
     */
    protected Cursor defaultQuery(Uri uri) {
        if (null != uri) {
            return mResolver.query(uri, null, null, null, null);
        }
        return null;
    }
    protected ServerDateFormat mDateFormat = new ServerDateFormat();
    static class DataAdapter {
        protected enum DataType {
            DT_STRING,
            DT_LONG,
            DT_INT,
            DT_FLOAT
        }
        /**
         * Null or empty strings are left out entirely, so on an update the stored column keeps its
         * old value.
         */
        protected void putStringToValues(ContentValues values, String fieldName, String value) {
            if (null != value && !TextUtils.isEmpty(value)) {
                values.put(fieldName, value);
            }
        }
        /**
         * A missing column gives 0, 0L or 0.0f for the numeric types, so unboxing casts such as
         * (Integer) never receive null; for DT_STRING it gives null.
         */
        protected Object getValueFromCursor(Cursor cursor, String fieldName, DataType type) {
            Object result = null;
            int index = cursor.getColumnIndex(fieldName);
            if (-1 != index) {
                switch (type) {
                case DT_STRING:
                    result = cursor.getString(index);
                    break;
                case DT_INT:
                    result = cursor.getInt(index);
                    break;
                case DT_LONG:
                    result = cursor.getLong(index);
                    break;
                case DT_FLOAT:
                    result = cursor.getFloat(index);
                    break;
                }
            } else {
                switch (type) {
                case DT_INT:
                    result = 0;
                    break;
                case DT_LONG:
                    result = 0L;
                    break;
                case DT_FLOAT:
                    result = 0.0f;
                    break;
                }
            }
            
            return result;
        }
    }
}
