/*
 * Cancel handler for the touchback prompt: if an activity is still attached, cancelling the dialog
 * calls native touchbackDeny through wrapper.that, so a cancel counts as a denial.
 */
package com.ixverix.dittosenderlib;

import android.content.DialogInterface;

class TouchbackCancelListener implements DialogInterface.OnCancelListener {
    final TouchbackDialogRunnable parent;

    TouchbackCancelListener(TouchbackDialogRunnable parent) {
        this.parent = parent;
    }

    public void onCancel(DialogInterface dialog) {
        if (parent.wrapper.getDittoActivity() == null) return;
        parent.wrapper.that.touchbackDeny();
    }
}
