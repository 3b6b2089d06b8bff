/*
 * Singleton that keeps one upgrade-notice row (TYPE 1, MESSAGE_ID 1) in the notification table. It
 * gets its SQLiteOpenHelper from a static getDatabaseHelper method on
 * com.galtenor.kxqp.KXQPApplication, found by reflection and cached. refreshNotification looks the
 * row up, then either inserts it with a fixed title and message or updates its message and valid
 * flag. If the helper cannot be obtained or the database cannot be opened, the call does nothing.
 */
package com.galtenor.kxqp.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Method;

public class NotificationStore {

    /**
     * Cached after the first non-null result; a null result is retried on the next call.
     */
    private SQLiteOpenHelper dbHelper;

    private static NotificationStore instance = null;

    private static final String[] messages = {"\u5927\u5bb6\u90fd\u60f3\u4f60\u4e86,\u5feb\u6765\u770b\u770b\u5427!"
            , "\u6709\u73a9\u5bb6\u95f9\u7ffb\u5929\u4e86,\u5feb\u6765\u770b\u770b\u5427!"
            , "\u4e0d\u4f1a\u628a\u6211\u5fd8\u4e86\u5427?"};

    private NotificationStore() {
    }

    /**
     * The class is loaded through the application's class loader without running its initializer
     * (false). Any exception or NoClassDefFoundError is swallowed and leaves dbHelper null, so
     * every caller must check for null.
     */
    private SQLiteOpenHelper getDbHelper(Context context) {
        if (dbHelper != null) {
            return dbHelper;
        }
        String KXQP_APP_NAME = "com.galtenor.kxqp.KXQPApplication";
        try {
            Class<?> cls = Class.forName(KXQP_APP_NAME, false, context.getApplicationContext().getClassLoader());
            Method method = cls.getDeclaredMethod("getDatabaseHelper");
            method.setAccessible(true);
            dbHelper = (SQLiteOpenHelper) method.invoke(null);
        } catch (Exception | NoClassDefFoundError e) {
        }
        return dbHelper;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the private
     * constructor blocks other creation.
     */
    public synchronized static NotificationStore getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new NotificationStore();

        return instance;
    }

    /**
     * Returns the first row matching type and msgId, or null if none matches; the cursor is closed
     * in finally even when reading throws. Columns are looked up by name, so the table needs all
     * nine of them.
     */
    private NotificationItem findNotification(SQLiteDatabase sqldb, int type, int msgId) {
        Cursor c = null;
        NotificationItem item = null;
        try {
            c = sqldb.rawQuery("select * from notification where TYPE=" + type
                    + " and MESSAGE_ID=" + msgId + " limit 1", null);

            if (c != null && c.moveToFirst()) {
                item = new NotificationItem();
                int columnIndex = c.getColumnIndex("_ID");
                item.setId(c.getInt(columnIndex));

                columnIndex = c.getColumnIndex("TYPE");
                item.setType(c.getInt(columnIndex));

                columnIndex = c.getColumnIndex("MESSAGE_ID");
                item.setMessageId(c.getInt(columnIndex));

                columnIndex = c.getColumnIndex("BEGIN_TIME");
                item.setBeginTime(c.getString(columnIndex));

                columnIndex = c.getColumnIndex("END_TIME");
                item.setEndTime(c.getString(columnIndex));


                columnIndex = c.getColumnIndex("TITLE");
                item.setTitle(c.getString(columnIndex));

                columnIndex = c.getColumnIndex("MESSAGE");
                item.setMessage(c.getString(columnIndex));

                columnIndex = c.getColumnIndex("COUNT");
                item.setCount(c.getInt(columnIndex));

                columnIndex = c.getColumnIndex("VALID");
                item.setValid(c.getInt(columnIndex) != 0);

            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return item;
    }

    /**
     * isvalid sets the VALID flag on both paths. The insert path makes a new item with type 1,
     * message id 1, a fixed title and message, and count 0. The update path changes only the
     * message and the flag and writes title, times and count back as read. A SQLiteException from
     * getWritableDatabase makes the call a no-op.
     */
    public void refreshNotification(Context context, boolean isvalid) {
        SQLiteOpenHelper dbHelper = getDbHelper(context);
        SQLiteDatabase sqldb;
        if (dbHelper == null) {
            return;
        }
        try {
            sqldb = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }

        NotificationItem item = findNotification(sqldb, 1, 1);
        if (item == null) {
            item = new NotificationItem();
            item.setType(1);
            item.setMessageId(1);
            item.setTitle("\u5f00\u5fc3\u68cb\u724c\u2014\u63a8\u51fa\u65b0\u7248\u672c\u4e86!");
            item.setMessage("\u4e3b\u4eba,\u65b0\u7248\u672c\u597d\u73a9\u591a\u591a,\u5feb\u6765\u5347\u7ea7\u5427!");
            item.setValid(isvalid);
            insertNotification(sqldb, item);
        } else {
            item.setMessage("\u4e3b\u4eba,\u65b0\u7248\u672c\u597d\u73a9\u591a\u591a,\u5feb\u6765\u5347\u7ea7\u5427!");
            item.setValid(isvalid);
            updateNotification(sqldb, item);
        }
    }

    /**
     * An item without a message is skipped silently. Begin and end times are set only when
     * non-empty; otherwise those columns take the table's default.
     */
    public void insertNotification(SQLiteDatabase sqldb, NotificationItem item) {
        if (item.getMessage() != null) {
            ContentValues values = new ContentValues();
            values.put("TYPE", item.getType());
            values.put("MESSAGE_ID", item.getMessageId());

            if (item.getBeginTime() != null && item.getBeginTime().length() > 0) {
                values.put("BEGIN_TIME", item.getBeginTime());
            }

            if (item.getEndTime() != null && item.getEndTime().length() > 0) {
                values.put("END_TIME", item.getEndTime());
            }

            values.put("TITLE", item.getTitle());
            values.put("MESSAGE", item.getMessage());


            values.put("COUNT", item.getCount());
            values.put("VALID", item.isValid() ? 1 : 0);

            sqldb.insert("notification", null, values);
        }
    }

    /**
     * Writes every field back to the row whose _ID equals item.getId(), so an item with id 0 that
     * matches no row changes nothing. Empty times are left out, so the stored values in those
     * columns stay.
     */
    public void updateNotification(SQLiteDatabase sqldb, NotificationItem item) {
        ContentValues values = new ContentValues();
        values.put("TYPE", item.getType());
        values.put("MESSAGE_ID", item.getMessageId());

        if (item.getBeginTime() != null && item.getBeginTime().length() > 0) {
            values.put("BEGIN_TIME", item.getBeginTime());
        }

        if (item.getEndTime() != null && item.getEndTime().length() > 0) {
            values.put("END_TIME", item.getEndTime());
        }

        values.put("TITLE", item.getTitle());
        values.put("MESSAGE", item.getMessage());


        values.put("COUNT", item.getCount());
        values.put("VALID", item.isValid() ? 1 : 0);

        sqldb.update("notification", values, "_ID=?", new String[]{String.valueOf(item.getId())});
    }
}
