/*
 * Tests the receiver selection list of a three-receiver room on a stub device. Every receiver
 * starts selected, each row toggles one receiver, and the tail button selects all or none. Leaving
 * with nothing selected is refused with a dialog. The chosen receivers become the share targets
 * and are still chosen when the list opens again.
 */
package com.ixverix.dittosenderlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixverix.stubs.Device;
import com.ixverix.stubs.SspClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Choosing the receivers of a room from the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverSelectionTest {
	private static File rooms;

	@BeforeClass
	public static void writeRooms() throws Exception {
		// One room, TRIPLE01, whose three receivers are the rows the tests look up by name; the
		// single quotes become double quotes before writing.
		String json = "{'TRIPLE01': {'organization': 'Test Office', 'label': 'Big Room', 'receivers': ["
				+ "{'name': 'Left TV', 'address': 'uuid-1'}, {'name': 'Middle TV', 'address': 'uuid-2'}, {'name': 'Right TV', 'address': 'uuid-3'}]}}";
		rooms = File.createTempFile("rooms", ".json");
		Files.write(rooms.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		// Set once for the class, so every openSelection loads this file until dropRooms clears
		// it.
		System.setProperty("ditto.rooms", rooms.getPath());
	}

	@AfterClass
	public static void dropRooms() {
		System.clearProperty("ditto.rooms");
		rooms.delete();
	}

	@Test
	public void rowsAndTheAllNoneButtonToggleTheReceivers() {
		Device device = openSelection();
		String screen = device.screenText();
		assertTrue(screen, screen.contains("  Select receivers\n  Left TV\n  Middle TV\n  Right TV\n  [button] Select none\n"));
		assertSelected(device, true, true, true);

		device.tap("Middle TV");
		assertSelected(device, true, false, true);
		assertEquals("Select all", label(device));

		// Tapping the tail while it reads Select all selects every row; tapping it again, now
		// reading Select none, clears them all.
		device.tap("receiverSelectionTail");
		assertSelected(device, true, true, true);
		assertEquals("Select none", label(device));

		device.tap("receiverSelectionTail");
		assertSelected(device, false, false, false);
		assertEquals("Select all", label(device));
	}

	@Test
	public void leavingNeedsOneReceiverAndTheShareGoesToTheChosenOnes() {
		Device device = openSelection();
		device.tap("receiverSelectionTail");

		// Back with nothing selected is refused: a dialog appears, and the list is still there
		// after OK.
		device.back();
		String screen = device.screenText();
		assertTrue(screen, screen.contains("[dialog]\n   Select receivers\n  Select at least one receiver."));
		device.tap("OK");
		assertFalse(device.screenText().contains("[dialog]"));
		assertTrue(device.find("Middle TV").isShown());

		device.tap("Middle TV");
		device.tap("Right TV");
		device.back();
		assertTrue(device.screenText().contains("Sharing to Big Room"));
		// Only the two tapped receivers become share targets.
		assertEquals(Arrays.asList("Middle TV", "Right TV"), SspClient.shareTargets());

		// Back on the list, the choice is kept
		device.tap("Select screens");
		assertSelected(device, false, true, true);
		device.back();
		// Leaving again without changes keeps the same two targets.
		assertEquals(Arrays.asList("Middle TV", "Right TV"), SspClient.shareTargets());
	}

	private static Device openSelection() {
		Device device = Device.start();
		device.type("roomCode", "TRIPLE01");
		device.tap("Connect");
		device.tap("Select screens");
		return device;
	}

	private static String label(Device device) {
		return ((android.widget.TextView) device.find("receiverSelectionTail")).getText().toString();
	}

	/**
	 * A receiver counts as selected when the check view in its row is shown; the row is the parent
	 * of the view found by the receiver's name.
	 */
	private static void assertSelected(Device device, boolean... selected) {
		String[] names = {"Left TV", "Middle TV", "Right TV"};
		for (int i = 0; i < names.length; i++) {
			View row = (View) device.find(names[i]).getParent();
			assertEquals(names[i], selected[i], row.findViewById(R.id.fragment_receiver_selection_item_check).isShown());
		}
	}
}
