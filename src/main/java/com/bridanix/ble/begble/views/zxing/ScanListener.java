package com.bridanix.ble.begble.views.zxing;

import android.os.Bundle;

import com.google.zxing.Result;

/**
 * Receives what ScanManager finds, always on the UI thread.
 */
public interface ScanListener {

    /**
     * A code was decoded. bundle holds "barcode_bitmap", a JPEG of the image the code was read
     * from.
     */
    void scanResult(Result rawResult, Bundle bundle);

    /** Scanning failed; camera problems have a message starting with "camera". */
    void scanError(Exception e);
}
