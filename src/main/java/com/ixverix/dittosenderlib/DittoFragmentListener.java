/*
 * Bundles the handler role with the three per-screen fragment listener callback sets.
 */
package com.ixverix.dittosenderlib;

public interface DittoFragmentListener extends
        DittoHandler,
        RoomConnectionFragmentListener,
        ShareScreenFragmentListener,
        ReceiverSelectionFragmentListener {
}
