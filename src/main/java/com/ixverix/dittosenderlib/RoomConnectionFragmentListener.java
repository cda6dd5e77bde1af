/*
 * Callbacks a host receives when a room connection fragment starts and ends.
 */
package com.ixverix.dittosenderlib;

public interface RoomConnectionFragmentListener {
    void onRoomConnectionBegin(RoomConnectionFragment roomConnectionFragment);
    void onRoomConnectionEnd(RoomConnectionFragment roomConnectionFragment);
}
