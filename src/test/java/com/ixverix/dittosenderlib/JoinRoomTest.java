/*
 * Drives the room connection screen on a stub device, as a user would. It covers typing codes,
 * connecting, password dialogs, the history list, back navigation, the discovery timeout and help.
 * The rooms file is written once for the class, and its path is set in the ditto.rooms system
 * property before any test. The property is cleared and the file deleted after all tests, so every
 * test sees the same rooms.
 */
package com.ixverix.dittosenderlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixverix.stubs.Device;
import com.ixverix.stubs.SspClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Joining a room from the room connection screen, as a new user does. */
@RunWith(RobolectricTestRunner.class)
public class JoinRoomTest {
	/** A 16x16 PNG, the logo of HUDDLE01. */
	private static final String LOGO = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAIklEQVR42mP4TyJgoKMGuY6neNDAakB28VDVMHiCddAkPgB8O4O32NSFZgAAAABJRU5ErkJggg==";
	/**
	 * Temporary JSON file shared by every test of the class; writeRooms creates it and dropRooms
	 * deletes it.
	 */
	private static File rooms;

	@BeforeClass
	public static void writeRooms() throws Exception {
		// Written with single quotes and turned into double quotes before saving. HUDDLE01 has a
		// logo and two receivers, BOARDROOM has a receiver with a PIN, LEGACY77 lists an
		// unsupported receiver, and STOREROOM has a receiver marked as not answering.
		StringBuilder json = new StringBuilder("{"
				+ "'HUDDLE01': {'organization': 'Test Office', 'label': 'Huddle Room', 'logo': '" + LOGO + "', 'receivers': ["
				+ "  {'name': 'Left TV', 'address': 'uuid-h1'}, {'name': 'Right TV', 'address': 'uuid-h2'}]},"
				+ "'BOARDROOM': {'organization': 'Test Office', 'label': 'Boardroom', 'receivers': ["
				+ "  {'name': 'Board Display', 'address': 'uuid-b1', 'pin': '4321'}]},"
				+ "'LEGACY77': {'organization': 'Test School', 'label': 'Old Lab', 'receivers': ["
				+ "  {'name': 'Projector', 'address': 'uuid-l1'}, {'name': 'Old Box', 'address': 'uuid-l2', 'unsupported': true}]},"
				+ "'STOREROOM': {'organization': 'Test Office', 'label': 'Storeroom', 'receivers': ["
				+ "  {'name': 'Silent TV', 'address': 'uuid-s1', 'answers': false}]}");
		// Adds ROOM01 to ROOM05, plain one-receiver rooms that let the history tests join more
		// than five rooms.
		for (int i = 1; i <= 5; i++) {
			json.append(",'ROOM0" + i + "': {'organization': 'Test Office', 'label': 'Room " + i + "', 'receivers': [{'name': 'TV', 'address': 'uuid-r" + i + "'}]}");
		}
		json.append('}');
		rooms = File.createTempFile("rooms", ".json");
		// The quote swap would also change any single quote inside a value, so no value here
		// contains one.
		Files.write(rooms.toPath(), json.toString().replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		System.setProperty("ditto.rooms", rooms.getPath());
	}

	@AfterClass
	public static void dropRooms() {
		System.clearProperty("ditto.rooms");
		rooms.delete();
	}

	@Test
	public void aRoomCodeFetchesItsConfigFromSixCharacters() {
		Device device = Device.start();

		// Five characters trigger no lookup: no check, no connect button and no error toast.
		device.type("roomCode", "huddl");
		assertFalse(shown(device, R.id.greenCheck));
		assertFalse(shown(device, R.id.connectButton));
		assertFalse(device.screenText().contains("[toast]"));

		// Once completed, the field shows the code upper-cased as HUDDLE01. The room's logo is
		// decoded and checked by its 16-pixel width.
		device.type("roomCode", "e01");
		assertEquals("HUDDLE01", entry(device).getText().toString());
		assertTrue(shown(device, R.id.greenCheck));
		assertTrue(shown(device, R.id.connectButton));
		ImageView logo = (ImageView) device.find("dittoLogoRoomConnection");
		assertEquals(16, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void unknownCodesAndUnsupportedReceiversAreRefused() {
		Device device = Device.start();

		// An unknown code gives an error toast. LEGACY77 is known but lists an unsupported
		// receiver, which gives a dialog instead. Neither code unlocks connecting.
		device.type("roomCode", "NOPE99");
		assertTrue(device.screenText().contains("[toast]\n  Room Code Error!"));
		assertFalse(shown(device, R.id.greenCheck));
		assertFalse(shown(device, R.id.connectButton));

		// Clearing first keeps the second code from being appended to the first.
		device.clear("roomCode");
		device.type("roomCode", "LEGACY77");
		String screen = device.screenText();
		assertTrue(screen, screen.contains("[dialog]\n   Invalid receiver\n  This receiver does not accept connections from Ditto Connect."));
		assertFalse(shown(device, R.id.greenCheck));
		assertFalse(shown(device, R.id.connectButton));
	}

	@Test
	public void connectOpensTheShareScreenOfTheRoom() {
		Device device = Device.start();

		// The share screen shows the room's organization and its label.
		join(device, "HUDDLE01");

		String screen = device.screenText();
		assertTrue(screen, screen.contains("  Test Office\n  Sharing to Huddle Room\n"));
		assertTrue(device.find("Select screens").isShown());
	}

	@Test
	public void aReceiverWithAPinAsksForIt() {
		Device device = Device.start();
		join(device, "BOARDROOM");
		assertTrue(device.screenText().contains("[dialog]\n  Password\n"));

		// Too short: the length message, and the room screen is ready to connect again
		device.type("dialog", "12");
		device.tap("Enter");
		String screen = device.screenText();
		assertTrue(screen, screen.contains("[toast]\n  The password is the 4-digit code shown on the Ditto Receiver."));
		assertFalse(screen.contains("[dialog]"));
		assertTrue(entry(device).isEnabled());
		assertTrue(shown(device, R.id.connectButton));

		// Cancelled: the same reset, without a message
		device.tap("Connect");
		device.back();
		screen = device.screenText();
		assertFalse(screen, screen.contains("[dialog]") || screen.contains("[toast]"));
		assertTrue(entry(device).isEnabled());
		assertTrue(shown(device, R.id.connectButton));

		// The wrong four digits are asked for again; the right ones connect
		device.tap("Connect");
		device.type("dialog", "1111");
		device.tap("Enter");
		// After a wrong PIN, the dialog comes back with an empty entry.
		assertTrue(device.screenText().contains("[dialog]\n  Password\n  [entry] \n"));
		device.type("dialog", "4321");
		device.tap("Enter");
		assertTrue(device.screenText().contains("Sharing to Boardroom"));
	}

	@Test
	public void historyListsJoinedRoomsAndFetchesThePickedOne() {
		Device device = Device.start();
		// Before any join, the history button is hidden.
		assertFalse(shown(device, R.id.history_button));
		join(device, "HUDDLE01");
		device.back();
		join(device, "ROOM01");
		device.back();

		device.tap("history_button");
		// Newest first: ROOM01 was joined last.
		assertEquals(Arrays.asList("ROOM01", "HUDDLE01"), history(device));
		device.tap("HUDDLE01");

		// Picking a row hides the list and fills in the code, which is fetched again, so the check
		// and the connect button show.
		assertFalse(shown(device, android.R.id.list));
		assertEquals("HUDDLE01", entry(device).getText().toString());
		assertTrue(shown(device, R.id.greenCheck));
		assertTrue(shown(device, R.id.connectButton));
	}

	@Test
	@Config(qualifiers = "h640dp") // a phone tall enough to show five rows
	public void historyKeepsTheFiveLatestRoomsOnceEach() {
		Device device = Device.start();
		// Seven joins of six distinct rooms, with ROOM02 joined twice.
		for (String code : new String[] {"HUDDLE01", "ROOM01", "ROOM02", "ROOM03", "ROOM04", "ROOM05", "ROOM02"}) {
			join(device, code);
			device.back();
		}

		device.tap("history_button");
		// ROOM02 moves to the top instead of appearing twice, and HUDDLE01, the oldest, falls
		// outside the five rooms kept.
		assertEquals(Arrays.asList("ROOM02", "ROOM05", "ROOM04", "ROOM03", "ROOM01"), history(device));
	}

	@Test
	public void backHidesHistoryThenForgetsTheRoomThenCloses() {
		Device device = Device.start();
		join(device, "HUDDLE01");
		device.back();
		device.tap("history_button");
		device.tap("HUDDLE01");
		device.tap("history_button");

		// Back steps out one layer at a time. It first closes the open history list, then forgets
		// the chosen room, clearing the entry and the share targets, and finally closes the
		// activity, leaving nothing on top.
		device.back();
		assertFalse(shown(device, android.R.id.list));
		assertEquals("HUDDLE01", entry(device).getText().toString());

		device.back();
		assertEquals("", entry(device).getText().toString());
		assertFalse(shown(device, R.id.connectButton));
		assertTrue(SspClient.shareTargets().isEmpty());

		device.back();
		assertNull(device.top());
	}

	@Test
	public void aConnectNoReceiverAnswersEndsAfterTheDiscoveryTime() {
		Device device = Device.start();
		// STOREROOM's receiver never answers, so the connect can only end when the discovery time
		// runs out.
		join(device, "STOREROOM");

		// Nothing shows at 29 seconds, but the dialog is there 1.5 seconds later, so the limit
		// lies after 29 seconds and by 30.5.
		device.waitSeconds(29);
		assertFalse(device.screenText().contains("[dialog]"));
		device.waitSeconds(1.5);

		String screen = device.screenText();
		assertTrue(screen, screen.contains("[dialog]\n   Receiver disconnected\n  The receiver ended the connection."));
		// The failed connect leaves an empty, enabled room code entry.
		assertEquals("", entry(device).getText().toString());
		assertTrue(entry(device).isEnabled());
	}

	@Test
	public void needHelpShowsTheDefaultHelp() {
		Device device = Device.start();
		join(device, "HUDDLE01");

		// HUDDLE01 sets no help of its own, so the default help text is expected.
		device.tap("Need help?");

		assertTrue(device.screenText().contains("[toast]\n  For help with Ditto Connect, contact https://example.com/support"));
	}

	/**
	 * Types a full code, which fetches its config, then taps Connect.
	 */
	private static void join(Device device, String code) {
		device.type("roomCode", code);
		device.tap("Connect");
	}

	private static TextView entry(Device device) {
		return device.top().findViewById(R.id.roomCode);
	}

	private static boolean shown(Device device, int id) {
		return device.top().findViewById(id).isShown();
	}

	/** The codes on the rows of the history list, top to bottom. */
	private static List<String> history(Device device) {
		// Reads only the child views, so rows scrolled off screen are missed; this is why the
		// five-room test asks for a tall screen.
		ListView list = (ListView) device.find("list");
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			codes.add(((TextView) list.getChildAt(i).findViewById(R.id.fragment_room_connection_item_label)).getText().toString());
		}
		return codes;
	}
}
