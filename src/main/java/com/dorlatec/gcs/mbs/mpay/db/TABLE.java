/*
 * Keys that name the two tables in Tables' maps and MiriDatabase calls.
 */
package com.dorlatec.gcs.mbs.mpay.db;

import com.dorlatec.gcs.mbs.mpay.lib.db.MIRI_TABLE;

public enum TABLE implements MIRI_TABLE {
    MIRI_DB,
    JOURNAL_DB
}
