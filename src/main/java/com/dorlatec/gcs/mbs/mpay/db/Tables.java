/*
 * Describes both database tables at class load time: for each TABLE key it records the SQL table
 * name, the row class and the ordered column list. It then hands the three maps to
 * MiriDatabase.setMaps. Nothing is registered until the class is initialized, which calling
 * initialize() forces.
 */
package com.dorlatec.gcs.mbs.mpay.db;

import android.util.Log;

import com.dorlatec.gcs.mbs.mpay.lib.db.DatabaseColumn;
import com.dorlatec.gcs.mbs.mpay.lib.db.JournalTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MIRI_TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tables {

	/**
	 * Column lists per table, in declaration order; each DatabaseColumn pairs a SQL column name
	 * with a property name, such as SEED_DATA with sdrSeedData, the value StepTwoCallBack sets
	 * through setSdrSeedData.
	 */
	public static final Map<MIRI_TABLE, List<DatabaseColumn>> TABLES_MAP = new HashMap<MIRI_TABLE, List<DatabaseColumn>>();

	/**
	 * SQL table names, here identical to the enum constant names.
	 */
	public static final Map<MIRI_TABLE, String> TABLE_NAMES_MAP = new HashMap<MIRI_TABLE, String>();

	/**
	 * Row class per table: MiriTable for MIRI_DB and JournalTable for JOURNAL_DB.
	 */
	public static final Map<MIRI_TABLE, Class> TABLE_CLASS_MAP = new HashMap<MIRI_TABLE, Class>();

	static {
		TABLE_NAMES_MAP.put(TABLE.MIRI_DB, "MIRI_DB");
		TABLE_CLASS_MAP.put(TABLE.MIRI_DB, MiriTable.class);
		List<DatabaseColumn> columns = new ArrayList<DatabaseColumn>();
        // DBKEY is the only column in each list whose first flag is true and second false; every
        // other column has false then true, except ACTIVATION_CODE, which has false for both.
        columns.add(new DatabaseColumn("DBKEY", "dbKey", true, false, "int"));
        columns.add(new DatabaseColumn("ACTIVATION_CODE", "activationCode", false, false, "text"));
        columns.add(new DatabaseColumn("PASSWORD_HASH", "passwordHash", false, true, "text"));
        columns.add(new DatabaseColumn("ENCODER_TOKEN", "encoderToken", false, true, "text"));
        columns.add(new DatabaseColumn("ISSUER_NAME", "issuerName", false, true, "text"));
        columns.add(new DatabaseColumn("IMAGE1", "image1", false, true, "text"));
        columns.add(new DatabaseColumn("IMAGE2", "image2", false, true, "text"));
        columns.add(new DatabaseColumn("IMAGE3", "image3", false, true, "text"));
        columns.add(new DatabaseColumn("ICON1", "icon1", false, true, "text"));
        columns.add(new DatabaseColumn("ICON2", "icon2", false, true, "text"));
        columns.add(new DatabaseColumn("SEED_DATA", "sdrSeedData", false, true, "text"));
        columns.add(new DatabaseColumn("MAX_APP_FAILURES", "maxAppFailures", false, true, "text"));
        columns.add(new DatabaseColumn("ACTIVATION_URL", "activationUrl", false, true, "text"));
        columns.add(new DatabaseColumn("RE_ACTIVATION_URL", "reActivationUrl", false, true, "text"));
        columns.add(new DatabaseColumn("DECODER_URL", "decoderUrl", false, true, "text"));
        columns.add(new DatabaseColumn("ENCODER_URL", "encoderUrl", false, true, "text"));
        columns.add(new DatabaseColumn("MANAGEMENT_URL", "managementUrl", false, true, "text"));
        columns.add(new DatabaseColumn("IMAGES_URL", "imagesUrl", false, true, "text"));
        columns.add(new DatabaseColumn("XML_TEMPLATE", "xmlTemplate", false, true, "text"));
        columns.add(new DatabaseColumn("PRODUCT", "product", false, true, "text"));
        columns.add(new DatabaseColumn("PRODUCT_PAIR", "productPair", false, true, "text"));
        columns.add(new DatabaseColumn("APPLIANCE_URL", "applianceURL", false, true, "text"));
        // These int columns take the position, primary flag and pixel size that StepTwoCallBack
        // sets as numbers; PWD_MIS_COUNT is int as well.
        columns.add(new DatabaseColumn("APP_POSITION", "position", false, true, "int"));
        columns.add(new DatabaseColumn("PRIMARY_PRODUCT", "primaryProduct", false, true, "int"));
        columns.add(new DatabaseColumn("HEIGHT_PX", "height", false, true, "int"));
        columns.add(new DatabaseColumn("WIDTH_PX", "width", false, true, "int"));
        columns.add(new DatabaseColumn("PWD_MIS_COUNT", "passwordMismatchCount", false, true, "int"));
		TABLES_MAP.put(TABLE.MIRI_DB, columns);
		TABLE_NAMES_MAP.put(TABLE.JOURNAL_DB, "JOURNAL_DB");
		TABLE_CLASS_MAP.put(TABLE.JOURNAL_DB, JournalTable.class);
		List<DatabaseColumn> journalColumns = new ArrayList<DatabaseColumn>();
        // The journal table repeats the DBKEY definition of MIRI_DB; PRIMARY_TABLE_KEY is stored
        // as int under the primaryKey property.
        journalColumns.add(new DatabaseColumn("DBKEY", "dbKey", true, false, "int"));
        journalColumns.add(new DatabaseColumn("PRIMARY_TABLE_KEY", "primaryKey", false, true, "int"));
        journalColumns.add(new DatabaseColumn("PAYMENT_TYPE", "paymentType", false, true, "text"));
        // Dates and times, like the amount below, are kept as text columns.
        journalColumns.add(new DatabaseColumn("DATEV", "datev", false, true, "text"));
        journalColumns.add(new DatabaseColumn("TIMEV", "timev", false, true, "text"));
        journalColumns.add(new DatabaseColumn("BIN_VALUE", "binValue", false, true, "text"));
        journalColumns.add(new DatabaseColumn("AMOUNT", "amount", false, true, "text"));
        journalColumns.add(new DatabaseColumn("MERCHANT", "merchant", false, true, "text"));
        journalColumns.add(new DatabaseColumn("JOURNAL_DESC", "desc", false, true, "text"));
        journalColumns.add(new DatabaseColumn("SELECTED_DATE", "selecteddate", false, true, "text"));
        journalColumns.add(new DatabaseColumn("RECEIPT", "receipt", false, true, "text"));
		TABLES_MAP.put(TABLE.JOURNAL_DB, journalColumns);
		// Called once, after both tables are fully described, so MiriDatabase never receives a
		// partial column list.
		MiriDatabase.setMaps(TABLES_MAP, TABLE_NAMES_MAP, TABLE_CLASS_MAP);
	}

	/**
	 * Invoking this static method makes the JVM initialize Tables, running the static block above
	 * if it has not run yet; the body itself only logs.
	 */
	public static void initialize() {
		Log.e("Tables", "Initialized");
	}

}
