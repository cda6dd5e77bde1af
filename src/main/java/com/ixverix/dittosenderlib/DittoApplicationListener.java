/*
 * Callbacks that DittoApplication forwards to its attached activity: room-code configuration
 * progress and errors, direct-connect errors, connection results, stop, and screen on or off from
 * turnScreen().
 */
package com.ixverix.dittosenderlib;

public interface DittoApplicationListener {
    void onGotConfigForRoomCode();
    void onGettingConfigForRoomCode();
    void onRoomCodeConfigError(RoomError error);
    void onBadIPAddress(DirectConnectError error);
    void onBadQuickConnectCode(DirectConnectError error);
    void onBadQRCode(DirectConnectError error);
    void onFailsSSPNegotiation(DirectConnectError error);
    void onCacheLimitError(DirectConnectError error);
    void onDidStop();
    void onDidConnect();
    void onDidNotConnect();
    /**
     * The application calls this and the next two methods on the tracked activity directly.
     */
    void onLastActivity(long lastActivity);
    void onUpdateRequirement(String specifics);
    void onShowNotification(DittoNotification notification);
    void onTurnOnScreen();
    void onTurnOffScreen();
}
