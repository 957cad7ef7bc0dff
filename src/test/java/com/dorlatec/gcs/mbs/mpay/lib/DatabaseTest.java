/*
 * Writes rows through MiriDatabase.updateData and reads them back with getDataRows or getTableData
 * on a single SqlHandler built in setUp. The tests check round trips of text and keys,
 * update-in-place by key, SQL null for null text, filters skipping null columns, and delete by
 * position. Tables.initialize has to run before the handler is made.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dorlatec.gcs.mbs.mpay.db.SqlDbHelper;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.db.Tables;
import com.dorlatec.gcs.mbs.mpay.lib.db.JournalTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.SqlHandler;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rows through MiriDatabase and one SqlHandler, which MiriDatabase closes after every read and
 * goes on using.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * One handler per test, shared by every write and read in it.
     */
    private SqlHandler handler;

    @Before
    public void setUp() {
        // Prepares the table definitions that the handler and MiriDatabase work from.
        Tables.initialize();
        handler = new SqlHandler(RuntimeEnvironment.getApplication(), SqlDbHelper.class);
    }

    /**
     * A primary MiriCard row at the given position; calls with the same position give rows that
     * deleteAllRecords removes together.
     */
    private static MiriTable product(int position, String code) {
        MiriTable table = new MiriTable();
        table.setActivationCode(code);
        table.setProduct("MiriCard");
        table.setPosition(position);
        table.setPrimaryProduct(1);
        return table;
    }

    private List rows(TABLE table) {
        // A null filter returns every row of the table.
        return MiriDatabase.getDataRows(table, null, handler);
    }

    @Test
    public void rowsRoundTripAndUpdateByKey() {
        JournalTable journal = new JournalTable();
        journal.setPaymentType("Q");
        journal.setReceipt("Joe's Diner 12.50");
        // The journal's primary key is set by hand and reads back as 3.
        journal.setPrimaryKey(3);
        MiriDatabase.updateData(TABLE.JOURNAL_DB, journal, handler);
        MiriTable card = product(0, "CQ4IY101W40TWO3U");
        card.setIssuerName("Northwind Credit Union");
        MiriDatabase.updateData(TABLE.MIRI_DB, card, handler);

        List journals = rows(TABLE.JOURNAL_DB);
        assertEquals(1, journals.size());
        JournalTable readJournal = (JournalTable) journals.get(0);
        assertEquals("Q", readJournal.getPaymentType());
        assertEquals("Joe's Diner 12.50", readJournal.getReceipt());
        assertEquals(Integer.valueOf(3), readJournal.getPrimaryKey());

        MiriTable read = (MiriTable) rows(TABLE.MIRI_DB).get(0);
        assertEquals("CQ4IY101W40TWO3U", read.getActivationCode());
        assertEquals("MiriCard", read.getProduct());
        // The MIRI row gets a positive database key when it is stored.
        assertTrue(read.getDbKey() > 0);

        read.setIssuerName("Southwind Bank");
        // Writing back a row that carries its key updates it in place: one row remains, with the
        // same key and the new issuer.
        MiriDatabase.updateData(TABLE.MIRI_DB, read, handler);
        List updated = rows(TABLE.MIRI_DB);
        assertEquals(1, updated.size());
        assertEquals("Southwind Bank", ((MiriTable) updated.get(0)).getIssuerName());
        assertEquals(read.getDbKey(), ((MiriTable) updated.get(0)).getDbKey());
    }

    @Test
    public void nullTextReadsBackAsNull() {
        MiriDatabase.updateData(TABLE.MIRI_DB, product(0, "CQ4IY101W40TWO3U"), handler);

        // An issuer never set reads back as null.
        assertNull(((MiriTable) rows(TABLE.MIRI_DB).get(0)).getIssuerName());
    }

    @Test
    public void nullTextIsStoredAsSqlNullAndFiltersPassOverIt() {
        // A blank journal row next to one typed Q.
        MiriDatabase.updateData(TABLE.JOURNAL_DB, new JournalTable(), handler);
        JournalTable receipt = new JournalTable();
        receipt.setPaymentType("Q");
        MiriDatabase.updateData(TABLE.JOURNAL_DB, receipt, handler);

        // Exactly one row has a SQL null payment type, showing that null text is stored as a real
        // null.
        Cursor untyped = handler.selectQuery("select * from JOURNAL_DB where PAYMENT_TYPE is null");
        assertEquals(1, untyped.getCount());
        // The raw cursor is closed by hand once it has been counted.
        untyped.close();
        // Filtering paymentType on Q returns only the typed row and skips the null one.
        assertEquals(1, MiriDatabase.getTableData(TABLE.JOURNAL_DB, RuntimeEnvironment.getApplication(),
                SqlDbHelper.class, Collections.singletonList("paymentType"), Collections.singletonList("Q")).size());
    }

    @Test
    public void deleteByPositionKeepsOtherPositions() {
        MiriDatabase.updateData(TABLE.MIRI_DB, product(0, "KEEP"), handler);
        MiriDatabase.updateData(TABLE.MIRI_DB, product(1, "GONE1"), handler);
        MiriDatabase.updateData(TABLE.MIRI_DB, product(1, "GONE2"), handler);

        // Deletes both position 1 rows and leaves the position 0 row.
        MiriDatabase.deleteAllRecords(handler, TABLE.MIRI_DB, 1);

        List left = rows(TABLE.MIRI_DB);
        assertEquals(1, left.size());
        assertEquals("KEEP", ((MiriTable) left.get(0)).getActivationCode());
    }
}
