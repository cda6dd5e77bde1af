/*
 * Walks a user through sharing the screen to room HUDDLE01. tapStart reaches the share screen and
 * taps start, and sharing then answers the three prompts in order: audio permission, capture
 * consent, foreground-service permission. Each test acts on the device and checks the screen, the
 * ongoing notification, whether DittoService runs, and what the SspClient stub logged for each
 * receiver. frames and audioPackets read that log by receiver name. assertStopped compares frame
 * counts across a one-second wait to show that nothing more is sent.
 */
package com.ixverix.dittosenderlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;

import com.ixverix.dittosenderapp.MainActivity;
import com.ixverix.stubs.Device;
import com.ixverix.stubs.ShadowPlaybackCapture;
import com.ixverix.stubs.SspClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/** Sharing the screen from the share screen of room HUDDLE01 (two receivers), as a user does it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareScreenTest {
	/**
	 * Receiver names used as keys into SspClient.received(); most frame checks look only at LEFT.
	 */
	static final String LEFT = "Huddle TV Left";
	static final String RIGHT = "Huddle TV Right";
	/**
	 * Prompt of the room connection screen, used to tell that a test has been sent back there.
	 */
	static final String ROOM_SCREEN = "Enter the room code shown on the Ditto Receiver.";

	/** From the app's start to the share screen of HUDDLE01, then a tap on the start button. */
	static Device tapStart() {
		Device device = Device.start();
		device.type("roomCode", "HUDDLE01");
		device.waitSeconds(1);
		// tapStart returns right after the share button, before any prompt is answered, so each
		// caller chooses the answers.
		device.tap("Connect");
		device.tap("screenShareButton");
		return device;
	}

	/** Starts sharing: allows recording audio, starts the capture, allows the foreground service. */
	static Device sharing() {
		Device device = tapStart();
		device.answerPermission(true);
		device.answerConsent(true);
		device.answerPermission(true);
		return device;
	}

	/**
	 * Looks through every running service for one whose class is DittoService; Integer.MAX_VALUE
	 * lifts the count limit.
	 */
	static boolean serviceRunning(Device device) {
		ActivityManager manager = (ActivityManager) device.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(DittoService.class.getName())) return true;
		}
		return false;
	}

	static List<SspClient.VideoFrame> frames(String receiver) {
		SspClient.ReceiverLog log = SspClient.received().get(receiver);
		// A receiver that has logged nothing yields an empty list rather than null, so size checks
		// read zero.
		return log == null ? Arrays.<SspClient.VideoFrame>asList() : log.videoFrames;
	}

	static int audioPackets(String receiver) {
		SspClient.ReceiverLog log = SspClient.received().get(receiver);
		// Zero when the receiver has no log yet, as after a refused start.
		return log == null ? 0 : log.audioPackets;
	}

	/**
	 * Sharing counts as on only when all three hold: the sharing text is on screen, there is an
	 * ongoing notification, and DittoService is running.
	 */
	static void assertSharing(Device device) {
		String screen = device.screenText();
		assertTrue(screen, screen.contains("Sharing screen") && screen.contains("Tap the button to stop sharing."));
		assertNotNull(device.ongoingNotification());
		assertTrue(serviceRunning(device));
	}

	/** Nothing is shared any more, and the receivers get nothing more. */
	static void assertStopped(Device device) {
		assertNull(device.ongoingNotification());
		assertFalse(serviceRunning(device));
		// Counts are taken before the one-second wait, so any frame sent after the stop would make
		// them differ.
		int left = frames(LEFT).size(), right = frames(RIGHT).size();
		device.waitSeconds(1);
		assertEquals(left, frames(LEFT).size());
		assertEquals(right, frames(RIGHT).size());
	}

	static void assertIdleShareScreen(Device device) {
		String screen = device.screenText();
		assertTrue(screen, screen.contains("Share screen") && screen.contains("Tap the button to share your screen."));
	}

	@Test
	public void startingSendsTheScreenAndSoundToEachReceiver() {
		Device device = tapStart();
		device.answerPermission(true);
		device.answerConsent(true);
		// Consent alone does not start the service; it runs only once the third prompt, the
		// foreground-service permission, is granted.
		assertFalse(serviceRunning(device));
		device.answerPermission(true);
		device.waitSeconds(1);

		assertSharing(device);
		CharSequence text = device.ongoingNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
		assertTrue(String.valueOf(text), String.valueOf(text).endsWith("is sharing your screen."));
		// Each receiver must begin with a 1080 by 720 key frame and must have had some audio.
		for (String receiver : new String[] {LEFT, RIGHT}) {
			List<SspClient.VideoFrame> frames = frames(receiver);
			assertFalse(receiver, frames.isEmpty());
			assertTrue(frames.get(0).keyFrame);
			assertEquals(1080, frames.get(0).width);
			assertEquals(720, frames.get(0).height);
			assertTrue(receiver, audioPackets(receiver) > 0);
		}
	}

	@Test
	public void denyingTheAudioPermissionAlertsAndStartsNothing() {
		Device device = tapStart();
		// Denying the first prompt ends the flow there: an alert, the idle share screen, and
		// nothing logged by any receiver.
		device.answerPermission(false);

		String screen = device.screenText();
		assertTrue(screen, screen.contains("Permission to record audio was not granted, so audio cannot be shared."));
		assertIdleShareScreen(device);
		assertNull(device.ongoingNotification());
		assertFalse(serviceRunning(device));
		assertTrue(SspClient.received().isEmpty());
	}

	@Test
	public void refusingTheCaptureLeavesTheShareScreenIdle() {
		Device device = tapStart();
		device.answerPermission(true);
		device.answerConsent(false);
		// The one-second wait lets anything late appear before the checks that no service,
		// notification or frame followed the refusal.
		device.waitSeconds(1);

		assertIdleShareScreen(device);
		assertNull(device.ongoingNotification());
		assertFalse(serviceRunning(device));
		assertTrue(SspClient.received().isEmpty());
	}

	@Test
	public void theSharingButtonStopsSharing() {
		Device device = sharing();
		device.waitSeconds(1);
		// The button's id is screenShareButtonSharing while sharing, and tapping it stops
		// everything before the next check.
		device.tap("screenShareButtonSharing");

		assertIdleShareScreen(device);
		assertStopped(device);
		// Checked again after assertStopped's one-second wait, so the screen must not flip back to
		// sharing.
		assertIdleShareScreen(device);
	}

	@Test
	public void theShareButtonSharesAgainOnceTheStopHasEnded() {
		Device device = sharing();
		device.waitSeconds(1);
		device.tap("screenShareButtonSharing");
		// The fragment's stop timer wakes every TIMER_SLEEP_DURATION and counts real time.
		device.waitRealSeconds((Constants.STREAM_STOP_DURATION + Constants.TIMER_SLEEP_DURATION) / 1000.0 + 0.5);
		int left = frames(LEFT).size();

		device.tap("screenShareButton");
		// Sharing again answers only the capture consent, with no permission prompt.
		device.answerConsent(true);
		device.waitSeconds(1);

		assertSharing(device);
		assertTrue(frames(LEFT).size() > left);
	}

	@Test
	public void backWhileSharingAsksFirst() {
		Device device = sharing();
		device.waitSeconds(1);
		// Bytes of the newest frame before back is pressed, used to compare what the receivers
		// see.
		byte[] before = last(frames(LEFT)).data;
		device.back();
		device.waitSeconds(0.2);

		String screen = device.screenText();
		assertTrue(screen, screen.contains("Disconnect from the Ditto Receiver?"));
		assertFalse("the receivers see the question too", Arrays.equals(before, last(frames(LEFT)).data));

		device.tap("No");
		int shown = frames(LEFT).size();
		// After No, frames keep coming and the newest must again match the one from before the
		// dialog.
		device.waitSeconds(0.5);
		assertFalse(device.screenText().contains("Disconnect from the Ditto Receiver?"));
		assertSharing(device);
		assertTrue(frames(LEFT).size() > shown);
		assertArrayEquals(before, last(frames(LEFT)).data);

		device.back();
		// Confirming leaves for the room screen and stops the share.
		device.tap("Yes");
		assertTrue(device.screenText().contains(ROOM_SCREEN));
		assertStopped(device);
	}

	@Test
	public void aReceiverStoppingTheShareEndsIt() {
		Device device = sharing();
		device.waitSeconds(1);
		// The receiver ending the share brings an explanation and a return to the room screen.
		SspClient.receiverStops();
		device.settle();

		String screen = device.screenText();
		assertTrue(screen, screen.contains("The Ditto Receiver stopped receiving your screen."));
		assertTrue(screen, screen.contains(ROOM_SCREEN));
		assertStopped(device);
	}

	@Test
	public void losingTheConnectionEndsSharing() {
		Device device = sharing();
		device.waitSeconds(1);
		// Losing the receiver shows a different message but the same return to the room screen.
		SspClient.receiverLost();
		device.settle();

		String screen = device.screenText();
		assertTrue(screen, screen.contains("The receiver ended the connection."));
		assertTrue(screen, screen.contains(ROOM_SCREEN));
		assertStopped(device);
	}

	@Test
	public void theShareTimerEndsASessionWhoseCaptureNeverStarts() {
		Device device = tapStart();
		device.answerPermission(true);
		// Consent is refused but the service permission is granted, so the service runs with no
		// capture behind it.
		device.answerConsent(false);
		device.answerPermission(true);
		// The service is still running at 29 seconds and the session has ended by 31, so the share
		// timer closes it between the two, with the client disconnected and no frame sent.
		device.waitSeconds(29);
		assertTrue(serviceRunning(device));
		device.waitSeconds(2);

		String screen = device.screenText();
		assertTrue(screen, screen.contains("The receiver ended the connection."));
		assertIdleShareScreen(device);
		assertEquals(ConnectionState.DISCONNECTED, SspClient.state());
		assertStopped(device);
		assertTrue(SspClient.received().isEmpty());
	}

	@Test
	public void losingTheNetworkWhileSharingInTheBackgroundStopsIt() {
		Device device = sharing();
		device.waitSeconds(1);
		// The app is in the background when the network drops, so the stop must happen without the
		// activity in front; the Network Error text is checked only after coming back.
		device.home();
		device.setWifi(false);
		device.settle();

		assertStopped(device);
		device.comeBack();
		assertTrue(device.screenText().contains("Network Error"));
	}

	@Test
	public void theScreenTurningOffStopsSharing() {
		Device device = sharing();
		device.waitSeconds(1);
		// Turning the screen off must end sharing within 0.2 seconds and return to the idle share
		// screen.
		device.screen(false);
		device.waitSeconds(0.2);

		assertIdleShareScreen(device);
		assertStopped(device);
	}

	@Test
	public void theScreenComingBackOnInTimeKeepsSharing() {
		Device device = sharing();
		device.waitSeconds(1);
		device.screen(false);
		// Off and then on with no wait between keeps the share going, and frames still grow over
		// the next second.
		device.screen(true);
		int left = frames(LEFT).size();
		device.waitSeconds(1);

		assertSharing(device);
		assertTrue(frames(LEFT).size() > left);
	}

	@Test
	public void aSingleTapMakesTheNextFrameAKeyFrame() {
		Device device = sharing();
		device.waitSeconds(1.3);
		List<SspClient.VideoFrame> before = frames(LEFT);
		int lastKey = before.size() - 1;
		while (!before.get(lastKey).keyFrame) lastKey--;
		assertTrue("the last key frame is recent", before.size() - lastKey < 5);

		// The frame at index before.size(), the first sent after the tap, must be a key frame on
		// both receivers.
		device.singleTapAt(0.95f, 0.5f);
		device.waitSeconds(0.1);

		assertSharing(device);
		assertTrue(frames(LEFT).get(before.size()).keyFrame);
		assertTrue(frames(RIGHT).get(before.size()).keyFrame);
	}

	@Test
	public void theNotificationsStopEndsSharingAndClosesTheApp() {
		Device device = sharing();
		device.waitSeconds(1);
		// Stop in the notification ends sharing and closes the app, leaving no activity on top.
		device.tapNotification("Stop");

		assertNull(device.top());
		assertStopped(device);
	}

	@Test
	public void tappingTheNotificationBringsTheShareScreenBack() {
		Device device = sharing();
		device.waitSeconds(0.5);
		device.home();
		// Tapping the notification with no button name must bring MainActivity back to the top,
		// still sharing.
		device.tapNotification(null);

		assertEquals(MainActivity.class, device.top().getClass());
		assertSharing(device);
	}

	@Test
	public void leavingAndComingBackKeepsSharing() {
		Device device = sharing();
		device.waitSeconds(0.5);
		device.home();
		// Frames must keep growing for a second while the app is in the background.
		int left = frames(LEFT).size();
		device.waitSeconds(1);
		assertTrue(serviceRunning(device));
		assertTrue(frames(LEFT).size() > left);

		device.comeBack();
		assertSharing(device);
		device.tap("screenShareButtonSharing");
		assertStopped(device);
	}

	@Test
	public void removingTheTaskStopsSharing() {
		Device device = sharing();
		device.waitSeconds(1);
		// Removing the task stops the share and leaves no activity.
		device.removeTask();

		assertNull(device.top());
		assertStopped(device);
	}

	/**
	 * Newest frame of a list; the list must not be empty.
	 */
	static SspClient.VideoFrame last(List<SspClient.VideoFrame> frames) {
		return frames.get(frames.size() - 1);
	}

	@Test
	public void aShareAfterSendsFailedPastTheThresholdSendsOnlyItsOwnFrames() {
		Device device = sharing();
		device.waitSeconds(1);
		// Sends fail for two seconds; the two OK taps then clear what the failures left on screen
		// before reconnecting.
		SspClient.failSends(true);
		device.waitSeconds(2);
		SspClient.failSends(false);
		device.tap("OK");
		device.tap("OK");

		device.type("roomCode", "HUDDLE01");
		device.waitSeconds(1);
		device.tap("Connect");
		device.tap("screenShareButton");
		device.answerConsent(true);
		device.waitSeconds(1);
		// Counting starts after a second of the new share, so only the following second is
		// measured.
		int left = frames(LEFT).size();
		device.waitSeconds(1);

		assertSharing(device);
		// The compositor draws every 100 ms: one second brings ten frames, not those of an old capture too.
		assertTrue(String.valueOf(frames(LEFT).size() - left), frames(LEFT).size() - left <= 11);
	}

	@Test
	public void aCaptureStoppedAndStartedAgainSendsFramesAgain() {
		Device device = sharing();
		device.waitSeconds(1);
		DittoCapture capture = Ditto.getInstance().getDittoService().getDittoCapture();
		// Stopping the capture while the session stays up must halt frames, and the count must
		// hold through half a second.
		capture.stopCapture();
		device.settle();
		int left = frames(LEFT).size();
		device.waitSeconds(0.5);
		assertEquals(left, frames(LEFT).size());

		// Started again as on the connection's next CONNECTED: the capture asks for consent again.
		assertTrue(capture.startCapture(Ditto.getInstance().getDittoActivity().getProjectionManager()));
		device.answerConsent(true);
		device.waitSeconds(1);
		assertTrue(frames(LEFT).size() > left);
	}

	@Test
	public void aPhoneThatCannotCaptureItsSoundSharesTheScreenAlone() {
		Device device = tapStart();
		// Playback capture is switched off before the first consent, so audio must stay at zero
		// for the whole session.
		ShadowPlaybackCapture.setSupported(false);
		device.answerPermission(true);
		device.answerConsent(true);
		device.answerPermission(true);
		device.waitSeconds(1);
		assertSharing(device);

		// A capture that asks for the consent itself, as on the connection's next CONNECTED.
		DittoCapture capture = Ditto.getInstance().getDittoService().getDittoCapture();
		capture.stopCapture();
		device.settle();
		// With a null projection manager the capture asks for consent itself and must still send
		// frames without sound.
		capture.startCapture(null);
		device.answerConsent(true);
		int left = frames(LEFT).size();
		device.waitSeconds(1);

		assertSharing(device);
		assertTrue(frames(LEFT).size() > left);
		assertEquals(0, audioPackets(LEFT));
	}

	@Test
	public void theFramesKeepTheTimesTheyWereDrawnAt() {
		Device device = sharing();
		device.waitSeconds(1);

		// The first frames wait in the cache until the sound has started too; the compositor draws every 100 ms.
		List<SspClient.VideoFrame> frames = frames(LEFT);
		// More than five frames lets the spacing check cover several gaps.
		assertTrue(frames.size() > 5);
		// Every gap is exactly 100, so each frame carries the time it was drawn, not the time it
		// left the cache.
		for (int i = 1; i < frames.size(); i++) assertEquals(100, frames.get(i).time - frames.get(i - 1).time);
	}
}
