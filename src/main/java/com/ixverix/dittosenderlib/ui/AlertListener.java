/*
 * Callbacks an Alert sends; boolean answers decide closing or consuming back.
 */
package com.ixverix.dittosenderlib.ui;

public interface AlertListener {
    boolean onConfirm(Alert alert);
    boolean onDeny(Alert alert);
    boolean onBack(Alert alert);
    void onShow(Alert alert);
    void onDismiss(Alert alert);
}
