/*
 * Requests to switch screens; implementers here return false on failure.
 */
package com.ixverix.dittosenderlib;

public interface DittoFragmentShower {
    boolean showReceiverSelectionFragment();
    boolean showRoomConnectionFragment();
    boolean showShareScreenFragment();
}
