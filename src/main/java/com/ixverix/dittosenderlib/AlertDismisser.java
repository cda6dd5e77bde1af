/*
 * A Runnable that dismisses the alert it holds each time it runs, so the dismissal can be handed
 * to whatever thread or handler executes it.
 */
package com.ixverix.dittosenderlib;

import com.ixverix.dittosenderlib.ui.Alert;

/**
 * Alert dismissal behavior handler
 */
/*package*/ class AlertDismisser implements Runnable {
    final DittoNotification notification;
    final Alert alert;

    /*package*/ AlertDismisser(DittoNotification notification, Alert alert)
    {
        this.notification = notification;
        this.alert = alert;
    }

    /**{@inheritDoc}*/
    @Override
    public void run() {
        this.alert.dismiss();
    }
}
