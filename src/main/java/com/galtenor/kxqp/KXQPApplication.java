/*
 * Runs first in every process of the app: it creates the SQLite helper for kxqp.db and passes the
 * application context to AppInfo. The helper opens the file only on first use, creating the single
 * notification table then; getDatabaseHelper returns null until onCreate has run.
 */
package com.galtenor.kxqp;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application. It keeps the database whose notification table NotificationStore reads and
 * writes (NotificationStore reaches getDatabaseHelper by reflection).
 */
public class KXQPApplication extends Application {
    private static SQLiteOpenHelper databaseHelper = null;

    @Override
    public void onCreate() {
        super.onCreate();
        databaseHelper = new DatabaseHelper(this);
        // Every process of the app passes here, whichever component starts it.
        AppInfo.getInstance().setContext(this);
    }

    /**
     * Package-private and static, so code in the package reaches the one helper of this process.
     */
    static SQLiteOpenHelper getDatabaseHelper() {
        return databaseHelper;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "kxqp.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table notification (_ID integer primary key autoincrement, TYPE integer,"
                    + " MESSAGE_ID integer, BEGIN_TIME text, END_TIME text, TITLE text, MESSAGE text,"
                    + " COUNT integer, VALID integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table with all its rows and recreates it empty.
            db.execSQL("drop table if exists notification");
            onCreate(db);
        }
    }
}
