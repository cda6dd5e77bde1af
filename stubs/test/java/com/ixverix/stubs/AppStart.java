/*
 * The start command's entry (see README): starts the app under Robolectric the way a phone
 * starts it, through the Device stand-in, then carries out the user's actions, one a line, from
 * the file named by -Dapp.actions (none: just the start). After the start and after each action
 * it prints the visible texts of the screen and writes a PNG of it into -Dapp.shots.
 */
package com.ixverix.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void run() throws Exception {
		String actions = System.getProperty("app.actions", "");
		File shots = new File(System.getProperty("app.shots", "target/shots"));
		List<String> lines = actions.isEmpty() ? Collections.emptyList() : Files.readAllLines(new File(actions).toPath());
		Device device = Device.start();
		show(device, shots, 0, "start");
		int step = 0;
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			step++;
			String[] words = line.split("\\s+", 2);
			String arg = words.length > 1 ? words[1] : "";
			try {
				switch (words[0]) {
					case "wait":
						device.waitRealSeconds(Double.parseDouble(arg));
						break;
					case "type": {
						String[] parts = arg.split("\\s+", 2);
						device.type(parts[0], parts.length > 1 ? parts[1] : "");
						break;
					}
					case "clear":
						device.clear(arg);
						break;
					case "tap":
						device.tap(arg);
						break;
					case "back":
						device.back();
						break;
					case "longpress":
						device.longPress();
						break;
					case "singletap":
						device.singleTap();
						break;
					case "menu":
						device.menu(arg);
						break;
					case "clipboard":
						System.out.println("> " + line + "\n  " + String.valueOf(device.clipboard()).replace("\n", "\n  "));
						continue;
					case "network":
						device.setWifi(arg.equals("on"));
						device.settle();
						break;
					case "session":
						if (arg.equals("answers")) {
							System.out.println("> " + line + "\n  " + SspClient.answers());
							continue;
						}
						session(arg);
						device.settle();
						break;
					case "allow":
					case "deny":
						device.answerPermission(words[0].equals("allow"));
						break;
					case "accept":
					case "refuse":
						device.answerConsent(words[0].equals("accept"));
						break;
					case "screen":
						device.screen(arg.equals("on"));
						break;
					case "notification":
						device.tapNotification(arg.equals("tap") ? null : arg);
						break;
					case "receiver":
						if (arg.equals("stops")) SspClient.receiverStops();
						else if (arg.equals("lost")) SspClient.receiverLost();
						else throw new IllegalArgumentException("receiver stops or receiver lost");
						device.settle();
						break;
					case "sends":
						SspClient.failSends(arg.equals("fail"));
						device.settle();
						break;
					case "home":
						device.home();
						break;
					case "return":
						device.comeBack();
						break;
					case "remove":
						device.removeTask();
						break;
					case "touch": {
						String[] parts = arg.split("\\s+");
						device.singleTapAt(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
						break;
					}
					case "received":
						System.out.println("> " + line);
						for (java.util.Map.Entry<String, SspClient.ReceiverLog> entry : SspClient.received().entrySet()) {
							System.out.println("  " + entry.getKey() + ": " + entry.getValue());
						}
						continue;
					case "shot":
						device.shot(new File(shots, arg + ".png"));
						System.out.println("> " + line + "\n  wrote " + new File(shots, arg + ".png"));
						continue;
					default:
						System.out.println("> " + line + "\n  unknown action");
						continue;
				}
			} catch (IllegalArgumentException | IllegalStateException | ClassCastException e) {
				System.out.println("> " + line + "\n  cannot: " + e.getMessage());
				continue;
			}
			show(device, shots, step, line);
		}
	}

	/** Host events of the session stand-in: what the library does of its own accord. */
	private static void session(String event) {
		String[] words = event.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "message":
				SspClient.showMessage(rest);
				break;
			case "question": {
				String[] parts = rest.split("\\|", 2);
				SspClient.showNotification(parts[0], parts.length > 1 ? parts[1] : "");
				break;
			}
			case "update": {
				String[] versions = rest.split("\\s+");
				SspClient.updateRequirement(versions[0], versions[1], versions[2], versions[3]);
				break;
			}
			case "negotiation-fails":
				SspClient.failsNegotiation();
				break;
			default:
				throw new IllegalArgumentException("no session event " + words[0]);
		}
	}

	private static void show(Device device, File shots, int step, String line) throws Exception {
		File png = new File(shots, String.format("%02d-%s.png", step, line.split("\\s+")[0]));
		device.shot(png);
		System.out.println("> " + line + (device.top() == null ? "  (the app has closed)" : "  [" + device.top().getClass().getSimpleName() + "]"));
		System.out.print(device.screenText());
		System.out.println("  (" + png + ")");
	}
}
