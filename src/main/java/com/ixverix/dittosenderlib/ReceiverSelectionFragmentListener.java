/*
 * Callbacks for the start and end of receiver selection; the end callback receives null.
 */
package com.ixverix.dittosenderlib;

public interface ReceiverSelectionFragmentListener {
    void onReceiverSelectionBegin(ReceiverSelectionFragment me);
    void onReceiverSelectionEnd(ReceiverSelectionFragment me);
}
