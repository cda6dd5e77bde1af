/*
 * Drives the app on a stub device while Wi-Fi and Ethernet are toggled through Robolectric's
 * connectivity shadows. The network error dialog must show once per loss, send the user back to
 * the room screen, and not stack while it is still unacknowledged. It must also stay away when
 * only Ethernet is lost while Wi-Fi stays up. A further test checks that removing the task
 * unregisters NetworkStatus as a network callback.
 */
package com.ixverix.dittosenderlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.ixverix.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Wi-Fi lost while the app is in front. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLostTest {
	/**
	 * The error dialog exactly as screenText renders it; tests match it as a substring.
	 */
	private static final String NETWORK_ERROR = "[dialog]\n  Network Error\n  The network connection was lost. Ditto Connect needs a network to share your screen.\n";

	@Test
	public void losingWifiShowsTheErrorOnceAndReturnsToTheRoomScreen() {
		Device device = Device.start();
		device.type("roomCode", "HUDDLE01");
		device.tap("Connect");
		assertTrue(device.screenText().contains("Sharing to Huddle Room"));

		device.setWifi(false);
		device.settle();
		String screen = device.screenText();
		assertTrue(screen, screen.contains(NETWORK_ERROR));
		// Equal first and last positions mean exactly one dialog is on screen.
		assertEquals(screen, screen.indexOf("[dialog]"), screen.lastIndexOf("[dialog]"));
		// The room screen with an empty code entry lies behind the dialog, so the share has ended.
		assertTrue(screen, screen.contains("Enter the room code shown on the Ditto Receiver.\n  [entry] \n"));
		assertFalse(screen, screen.contains("Sharing to Huddle Room"));

		device.tap("OK");
		assertFalse(device.screenText().contains("[dialog]"));
	}

	@Test
	public void theErrorComesBackOnlyAfterItsOkOnTheNextLoss() {
		Device device = Device.start();
		// Wi-Fi is lost, regained and lost again without tapping OK, and the unacknowledged dialog
		// must not appear a second time.
		device.setWifi(false);
		device.settle();
		device.setWifi(true);
		device.settle();
		device.setWifi(false);
		device.settle();
		String screen = device.screenText();
		assertEquals(screen, screen.indexOf("[dialog]"), screen.lastIndexOf("[dialog]"));

		// After OK, regaining Wi-Fi shows nothing, and the next loss raises the dialog again.
		device.tap("OK");
		device.setWifi(true);
		device.settle();
		assertFalse(device.screenText().contains("[dialog]"));
		device.setWifi(false);
		device.settle();
		assertTrue(device.screenText().contains(NETWORK_ERROR));
	}

	@Test
	public void removingTheTaskStopsWatchingTheNetwork() {
		Device device = Device.start();
		// After the task is removed, no registered callback may be a NetworkStatus, so network
		// changes no longer reach it.
		device.removeTask();

		ConnectivityManager cm = (ConnectivityManager) device.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
			assertFalse(callback instanceof NetworkStatus);
		}
	}

	@Test
	public void losingEthernetWhileWifiStaysKeepsTheShareScreen() {
		Device device = Device.start();
		ConnectivityManager cm = (ConnectivityManager) device.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Builds a connected Ethernet network with internet capability, next to the device's
		// Wi-Fi.
		Network ethernet = ShadowNetwork.newInstance(ConnectivityManager.TYPE_ETHERNET);
		shadowOf(cm).addNetwork(ethernet, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(cm).setNetworkCapabilities(ethernet, caps);
		// The system tells the app's network callback, as the shadow does not for this request.
		NetworkStatus status = ((DittoActivity) device.top()).getNetworkStatus();
		status.onAvailable(ethernet);
		device.settle();
		device.type("roomCode", "HUDDLE01");
		device.tap("Connect");

		// Capabilities are cleared and the network removed before the loss is reported by hand,
		// just as the gain was.
		shadowOf(cm).setNetworkCapabilities(ethernet, null);
		shadowOf(cm).removeNetwork(ethernet);
		status.onLost(ethernet);
		device.settle();
		String screen = device.screenText();
		// Wi-Fi is still up, so losing Ethernet must neither show the error nor leave the share
		// screen.
		assertFalse(screen, screen.contains("Network Error"));
		assertTrue(screen, screen.contains("Sharing to Huddle Room"));
	}
}
