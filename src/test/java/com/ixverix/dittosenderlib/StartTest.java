/*
 * Opens the app as the launcher does and checks that MainActivity shows the room connection
 * prompt, once normally and once with the ditto.gpu.fails property set so that the GPU probe
 * fails.
 */
package com.ixverix.dittosenderlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixverix.dittosenderapp.MainActivity;
import com.ixverix.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensTheRoomConnectionScreen() {
		Device device = Device.start();

		assertEquals(MainActivity.class, device.top().getClass());
		assertTrue(device.screenText().contains("Enter the room code shown on the Ditto Receiver."));
	}

	@Test
	public void aFailingGpuProbeStillOpensTheRoomConnectionScreen() {
		System.setProperty("ditto.gpu.fails", "true");
		try {
			Device device = Device.start();

			assertEquals(MainActivity.class, device.top().getClass());
			assertTrue(device.screenText().contains("Enter the room code shown on the Ditto Receiver."));
		} finally {
			// Cleared in finally so later tests in the same JVM start with a working probe.
			System.clearProperty("ditto.gpu.fails");
		}
	}
}
