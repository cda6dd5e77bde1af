/*
 * Identifies which of the three screens a fragment is, through getDittoFragmentType.
 */
package com.ixverix.dittosenderlib;

public enum DittoFragmentType {
    ROOM_CONNECTION, SHARE_SCREEN, RECEIVER_SELECTION
}
