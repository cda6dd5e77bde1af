/*
 * Robolectric tests on a stub device. One checks that terminating the application empties Ditto's
 * handler registry. The other checks that a notification channel request with a null context does
 * not keep the next request from creating the channel.
 */
package com.ixverix.dittosenderlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.ixverix.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The registry of the app's handlers and its notification channel. */
@RunWith(RobolectricTestRunner.class)
public class DittoTest {
	@Test
	public void endingTheAppRemovesEveryHandler() {
		Device device = Device.start();
		Application app = device.getApplication();
		Ditto ditto = Ditto.getInstance();

		// onTerminate is called directly, and onCreate afterwards puts the app back before the
		// test ends.
		app.onTerminate();
		assertEquals(0, ditto.getHandlerPopulation());
		// The test's own end terminates the app once more.
		app.onCreate();
	}

	@Test
	public void aChannelThatFailedIsCreatedOnTheNextCall() {
		Device device = Device.start();
		// Resets the static notifications field, so the first call below starts from null.
		ReflectionHelpers.setStaticField(Ditto.class, "notifications", null);

		// The null-context call comes first, and the channel must still exist after the second
		// call with the real application.
		Ditto.getNotifications(null, 1);
		String name = Ditto.getNotifications(device.getApplication(), 1);
		NotificationManager manager = (NotificationManager) device.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel(name));
	}
}
