/*
 * Runs each write through a SQLite transaction and holds back change notifications until that
 * transaction ends. Subclasses supply the open helper through getHelper and the bare row
 * operations through the three InTransaction hooks. insert, delete and update open their own
 * transaction, except on a thread that is inside applyBatch, where they run in the batch's
 * transaction. A write that touches a row raises a shared flag. onEndTransaction then notifies
 * each URI collected by addNotifyChangeUri and empties that set.
 */
package com.dalnovex.goutong.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 基础的content provider
 * 1. 提供对数据库操作的同步
 * 2. 提供批量处理的底层支持
 */
public abstract class BaseContentProvider extends ContentProvider implements
		SQLiteTransactionListener {

	private static final String TAG = "BaseContentProvider";
	
	/** content provider是否应用于batch方式，使用ThreadLocal以解决多线程问题 */
	private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();
	
	/** 数据库操作句柄 */
	protected SQLiteOpenHelper mOpenHelper;

    /**
     * Writable database of the latest write call. Each public write method reassigns it before
     * beginning a transaction, and it is protected so subclass hooks can reach it.
     */
    protected SQLiteDatabase mDb;

	/** 是否需要发出通知 */
	private volatile boolean mNotifyChange;
	
	/** 需要监听数据变化的URI集合 */
	protected Set<Uri> mNotifyChangeUri;

	/**
	 * 获得数据库操作句柄，由子类实现
	 * @return
	 */
    protected abstract SQLiteOpenHelper getHelper();
	
	/**
     * 由子类实现的插入数据方法，实现方法中，无需调用beginTransaction等事务控制方法，
     * 只需作insert操作就好
     * 
     * @see {@link ContentProvider#insert(Uri, ContentValues)}
     * @param uri
     * @param values
     * @return
     */
    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    /**
     * 由子类实现的删除数据方法，实现方法中，无需调用beginTransaction等事务控制方法，
     * 只需作delete操作就好
     * 
     * @see {@link ContentProvider#delete(Uri, String, String[])}
     * @param uri
     * @param selection
     * @param selectionArgs
     * @return
     */
    protected abstract int deleteInTransaction(Uri uri, String selection,
            String[] selectionArgs);

    /**
     * 由子类实现的更新数据方法，实现方法中，无需调用beginTransaction等事务控制方法，
     * 只需作update操作就好
     * 
     * @see {@link ContentProvider#update(Uri, ContentValues, String, String[])}
     * @param uri
     * @param values
     * @param selection
     * @param selectionArgs
     * @return
     */
    protected abstract int updateInTransaction(Uri uri, ContentValues values,
            String selection, String[] selectionArgs);
	
    /**
     * 在事务开始时调用该方法
     * @see {@link #SQLiteTransactionListener}
     */
	@Override
	public void onBegin() {
		
	}
	
	/**
     * 在事务提交时调用该方法
     * @see {@link #SQLiteTransactionListener}
     */
	@Override
	public void onCommit() {
		
	}
	
	/**
     * 在事务回滚时调用该方法
     * @see {@link #SQLiteTransactionListener}
     */
	@Override
	public void onRollback() {
		
	}
	
	/**
	 * Inserts all values in one transaction and returns values.length, not the number of
	 * successful inserts. With three values where one insert returns null, the result is still 3.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (!checkDBHelperAvailable()) {
			return 0;
		}

		int count = values.length;

		mDb = mOpenHelper.getWritableDatabase();

		mDb.beginTransactionWithListener(this);
		try {
			for (int i = 0; i < count; i++) {
				if (insertInTransaction(uri, values[i]) != null) {
					mNotifyChange = true;
				}

				// Per the Android API this may end the transaction and start a new one so other
				// threads can use the database. Rows inserted before a yield then stay committed
				// if a later insert throws.
				mDb.yieldIfContendedSafely();
			}

			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}

		// Sits after the finally block, so if an insert throws, no notification is sent and the
		// collected URIs stay in the set.
		onEndTransaction();

		return count;
	}

	/**
	 * Applies all operations in one transaction. Each ContentProviderOperation.apply calls back
	 * into this provider's insert, update or delete, and the thread-local flag makes those calls
	 * skip their own transaction. Returns null when getHelper returns null.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
					throws OperationApplicationException {

		ContentProviderResult[] results = null;
		
		if (!checkDBHelperAvailable()) {
			return results;
		}

		mDb = mOpenHelper.getWritableDatabase();

		mDb.beginTransactionWithListener(this);
		try {
			// Set inside try so the finally block always resets it, and later single calls on this
			// thread open their own transactions again.
			mApplyingBatch.set(true);
			final int numOperations = operations.size();
			results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mApplyingBatch.set(false);
			mDb.endTransaction();
			// Runs even when an operation throws, after endTransaction has rolled back.
			onEndTransaction();
		}
		return results;
	}

	/**
	 * 判断provider是否应用批量任务
	 * @return
	 */
	private boolean applyingBatch()
	{
		// The thread-local is null on threads that never ran applyBatch, and checking for null
		// first avoids an unboxing NullPointerException.
		return (mApplyingBatch.get() != null && mApplyingBatch.get());
	}

	/**
	 * Refreshes mOpenHelper from getHelper on each call. Every public write method checks this
	 * first and returns 0 or null when it is false.
	 */
	protected boolean checkDBHelperAvailable() {
		mOpenHelper = getHelper();
		return mOpenHelper != null;
	}


	/**
	 * Returns the hook's row count and raises the notify flag only when that count is above 0.
	 * Outside a batch the delete gets its own transaction and notification; inside one it runs
	 * directly in the batch's transaction.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!checkDBHelperAvailable()) {
			return 0;
		}
		
		int count = 0;
		if (!applyingBatch()) {
			mDb = mOpenHelper.getWritableDatabase();

			mDb.beginTransactionWithListener(this);
			try {
				if ((count = deleteInTransaction(uri, selection, selectionArgs)) > 0)
				{
					mNotifyChange = true;
				}

				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}

			onEndTransaction();
		} else {
			if ((count = deleteInTransaction(uri, selection, selectionArgs)) > 0)
			{
				mNotifyChange = true;
			}
		}

		return count;
	}

	/**
	 * Same flow as delete, but success is a non-null URI from insertInTransaction.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!checkDBHelperAvailable()) {
			return null;
		}
		
		Uri result = null;
		if (!applyingBatch()) {
			mDb = mOpenHelper.getWritableDatabase();

			mDb.beginTransactionWithListener(this);
			try {
				if ((result = insertInTransaction(uri, values)) != null)
				{
					mNotifyChange = true;
				}

				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}

			onEndTransaction();
		} else {
			if ((result = insertInTransaction(uri, values)) != null)
			{
				mNotifyChange = true;
			}
		}

		return result;
	}

	/**
	 * Same flow as delete, with updateInTransaction's count deciding whether the flag is raised.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (!checkDBHelperAvailable()) {
			return 0;
		}
		
		int count = 0;
		if (!applyingBatch()) {
			mDb = mOpenHelper.getWritableDatabase();

			mDb.beginTransactionWithListener(this);
			try {
				if ((count = updateInTransaction(uri, values, selection, selectionArgs)) > 0)
				{
					mNotifyChange = true;
				}

				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}

			onEndTransaction();
		} else {
			if ((count = updateInTransaction(uri, values, selection, selectionArgs)) > 0)
			{
				mNotifyChange = true;
			}
		}
		return count;
	}

	/**
	 * 在事务期间，所有的数据操作都作为待回应后执行，在事务结束时，执行通知回应
	 */
	protected void onEndTransaction()
	{
		// When nothing changed, notifyChange(false) still empties the URI set without notifying.
		// URIs registered during a write that touched no rows are therefore dropped.
		if (mNotifyChange)
		{
			mNotifyChange = false;
			notifyChange(true);
		}
		else {
			notifyChange(false);
		}
	}

	/**
	 * Creates the set on first use. Because it is a HashSet, a URI added several times before the
	 * transaction ends is notified once.
	 */
	protected void addNotifyChangeUri(Uri uri) {
		if (mNotifyChangeUri == null) {
			mNotifyChangeUri = new HashSet<Uri>();
		}

		synchronized (mNotifyChangeUri) {
			mNotifyChangeUri.add(uri);
		}
	}

	protected void notifyChange(boolean notifyNow) {
		if (mNotifyChangeUri != null) {
			synchronized (mNotifyChangeUri) {
				ContentResolver cr = getContext().getContentResolver();
				
				for (Uri uri : mNotifyChangeUri) {
					if (notifyNow) {
						// A null observer means no registered observer is skipped when the change
						// is delivered.
						cr.notifyChange(uri, null);
					}
				}
				mNotifyChangeUri.clear();
			}
		}
	}

	/**
	 * Appends a placeholder clause for the column named by where, and the caller must add the
	 * matching argument, for example with updateArgs. orgWhere "a=?" and where "b" give "a=? AND
	 * (b=?)". An empty where returns null, dropping orgWhere.
	 */
	protected String appendWhereClause(String orgWhere, String where)
	{
		if (TextUtils.isEmpty(where))
		{
			return null;
		}

		if (orgWhere == null || "".equals(orgWhere))
		{
			return "(" + where + "=?)";
		}

		return orgWhere + " AND (" + where + "=?)";
	}

    /**
     * Inlines the value instead of using a placeholder. Strings go through
     * DatabaseUtils.sqlEscapeString, which quotes them and doubles embedded quotes; null becomes
     * the text null. Empty where, whereName "id" and obj 5 give "(id=5)". Adding whereName "name"
     * with obj "O'k" then gives "(id=5) AND (name='O''k')".
     */
    protected String appendWhereClause(String where, String whereName, Object obj)
    {
        if (whereName == null)
        {
            return null;
        }
        String objStr;
        if (obj == null)
        {
            objStr = "null";
        }
        else if (obj instanceof String)
        {
            objStr = DatabaseUtils.sqlEscapeString((String) obj);
        }
        else
        {
            objStr = String.valueOf(obj);
        }
        
        if (where == null || "".equals(where))
        {
            return "(" + whereName + "=" + objStr + ")";
        }
        
        return where + " AND (" + whereName + "=" + objStr + ")";
    }

	/**
	 * 合并两个String对象数组为一个数组
	 * @param selectionArgs
	 * @param args
	 * @return
	 */
	protected String[] updateArgs(String[] selectionArgs, String[] args) {
		// If one array is null it returns the other, and it returns null when both are. Otherwise
		// it builds a new array with selectionArgs first, then args, so ["1"] and ["a","b"] give
		// ["1","a","b"].
		if (selectionArgs == null || args == null) {
			if (args != null) {
				selectionArgs = args;
			} else if (selectionArgs == null) {
				selectionArgs = null;
			}
		} else {
			int al = args.length;
			int sl = selectionArgs.length;
			String[] array = new String[al+sl];
				
			if (sl > 0) {
				System.arraycopy(selectionArgs, 0, array, 0, sl);
			}
				
			if (al > 0) {
				System.arraycopy(args, 0, array, sl, al);
			}
				
			selectionArgs = array;
		}
		
		return selectionArgs;
	}


}
