package com.ixverix.dittosenderlib;

/**
 * Receives the network state that NetworkStatus tracks.
 */
public interface NetworkStatusListener {
	void updateNetworkStatus(boolean hasEthernet);
	void updateNetworkStatusChange(boolean hasWifi, boolean hasEthernet);
}
