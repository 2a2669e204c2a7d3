/*
 * Stores app notifications in a local content-provider table and reads them back as
 * NotificationModel objects. Rows are addressed either by their numeric _id or by a
 * relative/type/relativeKey path, and both forms support lookup, update and delete. The two update
 * methods first look the row up by the same key. They insert through insertNotification when the
 * row is absent and update it in place otherwise, so both act as upserts. insertNotifications
 * queues one insert per non-null model and applies them all in a single batch. getInstance must
 * run first, since it sets the resolver that every method uses.
 */
package com.dalnovex.goutong.dbadpter;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.dalnovex.goutong.db.DBTableNotifications;
import com.dalnovex.goutong.model.NotificationModel;

import java.util.ArrayList;
import java.util.List;

public class NotificationsDbAdapter extends BaseDbAdapter {
    private static final String TAG = "NotificationsDbAdapter";

    private static NotificationsDbAdapter sInstance;

    /**
     * Maps a missing value to 0 so _id and relative_id always yield a long; a non-null value must
     * already be a Long.
     */
    private long objectConvertToLong(Object object) {
        return object == null ? 0L : (Long) object;
    }

    /**
     * Get the instance of NotificationsDbAdapter instance.
     *
     * @param context The context of the application.
     * @return The instance of NotificationsDbAdapter instance.
     */
    public static synchronized NotificationsDbAdapter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationsDbAdapter();
        }
        // Only the resolver is refreshed here, and each call replaces it with the one from the
        // latest application context.
        sInstance.mResolver = context.getApplicationContext().getContentResolver();
        return sInstance;
    }

    /**
     * Private so instances come only from getInstance.
     */
    private NotificationsDbAdapter() {
    }

    private NotificationModel convertToNotification(Cursor cursor) {
        if (cursor == null) {
            Log.e(TAG, "cursor is null in convertToNotification");
            return null;
        } else {
            // content is read first because the model is built from it through its constructor.
            String content = (String) mDataAdapter.getValueFromCursor(cursor,
                     "content", DataAdapter.DataType.DT_STRING);

            NotificationModel notification = new NotificationModel(content);
            notification.setRawId(objectConvertToLong(mDataAdapter.getValueFromCursor(cursor,
                    "_id", DataAdapter.DataType.DT_LONG)));
            notification.setReceiveTime((String) mDataAdapter.getValueFromCursor(cursor,
                    "receive_time", DataAdapter.DataType.DT_STRING));
            Object object = mDataAdapter.getValueFromCursor(cursor,
                    "type", DataAdapter.DataType.DT_INT);
            // A null type becomes 0, so rows without a type read as type 0.
            notification.setType(object == null ? 0 : (Integer) object);
            // is_read is stored as an integer: 1 reads as true and any other number as false,
            // which matches the 1/0 written by convertToValues.
            notification.setIsRead((Integer) mDataAdapter.getValueFromCursor(cursor,
                    "is_read", DataAdapter.DataType.DT_INT) == 1);
            notification.setRelativeId(objectConvertToLong(mDataAdapter.getValueFromCursor(cursor,
                    "relative_id", DataAdapter.DataType.DT_LONG)));
            notification.setRelativeKey((String) mDataAdapter.getValueFromCursor(cursor,
                    "relative_key", DataAdapter.DataType.DT_STRING));
            return notification;
        }
    }

    private List<NotificationModel> convertToNotificationList(Cursor cursor) {
        List<NotificationModel> notificationList = new ArrayList<>();
        // There is no null check or moveToFirst here, so the cursor must be non-null and on a row,
        // which getNotifications ensures before calling; each row yields one model.
        do {
            notificationList.add(convertToNotification(cursor));
        } while (cursor.moveToNext());
        return notificationList;
    }

    private ContentValues convertToValues(NotificationModel notification) {
        // A null model gives null values, which the insert and update paths turn into -1 or 0
        // without touching the table.
        if (notification == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        mDataAdapter.putStringToValues(values, "content", notification.getContent());
        values.put("receive_time", notification.getReceiveTime());
        values.put("type", notification.getType());
        values. put("is_read", notification.isIsRead() ? 1 : 0);
        values.put("relative_id", notification.getRelativeId());
        mDataAdapter.putStringToValues(values, "relative_key", notification.getRelativeKey());
        return values;
    }

    /**
     * Reads only the first row and always closes a non-null cursor, so callers get a model or null
     * and never the cursor itself.
     */
    private NotificationModel getNotificationFromCursor(Cursor cursor) {
        if (cursor != null) {
            NotificationModel notification = null;
            if (cursor.moveToFirst()) {
                notification = convertToNotification(cursor);
            }
            cursor.close();
            return notification;
        } else {
            return null;
        }
    }

    /**
     * 通过列表项ID 以及类型获取公告通知
     *
     * @param type
     * @param relativeKey
     * @return
     */
    public NotificationModel getNotificationByRelativeKey(int type, String relativeKey) {
        // type and key are joined into the path, so type 3 and key "q12" give relative/3/q12 under
        // the table URI.
        Uri uri = Uri.withAppendedPath(DBTableNotifications.URI_TABLE_NOTIFICATIONS,
                "relative/" + type + "/" + relativeKey);
        return getNotificationFromCursor(defaultQuery(uri));
    }

    /**
     * 查询所有的通知
     * @param listener
     * @return
     */
    public boolean getAllNotifications(final DatabaseCallback.CursorQueryerCallBack listener) {
        // A null listener gets false and no query runs. Otherwise the cursor, possibly null, goes
        // to the listener unclosed, and the listener must close it.
        if (listener == null){
            return false;
        } else {
            // list/0/0 is the same page path that getNotifications builds, here with index 0 and
            // size 0.
            Uri uri = Uri.withAppendedPath(DBTableNotifications.URI_TABLE_NOTIFICATIONS,
                    "list/0/0");
            listener.onQueryComplete(defaultQuery(uri));
        }
        return true;
    }

    public NotificationModel getNotificationById(long id) {
        // The decimal id becomes the last path segment, so id 42 gives the table URI plus /42.
        Uri uri = Uri.withAppendedPath(DBTableNotifications.URI_TABLE_NOTIFICATIONS,
                String.valueOf(id));
        return getNotificationFromCursor(defaultQuery(uri));
    }

    public int deleteNotificationById(long id) {
        Uri uri = Uri.withAppendedPath(DBTableNotifications.URI_TABLE_NOTIFICATIONS,
                String.valueOf(id));
        // Returns the row count the provider reports as deleted.
        return mResolver.delete(uri, null, null);
    }

    /**
     * 删除通过relativeKey 以及type 标识的通知
     *
     * @param type
     * @param relativeKey
     * @return
     */
    public int deleteNotificationByRelativeKey(int type, String relativeKey) {
        Uri uri = Uri.withAppendedPath(DBTableNotifications.URI_TABLE_NOTIFICATIONS,
                "relative/" + type + "/" + relativeKey);
        return mResolver.delete(uri, null, null);
    }

    /**
     * To modify if exist or add new item into the database
     *
     * @param notification
     * @return The number of row modified in the database.
     */
    public int updateNotification(NotificationModel notification) {
        if (notification == null) {
            Log.w(TAG, "Invalid notification information.");
            return 0;
        }
        long id = notification.getRawId();
        // Existence is checked by raw id. convertToValues writes no _id, so an inserted row takes
        // the id the provider gives it, not the model's raw id.
        if (getNotificationById(id) == null) {
            insertNotification(notification);
            // Reports 1 for the insert whatever insertNotification returned.
            return 1;
        }
        Uri uri = Uri.withAppendedPath(DBTableNotifications.URI_TABLE_NOTIFICATIONS,
                String.valueOf(id));
        ContentValues values = convertToValues(notification);
        // Otherwise returns the number of rows the provider updated.
        return values == null ? 0 : mResolver.update(uri, values, null, null);
    }

    public long insertNotification(NotificationModel notification) {
        Uri uri = DBTableNotifications.URI_TABLE_NOTIFICATIONS;
        ContentValues values = convertToValues(notification);
        // The provider returns the new row URI; a null model or a null result maps to -1.
        Uri rowUri = values == null ? null : mResolver.insert(uri, values);
        // The id is parsed from the final path segment, so a row URI ending in /42 gives 42.
        return rowUri == null ? -1L : Long.valueOf(rowUri.getLastPathSegment());
    }

    /**
     * To modify if exist or add new item into the database
     *
     * @param notification
     * @return The number of row modified in the database.
     */
    public int updateNotificationByRelativeKey(NotificationModel notification) {
        if (notification == null) {
            Log.w(TAG, "Invalid notification information.");
            return 0;
        }
        int type = notification.getType();
        String relativeKey = notification.getRelativeKey();
        // Works the same way as updateNotification but is keyed on type plus relativeKey, so it
        // fits models whose raw id is not known; the update uses the same relative path as the
        // lookup.
        if (getNotificationByRelativeKey(type, relativeKey) == null) {
            insertNotification(notification);
            return 1;
        }
        Uri uri = Uri.withAppendedPath(DBTableNotifications.URI_TABLE_NOTIFICATIONS,
                "relative/" + type + "/" + relativeKey);
        ContentValues values = convertToValues(notification);
        return values == null ? 0 : mResolver.update(uri, values, null, null);
    }

    public int insertNotifications(List<NotificationModel> notifications) {

        if (notifications == null || notifications.size() == 0) {
            Log.d(TAG, "No notification need to be saved.");
            return 0;
        }

        Uri uri = DBTableNotifications.URI_TABLE_NOTIFICATIONS;
        int insertResult = 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder = null;
        ContentValues values = null;
        // Null entries are skipped, so insertResult counts only queued inserts: three models with
        // one null give 2.
        for (NotificationModel notification : notifications) {
            values = convertToValues(notification);
            if (values != null) {
                builder = ContentProviderOperation.newInsert(uri).withValues(values);
                operations.add(builder.build());
                insertResult++;
            }
        }
        try {
            // Any batch exception resets the count to 0, so the result is either the number queued
            // or 0.
            mResolver.applyBatch("com.dalnovex.goutong.database", operations);
        } catch (RemoteException e) {
            Log.w(TAG, "Insert notification into database failed: " + e);
            insertResult = 0;
        } catch (OperationApplicationException e) {
            Log.w(TAG, "Insert notification into database failed: " + e);
            insertResult = 0;
        }

        return insertResult;
    }

    /**
     * 从数据库中以分页的形式查询通知列表
     *
     * @param pageIndex    页索引
     * @param itemsPerPage 每页的条数
     * @param listener
     * @return 是否已调用回调
     */
    public boolean getNotifications(final int pageIndex,
                                    final int itemsPerPage,
                                    final DatabaseCallback.ListQueryerCallBack listener){
        if(listener == null) {
            return false;
        }
        Uri queryUri = Uri.withAppendedPath(DBTableNotifications.URI_TABLE_NOTIFICATIONS, "list/" + pageIndex + "/" + itemsPerPage);

        Cursor cursor = defaultQuery(queryUri);
        // Stays null when the query gives no cursor or the page is empty, and the listener then
        // receives null rather than an empty list.
        List<NotificationModel> notificationList = null;

        if (cursor != null){
            if (cursor.moveToFirst()){
                notificationList = convertToNotificationList(cursor);
            }
            cursor.close();
        }
        // The listener runs synchronously after the cursor is closed, and true means it was
        // called.
        listener.onQueryComplete(notificationList);
        return true;
    }
}
