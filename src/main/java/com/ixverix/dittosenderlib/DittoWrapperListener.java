package com.ixverix.dittosenderlib;

/**
 * Listen for commands on a DittoWrapper.
 */
public interface DittoWrapperListener extends DittoHandler {
    /**
     * Notifies the caller that the roomcode is being accessed.
     */
    void gettingConfigForRoomCode(String roomCode);

    /**
     * Notifies the caller that the offer for the roomcode has been retrieved.
     */
    void gotConfigForRoomCode(String roomCode);

    /**
     * Notifies the caller that a connection has been established.
     */
    void didConnect();

    /**
     * Notifies the caller that a connection failed or was broken.
     */
    void didNotConnect();

    /**
     * Notifies the caller that a wrapper has changed state.
     */
    void wrapperChangedState(DittoWrapper wrapper, ConnectionState previous, ConnectionState current);

    /**
     * Notifies the caller that a bad IP address is being used.
     */
    void badIPAddress(DirectConnectError error);

    /**
     * Notifies the caller that a bad QR code was encountered.
     */
    void badQRCode(DirectConnectError error);

    /**
     * Notifies the caller that a bad QuickConnect code was encountered.
     */
    void badQuickConnectCode(DirectConnectError error);

    /**
     * Notifies the caller that an error occurred when getting room code configuration.
     */
    void roomCodeConfigError(RoomError error);

    /**
     * Notifies the caller that a roomcode failed SSP negotiation.
     */
    void failsSSPNegotiation(DirectConnectError error);

    /**
     * Requests notice of the last activity on the connection.
     */
    void onLastActivity(long lastActivityTime);

    /**
     * Notifies the caller that a cache limit error occurred.
     */
    void cacheLimitError(DirectConnectError error);

    /**
     * Notifies the caller that they should stop.
     */
    void didStop();

    /**
     * Notifies the caller that the required update is at least this version.
     */
    void onUpdateRequirement(String version);

    /**
     * Request to see if we should show a notification.  If so, please do.
     */
    void onShowNotification(DittoNotification notification);

    /**
     * Notifies the caller that the network has changed.
     */
    void didNetworkChange();

    /**
     * Request that the caller alert the user and request the password.
     */
    void onWantPassword();

    /**
     * Notifies the caller that the password has been entered as expected.
     */
    void onEnterPassword();
}
