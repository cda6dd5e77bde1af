package com.ixverix.dittosenderlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives CONNECTIVITY_ACTION up to SDK 21, where NetworkStatus does not call its listener, and
 * hands the new state to the activity.
 */
public class NetworkStatusReceiver extends BroadcastReceiver {
	private static final String TAG = "DT-NetworkReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.i(TAG, "Connectivity changed");

		DittoActivity activity = Ditto.getInstance().getDittoActivity();
		if (activity == null || activity.getNetworkStatus() == null) return;

		NetworkStatus networkStatus = activity.getNetworkStatus();
		networkStatus.update();
		boolean ethernet = networkStatus.getEthernet(networkStatus.getActiveNetwork());
		activity.updateNetworkStatus(ethernet);
		activity.updateNetworkStatusChange(networkStatus.getStatus(), ethernet);
	}
}
