/*
 * Opens the about alert through the toolbar menu and checks that it closes after a rotation and
 * that Alert.clear dismisses it.
 */
package com.ixverix.dittosenderlib.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixverix.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alert: the app's dialogs and the registry that clears them. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	@Test
	public void anAlertRestoredAfterTheScreenTurnsClosesOnItsButton() {
		Device device = Device.start();
		device.longPress();
		device.menu("about");
		device.rotate();
		assertTrue(device.screenText().contains("[dialog]"));

		device.tap("negative");
		assertFalse(device.screenText().contains("[dialog]"));
	}

	@Test
	public void clearDismissesTheShownAlertPastOneNeverShown() {
		Device device = Device.start();
		// An Alert that is built but never shown sits beside the about dialog, and clear must
		// still dismiss the shown one.
		new Alert();
		device.longPress();
		device.menu("about");
		assertTrue(device.screenText().contains("Acknowledgments"));

		Alert.clear();
		device.settle();
		assertFalse(device.screenText().contains("[dialog]"));
	}
}
