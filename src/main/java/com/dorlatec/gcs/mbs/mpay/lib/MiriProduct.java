/*
 * Product kinds; MiriCard switches the QR text and icon defaults in MiriBasicActivity.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

public enum MiriProduct {
    MiriID,MiriCard,MiriToken,MiriTokenID
}
