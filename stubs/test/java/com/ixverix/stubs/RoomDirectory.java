/*
 * Stand-in for the room server that the native library "ssp-client" asks for a room code's
 * config: a directory of rooms read from the JSON file named by -Dditto.rooms (default
 * stubs/rooms.json, relative to the working directory). Shape:
 * {"ROOMCODE": {"organization": "...", "label": "...", "logo": "<optional Base64 PNG>",
 *   "receivers": [{"name": "...", "address": "<uuid>", "pin": "<optional>", "unsupported": <optional bool>,
 *   "answers": <optional bool, default true; false: the receiver never answers a connect>}]}}
 * Entries whose value is not an object (such as a "//" comment) are skipped.
 */
package com.ixverix.stubs;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class RoomDirectory {
	private static final String TAG = "DT-RoomDirectory";

	static final class Receiver {
		final String name;
		final String address;
		final String pin;
		final boolean unsupported;
		final boolean answers;

		Receiver(String name, String address, String pin, boolean unsupported, boolean answers) {
			this.name = name;
			this.address = address;
			this.pin = pin;
			this.unsupported = unsupported;
			this.answers = answers;
		}
	}

	static final class Room {
		final String organization;
		final String label;
		final String logo;
		final List<Receiver> receivers;

		Room(String organization, String label, String logo, List<Receiver> receivers) {
			this.organization = organization;
			this.label = label;
			this.logo = logo;
			this.receivers = Collections.unmodifiableList(receivers);
		}

		boolean isSupported() {
			for (Receiver receiver : receivers) {
				if (receiver.unsupported) return false;
			}
			return true;
		}
	}

	private final Map<String, Room> rooms;

	private RoomDirectory(Map<String, Room> rooms) {
		this.rooms = rooms;
	}

	/** The room for exactly this code, or null. */
	Room get(String code) {
		return code == null ? null : rooms.get(code);
	}

	/** Reads the file named by -Dditto.rooms; an unreadable file gives an empty directory. */
	static RoomDirectory load() {
		File file = new File(System.getProperty("ditto.rooms", "stubs/rooms.json"));
		Map<String, Room> rooms = new HashMap<>();
		try {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			Iterator<String> codes = json.keys();
			while (codes.hasNext()) {
				String code = codes.next();
				JSONObject room = json.optJSONObject(code);
				if (room == null) continue;
				List<Receiver> receivers = new ArrayList<>();
				JSONArray list = room.optJSONArray("receivers");
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject receiver = list.getJSONObject(i);
					receivers.add(new Receiver(text(receiver, "name", ""), text(receiver, "address", ""),
							text(receiver, "pin", null), receiver.optBoolean("unsupported", false),
							receiver.optBoolean("answers", true)));
				}
				rooms.put(code, new Room(text(room, "organization", ""), text(room, "label", ""), text(room, "logo", null), receivers));
			}
			Log.i(TAG, "Loaded " + rooms.size() + " rooms from " + file.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "No room directory at " + file.getAbsolutePath() + ": " + e);
		}
		return new RoomDirectory(rooms);
	}

	private static String text(JSONObject json, String key, String missing) {
		return json.isNull(key) ? missing : json.optString(key, missing);
	}
}
