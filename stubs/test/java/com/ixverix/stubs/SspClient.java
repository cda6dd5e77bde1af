/*
 * Stand-in for the native library "ssp-client": the session engine behind DittoWrapper's native
 * methods, which fetches a room code's config from the room server (here RoomDirectory), connects
 * to the room's receiver devices (here simulated: they accept at once, or after their PIN) and
 * sends them the shared screen (here recorded per receiver). ShadowDittoWrapper forwards every
 * native to the current instance. Callbacks reach the wrapper as the library's would: in FIFO
 * order on one non-main daemon thread ("ssp-native"), by calling the wrapper's own (often private)
 * callback methods. Timers run on the app's clock (the main Looper). The public static methods
 * are hooks for tests and the start command.
 */
package com.ixverix.stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixverix.dittosenderlib.ConnectionState;
import com.ixverix.dittosenderlib.DirectConnectError;
import com.ixverix.dittosenderlib.DittoNotificationResponse;
import com.ixverix.dittosenderlib.DittoWrapper;
import com.ixverix.dittosenderlib.RoomError;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class SspClient {
	private static final String TAG = "DT-SspClient";
	private static final long DRAIN_LIMIT_MS = 30000;

	/** What one receiver got while the session was sharing to it. */
	public static final class ReceiverLog {
		public final List<VideoFrame> videoFrames = new ArrayList<>();
		public int audioPackets;

		ReceiverLog copy() {
			ReceiverLog copy = new ReceiverLog();
			copy.videoFrames.addAll(videoFrames);
			copy.audioPackets = audioPackets;
			return copy;
		}

		@Override
		public String toString() {
			int keyFrames = 0;
			long bytes = 0;
			for (VideoFrame frame : videoFrames) {
				if (frame.keyFrame) keyFrames++;
				bytes += frame.bytes;
			}
			VideoFrame last = videoFrames.isEmpty() ? null : videoFrames.get(videoFrames.size() - 1);
			return videoFrames.size() + " video frames (" + keyFrames + " key, " + bytes + " bytes"
					+ (last == null ? "" : ", " + last.width + "x" + last.height) + "), " + audioPackets + " audio packets";
		}
	}

	public static final class VideoFrame {
		public final int width;
		public final int height;
		public final boolean keyFrame;
		public final int bytes;
		/** The access unit as sent. */
		public final byte[] data;
		/** The frame's time as sent, in ms since the stream's first frame. */
		public final long time;

		VideoFrame(int width, int height, boolean keyFrame, byte[] data, long time) {
			this.time = time;
			this.width = width;
			this.height = height;
			this.keyFrame = keyFrame;
			this.bytes = data == null ? 0 : data.length;
			this.data = data == null ? new byte[0] : data.clone();
		}
	}

	private enum Timer {
		DISCOVERY("didTimeoutDiscovery"),
		TOOLBAR("toolbarTimer"),
		SHARE("didNotShare"),
		SCREEN_OFF("didTurnOffScreen");

		final String callback;

		Timer(String callback) {
			this.callback = callback;
		}
	}

	private static SspClient current;

	private final WeakReference<DittoWrapper> wrapper;
	private final RoomDirectory directory = RoomDirectory.load();
	private final Map<String, String> keystore = Collections.synchronizedMap(new HashMap<String, String>());

	// Session state, guarded by this.
	private String roomCode;
	private RoomDirectory.Room room;
	private List<RoomDirectory.Receiver> prepared = new ArrayList<>();
	private final Map<String, Boolean> selection = new HashMap<>();
	private final Set<String> authenticated = new HashSet<>();
	private boolean query;
	private ConnectionState state = ConnectionState.DISCONNECTED;
	private final List<RoomDirectory.Receiver> connected = new ArrayList<>();
	private int queryCount;
	/** Receivers of the connect in progress, or null; pendingIndex is the next one to reach. */
	private List<RoomDirectory.Receiver> pendingTargets;
	private int pendingIndex;
	private boolean pendingQuery;
	/**
	 * Set when reconnect() is called on a live session that no disconnect is on its way to; a
	 * disconnect() called before that connect completes then ends only the replaced session.
	 */
	private boolean superseded;
	private int disconnectsQueued;
	private boolean sharing;
	private boolean failSends;
	private final Map<String, ReceiverLog> received = new LinkedHashMap<>();
	private final Set<String> history = new LinkedHashSet<>();
	private boolean optedIn;
	private Integer usageQuestion;
	/** Process-wide, as the app's table of taken notification tags is (DittoNotification). */
	private static final AtomicInteger NOTIFICATION_IDS = new AtomicInteger(1);
	private final Map<Integer, DittoNotificationResponse> answers = new LinkedHashMap<>();
	private Handler handler;
	private final Map<Timer, Runnable> timers = new EnumMap<>(Timer.class);

	// The callback queue, guarded by itself.
	private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
	private boolean busy;
	private boolean stopped;
	private long done;
	private final Thread thread;

	private SspClient(WeakReference<DittoWrapper> wrapper) {
		this.wrapper = wrapper;
		thread = new Thread(this::loop, "ssp-native");
		thread.setDaemon(true);
		thread.start();
	}

	/** The engine the natives talk to; one without a wrapper until registerInstance. */
	static synchronized SspClient get() {
		if (current == null) current = new SspClient(new WeakReference<DittoWrapper>(null));
		return current;
	}

	/** registerInstance: a fresh engine (keystore, session, timers, records) for this wrapper. */
	static void register(WeakReference<DittoWrapper> wrapper) {
		SspClient old;
		synchronized (SspClient.class) {
			old = current;
			current = new SspClient(wrapper);
		}
		if (old != null) old.shutdown();
	}

	/** unregisterInstance: releases this wrapper's engine and drops all its state; another's stays. */
	static void unregister(DittoWrapper wrapper) {
		SspClient old;
		synchronized (SspClient.class) {
			if (current == null || current.wrapper.get() != wrapper) return;
			old = current;
			current = null;
		}
		if (old != null) old.shutdown();
	}

	/** True while the callback thread has a task queued, or one in hand that waits on nothing. */
	static boolean running() {
		SspClient client = peek();
		if (client == null) return false;
		synchronized (client.tasks) {
			if (client.stopped || (!client.busy && client.tasks.isEmpty())) return false;
			if (!client.busy) return true;
		}
		return client.thread.getState() == Thread.State.RUNNABLE;
	}

	private static synchronized SspClient peek() {
		return current;
	}

	// ---------------------------------------------------------------- hooks

	/**
	 * Blocks until the callback queue is empty and the callback thread idle. Called on the main
	 * thread, it idles the main Looper while it waits, since a callback may wait on that thread.
	 * Returns true when there was anything to run.
	 */
	public static boolean drain() {
		SspClient client = peek();
		return client != null && client.waitIdle();
	}

	/** The receivers stop the share (didStop). */
	public static void receiverStops() {
		emit("didStop");
	}

	/** The connection to the receivers is lost: didDisconnect while they still count, then DISCONNECTED. */
	public static void receiverLost() {
		SspClient client = get();
		client.post(client::lose);
	}

	/** true: sendVideoData and sendAudioData return false until failSends(false). */
	public static void failSends(boolean fail) {
		SspClient client = get();
		synchronized (client) {
			client.failSends = fail;
		}
	}

	/** Asks the user a question; the answer is recorded under id (see answers()). */
	public static void showNotification(String title, String message, int tag, int id) {
		get().ask(title, message, tag, id);
	}

	/** Asks the user a question under a new id, which it returns (see answers()). */
	public static int showNotification(String title, String message) {
		int id = NOTIFICATION_IDS.getAndIncrement();
		get().ask(title, message, id, id);
		return id;
	}

	public static void showMessage(String message) {
		emit("showMessage", from(String.class, message));
	}

	public static void updateRequirement(String thisDTSSP, String thatDTSSP, String thisSSP, String thatSSP) {
		emit("updateRequirement", from(String.class, thisDTSSP), from(String.class, thatDTSSP),
				from(String.class, thisSSP), from(String.class, thatSSP));
	}

	public static void failsNegotiation() {
		emit("failsSSPNegotiation", from(DirectConnectError.class, DirectConnectError.NONE));
	}

	public static void cacheLimitError() {
		emit("cacheLimitError", from(DirectConnectError.class, DirectConnectError.CACHE_LIMIT_ERROR));
	}

	public static void didNetworkChange() {
		emit("didNetworkChange");
	}

	private static void emit(String method, ClassParameter<?>... arguments) {
		SspClient client = get();
		client.post(() -> client.call(method, arguments));
	}

	/** What each receiver got while shared to, by receiver name (copies). */
	public static Map<String, ReceiverLog> received() {
		SspClient client = get();
		Map<String, ReceiverLog> copy = new LinkedHashMap<>();
		synchronized (client) {
			for (Map.Entry<String, ReceiverLog> entry : client.received.entrySet()) copy.put(entry.getKey(), entry.getValue().copy());
		}
		return copy;
	}

	/** The answers given through setNotificationResponse, by notification id. */
	public static Map<Integer, DittoNotificationResponse> answers() {
		SspClient client = get();
		synchronized (client) {
			return new LinkedHashMap<>(client.answers);
		}
	}

	/** The names of the room's receivers that a share connect (outside query mode) would reach. */
	public static List<String> shareTargets() {
		SspClient client = get();
		List<String> names = new ArrayList<>();
		synchronized (client) {
			if (client.room != null) {
				for (RoomDirectory.Receiver receiver : client.room.receivers) {
					if (!Boolean.FALSE.equals(client.selection.get(receiver.address))) names.add(receiver.name);
				}
			}
		}
		return names;
	}

	/** The session's connection state. */
	public static ConnectionState state() {
		SspClient client = get();
		synchronized (client) {
			return client.state;
		}
	}

	// ---------------------------------------------------------------- room config

	boolean getConfigWithRoomCode(String code) {
		post(() -> fetchConfig(code));
		return true;
	}

	private void fetchConfig(String code) {
		call("gettingConfigForRoomCode", from(String.class, code));
		RoomDirectory.Room found = directory.get(code);
		String answered = code;
		RoomError error = RoomError.NONE;
		synchronized (this) {
			if (found == null) {
				unload();
				answered = null;
			} else if (!found.isSupported()) {
				unload();
				error = RoomError.UNSUPPORTED_RECEIVER;
			} else {
				if (!code.equals(roomCode)) unload();
				roomCode = code;
				room = found;
				prepared = new ArrayList<>(found.receivers);
			}
		}
		call("gotConfigForRoomCode", from(String.class, answered), from(RoomError.class, error));
	}

	/** Drops the room config, its receiver snapshot and selection, and the query count. */
	private synchronized void unload() {
		roomCode = null;
		room = null;
		prepared = new ArrayList<>();
		selection.clear();
		authenticated.clear();
		queryCount = 0;
	}

	synchronized void forgetEverything() {
		unload();
	}

	synchronized String getRoomCode() {
		return roomCode;
	}

	synchronized String getOrganizationName() {
		return room == null ? "" : room.organization;
	}

	synchronized String getConnectionLabel() {
		return room == null ? "" : room.label;
	}

	synchronized String getEncodedLogo() {
		return room == null ? null : room.logo;
	}

	synchronized void prepare() {
		prepared = room == null ? new ArrayList<RoomDirectory.Receiver>() : new ArrayList<>(room.receivers);
	}

	synchronized ArrayList<String> getReceiverNames() {
		ArrayList<String> names = new ArrayList<>();
		for (RoomDirectory.Receiver receiver : prepared) names.add(receiver.name);
		return names;
	}

	synchronized ArrayList<String> getReceiverAddresses() {
		ArrayList<String> addresses = new ArrayList<>();
		for (RoomDirectory.Receiver receiver : prepared) addresses.add(receiver.address);
		return addresses;
	}

	synchronized boolean setSpecificConnect(String uuid, boolean connect) {
		if (room == null) return false;
		for (RoomDirectory.Receiver receiver : room.receivers) {
			if (receiver.address.equals(uuid)) {
				selection.put(uuid, connect);
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- session

	synchronized boolean getQuery() {
		return query;
	}

	synchronized void setQuery(boolean query) {
		this.query = query;
	}

	synchronized boolean checkConnection() {
		return state == ConnectionState.CONNECTED;
	}

	/** In query mode: the receivers the last query connect reached, even after its disconnect. */
	synchronized int getNumberOfConnectedDevices() {
		return query ? queryCount : connected.size();
	}

	boolean reconnect() {
		boolean asQuery;
		synchronized (this) {
			asQuery = query;
			superseded = state == ConnectionState.CONNECTED && disconnectsQueued == 0;
		}
		post(() -> startConnect(asQuery));
		return true;
	}

	private void startConnect(boolean asQuery) {
		ConnectionState previous;
		boolean nothing;
		synchronized (this) {
			previous = state;
			List<RoomDirectory.Receiver> targets = new ArrayList<>();
			if (room != null) {
				for (RoomDirectory.Receiver receiver : room.receivers) {
					if (asQuery || !Boolean.FALSE.equals(selection.get(receiver.address))) targets.add(receiver);
				}
			}
			connected.clear();
			nothing = targets.isEmpty();
			pendingTargets = nothing ? null : targets;
			pendingIndex = 0;
			pendingQuery = asQuery;
			state = nothing ? ConnectionState.DISCONNECTED : ConnectionState.CONNECTING;
			if (nothing) superseded = false;
		}
		if (previous != ConnectionState.CONNECTING) changedState(previous, ConnectionState.CONNECTING);
		if (nothing) {
			changedState(ConnectionState.CONNECTING, ConnectionState.DISCONNECTED);
			call("didNotConnect");
			return;
		}
		advance();
	}

	/** Reaches the pending receivers in turn, stopping at one whose PIN is still wanted. */
	private void advance() {
		ConnectionState before;
		boolean wantsPin = false;
		synchronized (this) {
			if (pendingTargets == null) return;
			while (pendingIndex < pendingTargets.size()) {
				RoomDirectory.Receiver receiver = pendingTargets.get(pendingIndex);
				// A receiver that never answers leaves the connect CONNECTING, with no callback.
				if (!receiver.answers) return;
				if (receiver.pin != null && !authenticated.contains(receiver.address)) {
					wantsPin = true;
					break;
				}
				connected.add(receiver);
				pendingIndex++;
			}
			before = state;
			if (wantsPin) {
				state = ConnectionState.WAITING_ON_AUTH;
			} else {
				state = ConnectionState.CONNECTED;
				if (pendingQuery) queryCount = connected.size();
				for (RoomDirectory.Receiver receiver : connected) history.add(receiver.address);
				pendingTargets = null;
				superseded = false;
			}
		}
		if (wantsPin) {
			if (before != ConnectionState.WAITING_ON_AUTH) changedState(before, ConnectionState.WAITING_ON_AUTH);
			call("wantsPassword");
			return;
		}
		changedState(before, ConnectionState.CONNECTED);
		call("didConnect");
	}

	void enterPassword(String pin) {
		post(() -> checkPassword(pin));
	}

	private void checkPassword(String pin) {
		boolean right;
		synchronized (this) {
			if (state != ConnectionState.WAITING_ON_AUTH || pendingTargets == null) return;
			RoomDirectory.Receiver receiver = pendingTargets.get(pendingIndex);
			right = receiver.pin.equals(pin);
			if (right) authenticated.add(receiver.address);
		}
		if (right) advance();
		else call("wantsPassword");
	}

	boolean disconnect() {
		synchronized (this) {
			if (superseded) {
				// Called after a reconnect that replaces the live session: it ends only that one.
				superseded = false;
				return true;
			}
			disconnectsQueued++;
		}
		post(this::endSession);
		return true;
	}

	private void endSession() {
		ConnectionState previous;
		synchronized (this) {
			disconnectsQueued--;
			previous = state;
			state = ConnectionState.DISCONNECTED;
			connected.clear();
			pendingTargets = null;
		}
		if (previous != ConnectionState.DISCONNECTED) changedState(previous, ConnectionState.DISCONNECTED);
	}

	private void lose() {
		call("didDisconnect");
		ConnectionState previous;
		synchronized (this) {
			previous = state;
			state = ConnectionState.DISCONNECTED;
			connected.clear();
			pendingTargets = null;
			superseded = false;
		}
		if (previous != ConnectionState.DISCONNECTED) changedState(previous, ConnectionState.DISCONNECTED);
	}

	private void changedState(ConnectionState before, ConnectionState after) {
		call("changedState", from(ConnectionState.class, before), from(ConnectionState.class, after));
	}

	// ---------------------------------------------------------------- media

	synchronized void share() {
		sharing = true;
	}

	synchronized void unshare() {
		sharing = false;
	}

	ByteBuffer allocate(int capacity) {
		return ByteBuffer.allocateDirect(capacity);
	}

	synchronized boolean sendVideoData(byte[] video, long time, int width, int height, boolean keyFrame) {
		if (failSends) return false;
		if (sharing && state == ConnectionState.CONNECTED) {
			for (RoomDirectory.Receiver receiver : connected) {
				log(receiver).videoFrames.add(new VideoFrame(width, height, keyFrame, video, time));
			}
		}
		return true;
	}

	synchronized boolean sendAudioData() {
		if (failSends) return false;
		if (sharing && state == ConnectionState.CONNECTED) {
			for (RoomDirectory.Receiver receiver : connected) log(receiver).audioPackets++;
		}
		return true;
	}

	private ReceiverLog log(RoomDirectory.Receiver receiver) {
		ReceiverLog log = received.get(receiver.name);
		if (log == null) {
			log = new ReceiverLog();
			received.put(receiver.name, log);
		}
		return log;
	}

	// ---------------------------------------------------------------- keystore, history, usage data

	void writeToKeystore(String key, String value) {
		keystore.put(key, value);
	}

	String readFromKeystore(String key) {
		return keystore.get(key);
	}

	synchronized String getUUIDs() {
		// The app puts the history into HTML (uuid_history_affix), so a line each takes a <br/>.
		return String.join("<br/>", history);
	}

	synchronized boolean getLogCollectionResponse() {
		return optedIn;
	}

	/** Forgets the usage-data answer and asks the user again. */
	void clearLogCollectionResponse() {
		int id;
		synchronized (this) {
			optedIn = false;
			id = NOTIFICATION_IDS.getAndIncrement();
			usageQuestion = id;
		}
		ask("Usage Data", "Share anonymous usage data to help improve the app?", id, id);
	}

	synchronized void setNotificationResponse(int id, DittoNotificationResponse response) {
		answers.put(id, response);
		if (usageQuestion != null && usageQuestion == id) {
			optedIn = response == DittoNotificationResponse.Positive;
			usageQuestion = null;
		}
	}

	private void ask(String title, String message, int tag, int id) {
		post(() -> call("showNotification", from(String.class, title), from(String.class, message),
				from(int.class, tag), from(int.class, id)));
	}

	// ---------------------------------------------------------------- timers (on the app's clock)

	void startTimer(String name, double seconds) {
		Timer timer = Timer.valueOf(name);
		Runnable fire = new Runnable() {
			@Override
			public void run() {
				synchronized (SspClient.this) {
					if (timers.get(timer) != this) return;
					timers.remove(timer);
				}
				post(() -> call(timer.callback));
			}
		};
		synchronized (this) {
			stopTimer(name);
			timers.put(timer, fire);
			if (handler == null) handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(fire, Math.max(0, Math.round(seconds * 1000)));
		}
	}

	synchronized void stopTimer(String name) {
		Runnable pending = timers.remove(Timer.valueOf(name));
		if (pending != null && handler != null) handler.removeCallbacks(pending);
	}

	// ---------------------------------------------------------------- callback thread

	/** Runs the task on the callback thread after everything queued before it. */
	private void post(Runnable task) {
		synchronized (tasks) {
			if (stopped) return;
			tasks.add(task);
			tasks.notifyAll();
		}
	}

	/** Calls the wrapper's callback method; used on the callback thread only. */
	private void call(String method, ClassParameter<?>... arguments) {
		DittoWrapper target = wrapper.get();
		if (target == null) return;
		synchronized (tasks) {
			if (stopped) return;
		}
		try {
			ReflectionHelpers.callInstanceMethod(target, method, arguments);
		} catch (Throwable t) {
			Log.e(TAG, "Callback " + method + " failed", t);
			t.printStackTrace();
		}
	}

	private void loop() {
		while (true) {
			Runnable task;
			synchronized (tasks) {
				busy = false;
				tasks.notifyAll();
				while (tasks.isEmpty() && !stopped) {
					try {
						tasks.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (stopped) return;
				task = tasks.poll();
				busy = true;
			}
			try {
				task.run();
			} catch (Throwable t) {
				Log.e(TAG, "Session task failed", t);
				t.printStackTrace();
			}
			synchronized (tasks) {
				done++;
			}
		}
	}

	private boolean waitIdle() {
		if (Thread.currentThread() == thread) return false;
		boolean onMain = Looper.myLooper() == Looper.getMainLooper();
		long deadline = System.currentTimeMillis() + DRAIN_LIMIT_MS;
		boolean any;
		long start;
		synchronized (tasks) {
			any = busy || !tasks.isEmpty();
			start = done;
		}
		while (true) {
			synchronized (tasks) {
				if (stopped || (!busy && tasks.isEmpty())) return any || done != start;
				if (!onMain) {
					try {
						tasks.wait(10);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return true;
					}
				}
			}
			if (onMain) {
				shadowOf(Looper.getMainLooper()).idle();
				synchronized (tasks) {
					if (busy || !tasks.isEmpty()) {
						try {
							tasks.wait(5);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							return true;
						}
					}
				}
			}
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("The ssp-client stand-in's callback thread is still busy after " + DRAIN_LIMIT_MS + " ms");
			}
		}
	}

	private void shutdown() {
		synchronized (tasks) {
			stopped = true;
			tasks.clear();
			tasks.notifyAll();
		}
		synchronized (this) {
			if (handler != null) handler.removeCallbacksAndMessages(null);
			timers.clear();
		}
	}
}
