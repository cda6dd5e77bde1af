/*
 * An Activity subclass holding only a log tag constant and no behaviour.
 */
package com.ixverix.dittobarcodes;

import android.app.Activity;

public final class HuaweiBarcodeReader extends Activity {
    private static final String TAG = "DT-HuaweiScankit";
}
