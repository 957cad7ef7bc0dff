package com.dorlatec.gcs.mbs.mpay.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Runs SQL through the app's helper class (a MiriSqlDbHelper), made by reflection through its
 * (Context, String, CursorFactory, Integer) constructor. A closed connection is opened again by
 * the next query, since MiriDatabase closes it after every read and goes on with the same handler.
 */
public class SqlHandler {

    public static final String DATABASE_NAME = "MIRI.db";
    public static final int DATABASE_VERSION = 1;

    private SQLiteOpenHelper helper;

    public SqlHandler(Context context, Class helperClass) {
        try {
            helper = (SQLiteOpenHelper) helperClass.getConstructor(Context.class, String.class,
                    SQLiteDatabase.CursorFactory.class, Integer.class)
                    .newInstance(context, DATABASE_NAME, null, DATABASE_VERSION);
        } catch (Exception e) {
            throw new IllegalArgumentException("No database helper " + helperClass, e);
        }
    }

    public void executeQuery(String query) {
        helper.getWritableDatabase().execSQL(query);
    }

    public Cursor selectQuery(String query) {
        return helper.getWritableDatabase().rawQuery(query, null);
    }

    public void closeDataBaseConnection() {
        helper.close();
    }
}
