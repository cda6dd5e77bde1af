package com.ixverix.dittosenderlib;

/**
 * Events that DittoActivity passes on to its active fragment.
 */
public interface DittoActivityListener {
	void gotConfigForRoomCode();
	void gettingConfigForRoomCode();
	void roomCodeConfigError(RoomError error);
	void badIPAddress(DirectConnectError error);
	void badQuickConnectCode(DirectConnectError error);
	void badQRCode(DirectConnectError error);
	void failsSSPNegotiation(DirectConnectError error);
	void cacheLimitError(DirectConnectError error);
	void didStop();
	void didConnect();
	void didNotConnect();
	void lastActivity(long timeSince);
	void updateRequirement(String requirement);
	void turnOffScreen();
	void turnOnScreen();
	void needHelp();
	/**
	 * Returns true when the press was consumed.
	 */
	boolean onBackPressed();
}
