/*
 * Positive-button handler for the touchback prompt: if the wrapper still has an activity, it calls
 * native touchbackConfirm through wrapper.that; with no activity, the click does nothing.
 */
package com.ixverix.dittosenderlib;

import android.content.DialogInterface;

class TouchbackConfirmListener implements DialogInterface.OnClickListener {
    final TouchbackDialogRunnable parent;

    TouchbackConfirmListener(TouchbackDialogRunnable parent) {
        this.parent = parent;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (parent.wrapper.getDittoActivity() == null) return;
        parent.wrapper.that.touchbackConfirm();
    }
}
