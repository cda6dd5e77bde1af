/*
 * Alert callbacks plus an optional drawable for the dialog buttons.
 */
package com.ixverix.dittosenderlib.ui;

import android.graphics.drawable.Drawable;

public interface AlertShowerListener extends AlertListener {
    Drawable getButton();
}
