/*
 * Creates the schema for MIRI_DB and JOURNAL_DB from the table syntax MiriDatabase generates, and
 * treats any schema version change as a full rebuild.
 */
package com.dorlatec.gcs.mbs.mpay.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriSqlDbHelper;

public class SqlDbHelper extends MiriSqlDbHelper {

	public SqlDbHelper(Context aContext, String dbName, SQLiteDatabase.CursorFactory factory,
			Integer version) {
		super(aContext, dbName, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("SQLDBHelper", "onCreate");
		// Dropping first lets onUpgrade reuse this method on a database that already has the
		// tables.
		db.execSQL(MiriDatabase.getDropTableSyntax(TABLE.MIRI_DB));
		db.execSQL(MiriDatabase.getDropTableSyntax(TABLE.JOURNAL_DB));
		db.execSQL(MiriDatabase.getCreateTableSyntax(TABLE.MIRI_DB));
		db.execSQL(MiriDatabase.getCreateTableSyntax(TABLE.JOURNAL_DB));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		Log.e("SQLDBHelper", "onUpdate");
		// Every stored row in both tables is lost on upgrade, whatever the old and new version
		// numbers are.
		this.onCreate(db);
	}
}
