package com.ixverix.dittosenderlib.ui;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.ixverix.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SimpleAlert: plain dialogs and the registry that clears them. */
@RunWith(RobolectricTestRunner.class)
public class SimpleAlertTest {

	@Test
	public void clearDismissesTheAlertsPastOneWhoseWindowIsGone() {
		Device device = Device.start();
		Activity activity = device.top();
		SimpleAlert gone = new SimpleAlert(activity);
		gone.setMessage("First");
		gone.show();
		SimpleAlert shown = new SimpleAlert(activity);
		shown.setMessage("Second");
		shown.show();
		device.settle();
		// Android removes the windows of a destroyed activity, its dialogs' included.
		activity.getWindowManager().removeViewImmediate(gone.getWindow().getDecorView());

		SimpleAlert.clear();
		device.settle();
		assertFalse(shown.isShowing());
	}
}
