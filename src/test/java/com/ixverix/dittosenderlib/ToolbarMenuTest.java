/*
 * Checks the toolbar that a long press shows and the items of its menu. The tests cover hiding on
 * the timer, the usage-data item whose title follows the recorded answer, the session ID history
 * with its copy button, the about dialog, and a report timer running out after the task is gone.
 * Each test names a menu item by its title or its id.
 */
package com.ixverix.dittosenderlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixverix.stubs.Device;
import com.ixverix.stubs.SspClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The toolbar a long press shows, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarMenuTest {
	/**
	 * The app's title on a line of its own in the screen text, present only while the toolbar
	 * shows.
	 */
	private static final String TOOLBAR = "\n  Ditto Connect\n";

	@Test
	public void toolbarHidesOnTheTimerAfterTheMenuClosesAndAtOnceOnClose() {
		Device device = Device.start();
		assertFalse(device.screenText().contains(TOOLBAR));

		device.longPress();
		assertTrue(device.screenText().contains(TOOLBAR));
		device.menu("");
		assertTrue(device.screenText().contains("About Ditto Connect"));
		device.back();
		// Still shown 4 seconds after the menu closes and gone by 6, so the hide timer runs out
		// between the two.
		device.waitSeconds(4);
		assertTrue(device.screenText().contains(TOOLBAR));
		device.waitSeconds(2);
		assertFalse(device.screenText().contains(TOOLBAR));

		device.longPress();
		device.menu("close_toolbar");
		// Closing hides the toolbar within 0.6 seconds, without waiting for the timer.
		device.waitSeconds(0.6);
		assertFalse(device.screenText().contains(TOOLBAR));
	}

	@Test
	public void usageDataItemAsksAgainAndItsTitleFollowsTheAnswer() {
		Device device = Device.start();
		device.longPress();
		device.menu("Share usage data");
		String question = device.screenText();
		assertTrue(question, question.contains("Share anonymous usage data to help improve the app?"));

		device.tap("OK");
		Map<Integer, DittoNotificationResponse> answers = SspClient.answers();
		// Only one question has been asked in this test, so the first value of answers() is its
		// response.
		assertEquals(answers.toString(), DittoNotificationResponse.Positive, answers.values().iterator().next());
		device.longPress();
		device.menu("");
		assertTrue(device.screenText().contains("Stop sharing usage data"));
		device.back();

		device.longPress();
		// Choosing the flipped item stops sharing usage data, and the title goes back.
		device.menu("Stop sharing usage data");
		device.back();
		device.longPress();
		device.menu("");
		assertTrue(device.screenText().contains("Share usage data"));
	}

	@Test
	public void uuidHistoryShowsTheReceiversJoinedAndCopiesThem() {
		Device device = Device.start();
		device.longPress();
		device.menu("uuid_history");
		// Before any connection the history is empty, and only a toast says so.
		assertTrue(device.screenText().contains("[toast]\n  There are no sessions yet."));

		device.type("roomCode", "HUDDLE01");
		device.tap("Connect");
		device.longPress();
		device.menu("uuid_history");
		String alert = device.screenText();
		// After joining HUDDLE01 the alert lists one ID for each receiver, separated by spaces.
		assertTrue(alert, alert.contains("send their IDs to support@example.com: 5f0c2d7e-8a41-4c3b-9b1e-2a6f4d1c7e01 5f0c2d7e-8a41-4c3b-9b1e-2a6f4d1c7e02"));

		device.tap("Copy");
		assertTrue(device.screenText().contains("[toast]\n  Copied to the clipboard."));
		// The clipboard gets a heading line and then each ID on its own line.
		assertEquals("Session IDs:\n5f0c2d7e-8a41-4c3b-9b1e-2a6f4d1c7e01\n5f0c2d7e-8a41-4c3b-9b1e-2a6f4d1c7e02", device.clipboard());
		device.tap("Close");
		assertFalse(device.screenText().contains("[dialog]"));
	}

	@Test
	public void aboutShowsTheAcknowledgmentsWithTheVersion() {
		Device device = Device.start();
		device.longPress();
		device.menu("about");
		String about = device.screenText();
		assertTrue(about, about.contains("About Ditto Connect  Ditto Connect version 1.1.8 (build 271)"));
		assertTrue(about, about.contains("Acknowledgments"));

		device.tap("Close");
		assertFalse(device.screenText().contains("[dialog]"));
		device.longPress();
		device.menu("about");
		// Opened a second time after closing, the dialog must still show the version line.
		assertTrue(device.screenText().contains("Ditto Connect version 1.1.8 (build 271)"));
	}

	@Test
	public void reportGatheringRunningOutWithTheAppClosedIsHarmless() {
		Device device = Device.start();
		device.removeTask();
		DittoWrapper wrapper = Ditto.getInstance().getDittoWrapper();

		// The native library's report-gathering timer running out.
		ReflectionHelpers.callInstanceMethod(wrapper, "reportGatheringTimer");
		device.settle();
		assertEquals(null, device.top());
	}
}
