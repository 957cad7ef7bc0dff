/*
 * Marker type whose instances are the keys into MiriDatabase's static table maps.
 */
package com.dorlatec.gcs.mbs.mpay.lib.db;

public interface MIRI_TABLE {
}
