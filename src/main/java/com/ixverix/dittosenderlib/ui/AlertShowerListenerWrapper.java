/*
 * Adapts a plain AlertListener for places that expect an AlertShowerListener. It forwards every
 * callback and supplies no button drawable, so AlertShower uses its default.
 */
package com.ixverix.dittosenderlib.ui;

import android.graphics.drawable.Drawable;

public class AlertShowerListenerWrapper implements AlertShowerListener{

    private AlertListener listener;

    public AlertShowerListenerWrapper(AlertListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onBack(Alert alert) {
        if (listener != null) {
            return listener.onBack(alert);
        } else {
            return false;
        }
    }

    /**
     * With no wrapped listener, confirm and deny answer false, so the Alert stays open and clears
     * its recorded button; back also answers false and falls through to that deny.
     */
    @Override
    public boolean onConfirm(Alert alert) {
        if (listener != null) {
            return listener.onConfirm(alert);
        } else {
            return false;
        }
    }

    @Override
    public boolean onDeny(Alert alert) {
        if (listener != null) {
            return listener.onDeny(alert);
        } else {
            return false;
        }
    }

    @Override
    public void onShow(Alert alert) {
        if (listener != null) {
            listener.onShow(alert);
        }
    }

    @Override
    public void onDismiss(Alert alert) {
        if (listener != null) {
            listener.onDismiss(alert);
        }
    }

    @Override
    public Drawable getButton() {
        return null;
    }

    public AlertListener getListener() {
        return listener;
    }

    /**
     * Package-private, so only code in this package can swap the wrapped listener.
     */
    void setListener(AlertListener listener) {
        this.listener = listener;
    }
}
