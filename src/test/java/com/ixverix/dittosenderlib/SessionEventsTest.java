/*
 * Drives the app through the Device stub while the SspClient stub plays the receiver's side. Each
 * test has the session raise a question, a message, a version requirement or a negotiation
 * failure, lets the device settle, and then reads the screen text. For questions it also reads the
 * answers the stub recorded. The int that showNotification returns is the key under which
 * SspClient.answers() holds that question's response.
 */
package com.ixverix.dittosenderlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixverix.stubs.Device;
import com.ixverix.stubs.SspClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the session asks and tells the user of its own accord. */
@RunWith(RobolectricTestRunner.class)
public class SessionEventsTest {
	@Test
	public void aQuestionsAnswerGoesBackToTheSession() {
		Device device = Device.start();
		// The returned id keys this question's answer in SspClient.answers(), and tapping OK
		// should store Positive under it.
		int confirmed = SspClient.showNotification("Diagnostics", "Send a report to the room's admin?");
		device.settle();
		String dialog = device.screenText();
		assertTrue(dialog, dialog.contains("Diagnostics\n  Send a report to the room's admin? \n  [button] Dismiss\n  [button] OK\n"));
		device.tap("OK");
		assertFalse(device.screenText().contains("[dialog]"));

		// Dismiss should record Negative and leaving by back should record Uncertain, as the three
		// lookups at the end check.
		int denied = SspClient.showNotification("Diagnostics", "Send it again?");
		device.settle();
		device.tap("Dismiss");
		int unanswered = SspClient.showNotification("Diagnostics", "And once more?");
		device.settle();
		device.back();

		assertFalse(device.screenText().contains("[dialog]"));
		assertEquals(DittoNotificationResponse.Positive, SspClient.answers().get(confirmed));
		assertEquals(DittoNotificationResponse.Negative, SspClient.answers().get(denied));
		assertEquals(DittoNotificationResponse.Uncertain, SspClient.answers().get(unanswered));
	}

	@Test
	public void messagesVersionDisagreementAndFailedNegotiationReachTheUser() {
		Device device = Device.start();
		SspClient.showMessage("The room closes at 18:00.");
		device.settle();
		assertTrue(device.screenText().contains("[toast]\n  The room closes at 18:00.\n"));

		// A first value below the second, here 1.2.0 against 1.3.0, brings the alert saying this
		// app needs the update.
		SspClient.updateRequirement("1.2.0", "1.3.0", "2.0.0", "2.0.0");
		device.settle();
		String alert = device.screenText();
		assertTrue(alert, alert.contains("Error\n  This app needs an update before it can connect. \n  [button] OK\n"));
		device.tap("OK");

		// A failed negotiation appears only as a toast, with no dialog to tap away.
		SspClient.failsNegotiation();
		device.settle();
		assertTrue(device.screenText().contains("[toast]\n  Negotiation Failure\n"));
	}

	@Test
	public void theUpdateAlertNamesWhoMustUpdateAndOnlyOnTheRoomScreen() {
		Device device = Device.start();
		// With the first pair reversed, 1.3.0 over 1.2.0, the alert names the receiver instead.
		SspClient.updateRequirement("1.3.0", "1.2.0", "2.1.0", "2.0.0");
		device.settle();
		assertTrue(device.screenText().contains("The receiver needs an update before it can be used."));
		device.tap("OK");

		// Equal first values, 1.3.0 and 1.3.0, raise no alert at all.
		SspClient.updateRequirement("1.3.0", "1.3.0", "2.0.0", "2.0.0");
		device.settle();
		assertFalse(device.screenText().contains("[dialog]"));

		device.type("roomCode", "HUDDLE01");
		device.tap("Connect");
		// The same requirement that raised the app-update alert on the room screen must show
		// nothing once sharing to the room has begun.
		SspClient.updateRequirement("1.2.0", "1.3.0", "2.0.0", "2.0.0");
		device.settle();
		String screen = device.screenText();
		assertTrue(screen, screen.contains("Sharing to Huddle Room"));
		assertFalse(screen, screen.contains("[dialog]"));
	}

	@Test
	public void aRefusedDuplicateLeavesTheTagOfTheQuestionOnScreenTaken() {
		Device device = Device.start();
		SspClient.showNotification("Diagnostics", "Send a report?", 40, 101);
		device.settle();
		// Refused, as its tag is taken; nothing it leaves behind may free that tag.
		SspClient.showNotification("Diagnostics", "Send a report?", 40, 102);
		device.settle();
		// Five rounds of collection and finalization give any finalizer left by the refused
		// duplicate the chance to run before the check.
		for (int i = 0; i < 5; i++) {
			System.gc();
			System.runFinalization();
		}
		// A null here means the tag is still held by the question on screen, so a third question
		// with it is refused too.
		assertNull(DittoNotification.getNotification("Diagnostics", "Send a report?", 40, 103));
	}

	@Test
	public void versionsDifferingOnlyInTheLastPartDisagreeAndMixedTypesOrderBothWays() {
		Device device = Device.start();
		// Only the third part differs, 3 against 4, yet the versions still count as disagreeing.
		SspClient.updateRequirement("1.2.3", "1.2.4", "2.0.0", "2.0.0");
		device.settle();
		String alert = device.screenText();
		assertTrue(alert, alert.contains("This app needs an update before it can connect."));

		DittoVersion ssp = new DittoVersion("2.0.0", DittoVersionType.SSP);
		DittoVersion dtssp = new DittoVersion("1.2.3", DittoVersionType.DT_SSP);
		// Comparing an SSP version with a DT_SSP one must give opposite signs in the two
		// directions, whichever type ranks first.
		assertEquals(-Integer.signum(ssp.compareTo(dtssp)), Integer.signum(dtssp.compareTo(ssp)));
	}
}
