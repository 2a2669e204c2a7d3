/*
 * Callback interfaces that hand query results back to the caller, either as a Cursor or as a List.
 */
package com.dalnovex.goutong.dbadpter;

import android.database.Cursor;

import java.util.List;

public interface DatabaseCallback {

	public static interface ListQueryerCallBack {
		public void onQueryComplete(List items);
	}

	public static interface CursorQueryerCallBack {
		public void onQueryComplete(Cursor cursor);
	}

}
