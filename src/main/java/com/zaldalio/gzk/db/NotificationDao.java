/*
 * Records pushed message IDs, with the time each was stored, in the table behind
 * DBProvider.CONTENT_URI_NOTIFICATION, and reports whether an ID has been recorded. add does no
 * lookup of its own, so checking for an existing ID is left to isExist.
 */
package com.zaldalio.gzk.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * 消息推送表操作
 */
public class NotificationDao {
    /**
     * 添加
     *
     * @param context
     * @param msgId   消息ID
     */
    public static void add(Context context, int msgId) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("msg_id", Integer.valueOf(msgId));
        // The insert time is stored in milliseconds since the epoch.
        values.put("notification_time", Long.valueOf(System.currentTimeMillis()));
        contentResolver.insert(DBProvider.CONTENT_URI_NOTIFICATION, values);
    }

    /**
     * 消息是否存在
     *
     * @param context
     * @param msgId   消息ID
     * @return true 存在, false 不存在
     */
    public static boolean isExist(Context context, int msgId) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection = "msg_id = \"" + msgId + "\"";
        boolean exist = false;
        Cursor cursor = contentResolver.query(DBProvider.CONTENT_URI_NOTIFICATION, null, selection, null, null);
        // One or more matching rows counts as present; a null cursor counts as absent.
        if (cursor != null && cursor.getCount() > 0) {
            exist = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }
}
