/*
 * Abstract SQLiteOpenHelper base that only forwards context, database name, cursor factory and
 * version; subclasses implement onCreate and onUpgrade.
 */
package com.dorlatec.gcs.mbs.mpay.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class MiriSqlDbHelper extends SQLiteOpenHelper {

    public MiriSqlDbHelper(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

}
