/*
 * Passes every broadcast it receives on to the application's turnScreen, whatever its action; the
 * action is only logged.
 */
package com.ixverix.dittosenderlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives screen on and off broadcasts while DittoService runs.
 */
public class ScreenCallback extends BroadcastReceiver {
	private static final String TAG = "DT-ScreenCallback";

	/**
	 * The cast throws unless the application context is a DittoApplication.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.i(TAG, "Screen changed: " + intent.getAction());

		((DittoApplication)context.getApplicationContext()).turnScreen();
	}
}
