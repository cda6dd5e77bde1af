/*
 * An Activity subclass with a log tag and three static accessors that return fixed identifier
 * strings, callable without an instance.
 */
package com.ixverix.dittobarcodes;

import android.app.Activity;

public final class BarcodeReader extends Activity {
    private static final String TAG = "DT-BarcodeReader";

    public static String getBarcodeObjectIdentifier() {
        return "";
    }

    public static String getUseFlashIdentifier() {
        return "";
    }

    public static String getAutoFocusIdentifier() {
        return "";
    }

}
