/*
 * Passes every broadcast it receives on to the application's stopFromNotification; the intent
 * itself is not inspected.
 */
package com.ixverix.dittosenderlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the stop action of the service notification.
 */
public class Stopper extends BroadcastReceiver {
	private static final String TAG = "DT-Stopper";

	/**
	 * Needs a DittoApplication as application context, or the cast throws.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.i(TAG, "Stop from notification");

		((DittoApplication)context.getApplicationContext()).stopFromNotification();
	}
}
