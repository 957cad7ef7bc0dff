/*
 * Serializable marker type that table row classes can implement.
 */
package com.dorlatec.gcs.mbs.mpay.lib.db;

import java.io.Serializable;

public interface ITable extends Serializable {
}
