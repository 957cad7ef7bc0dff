/*
 * Stand-in for the barcode scanner library's ZXingScannerView (not served by any reachable
 * registry). Only the ResultHandler type that MiriCardQRCodeActivity implements; the camera
 * scanner view itself is not rebuilt.
 */
package me.dm7.barcodescanner.zxing;

public class ZXingScannerView {

    /** Receives a decoded scan. */
    public interface ResultHandler {
        void handleResult(com.google.zxing.Result rawResult);
    }
}
