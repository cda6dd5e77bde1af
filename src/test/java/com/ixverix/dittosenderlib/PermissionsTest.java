/*
 * Checks, using Robolectric's power manager shadow, that Permissions does not count acquisitions:
 * two acquire calls and one release leave no wake lock held.
 */
package com.ixverix.dittosenderlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The Wi-Fi and wake locks held while sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionsTest {
	@Test
	public void acquiringTwiceIsUndoneByOneRelease() {
		Permissions permissions = new Permissions(RuntimeEnvironment.getApplication());
		permissions.acquire();
		// The wake lock from the first acquire; the second acquire must leave it held.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		permissions.acquire();
		assertTrue(first.isHeld());

		permissions.release();
		assertFalse(first.isHeld());
		// The latest wake lock, which the second acquire may have made, must be released too.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
