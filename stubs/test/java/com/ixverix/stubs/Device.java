/*
 * Stand-in for the phone that runs the app: the part of a device that Robolectric does not play
 * by itself. It starts the launcher activity of the manifest, gives LaunchActivity's TextureView
 * its surface, launches the activities the app starts, reports a Wi-Fi network, lets the
 * app's clock run and reads the screen (texts and a PNG). Robolectric creates the Application.
 */
package com.ixverix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixverix.dittosenderlib.DittoNotification;
import com.ixverix.dittosenderlib.DittoThread;
import com.ixverix.dittosenderlib.LockableList;
import com.ixverix.dittosenderlib.Runner;
import com.ixverix.dittosenderlib.ui.Alert;
import com.ixverix.dittosenderlib.ui.SimpleAlert;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class Device {
	private final Application app;
	private final ArrayList<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private int toastsSeen = 0;
	private Network network;
	private boolean wifi;
	private final java.util.HashSet<ConnectivityManager.NetworkCallback> told = new java.util.HashSet<>();

	private Device() {
		app = RuntimeEnvironment.getApplication();
		setWifi(true);
	}

	/** Starts the app the way the launcher does, and lets it settle. */
	public static Device start() {
		newProcess();
		ShadowServiceContext.forgetServices();
		ShadowPlaybackCapture.forgetRecordings();
		Device device = new Device();
		Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
		device.launch(launch);
		device.settle();
		return device;
	}

	/**
	 * A phone starts the app in a new process, so nothing of an earlier run is left in it; the runs
	 * here share one: the app's static registries of alerts and notifications start empty, its
	 * AsyncTasks get a serial executor of their own, free of an earlier run's endless tasks, and an
	 * earlier run's threads (capture loops, killers) have stopped, as they would with its process.
	 */
	private static void newProcess() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof DittoThread) {
				((AtomicBoolean) ReflectionHelpers.getField(thread, "isAlive")).set(false);
				thread.interrupt();
				try {
					thread.join(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "AsyncTask");
			thread.setDaemon(true);
			return thread;
		}));
		for (Class<?> cls : new Class<?>[] {Alert.class, SimpleAlert.class, DittoNotification.class}) {
			((LockableList<?>) ReflectionHelpers.getStaticField(cls, "instances")).clear();
		}
		((LockableList<?>) ReflectionHelpers.getStaticField(DittoNotification.class, "tags")).clear();
	}

	public Application getApplication() {
		return app;
	}

	/** The activity in front, or null once the app has closed. */
	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/**
	 * Turns the Wi-Fi network (the phone's only one) on or off as Android reports it: while on it
	 * is the active network, with a working Wi-Fi link's capabilities; once off it has no info and
	 * no capabilities and there is no active network. ConnectivityManager tells each callback
	 * whose request the network matches, on the callback's handler: onAvailable (also when the
	 * callback is registered while Wi-Fi is on, see announceWifi) and onLost.
	 */
	public void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		if (network == null) {
			shadowOf(cm).clearAllNetworks();
			network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
		}
		wifi = connected;
		if (connected) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			shadowOf(cm).setActiveNetworkInfo(info);
			shadowOf(cm).addNetwork(network, info);
			shadowOf(cm).setNetworkCapabilities(network, wifiCapabilities());
			told.addAll(shadowOf(cm).getNetworkCallbacks());
		} else {
			// Capabilities no request matches make the shadow tell onLost to the callbacks that had the network.
			shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
			shadowOf(cm).setNetworkCapabilities(network, null);
			shadowOf(cm).removeNetwork(network);
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	private static NetworkCapabilities wifiCapabilities() {
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
		return caps;
	}

	/** Android tells a callback registered while Wi-Fi is on that it is available; the shadow does not. */
	private boolean announceWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		if (!wifi || told.containsAll(shadowOf(cm).getNetworkCallbacks())) return false;
		shadowOf(cm).setNetworkCapabilities(network, wifiCapabilities());
		told.addAll(shadowOf(cm).getNetworkCallbacks());
		return true;
	}

	/** Lets seconds pass on the app's clock, settling as timers fire. */
	public void waitSeconds(double seconds) {
		waitSeconds(seconds, false);
	}

	/**
	 * As waitSeconds, and each step also lets the same real time pass, so that the app's own
	 * threads (a timer that sleeps and reads the wall clock) have that time too, as on a phone.
	 */
	public void waitRealSeconds(double seconds) {
		waitSeconds(seconds, true);
	}

	private void waitSeconds(double seconds, boolean real) {
		long remaining = (long) (seconds * 1000);
		while (remaining > 0) {
			long step = Math.min(remaining, 100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			if (real) {
				try {
					Thread.sleep(step);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			remaining -= step;
			settle();
		}
	}

	/**
	 * Runs everything the app has set going until nothing is left to do: the session stand-in's
	 * callbacks, the app's worker threads, the main looper, and the activities it started or
	 * finished.
	 */
	public void settle() {
		for (int round = 0; round < 500; round++) {
			boolean busy = SspClient.drain();
			busy |= joinRunners();
			busy |= announceWifi();
			busy |= ShadowPlaybackCapture.catchUp();
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			busy |= ShadowServiceContext.followServices();
			busy |= followActivities();
			// A worker may have finished (its native call queued) after the drain above, or been
			// started by the idle: only a round that ends with none alive and nothing queued is done.
			if (!busy && !joinRunners() && !SspClient.drain() && shadowOf(Looper.getMainLooper()).isIdle()) return;
		}
	}

	/**
	 * Waits (up to a second) while one of the app's worker threads or the session stand-in's
	 * callback thread is running, not waiting or sleeping: what they have in hand is done before
	 * the main thread goes on. On a phone the system's answer to the main thread (a service
	 * created, say) comes after a call to another process, by which time that work is done.
	 */
	static void letWorkersRun() {
		long deadline = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < deadline && (runnerRunning() || SspClient.running())) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static boolean runnerRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof Runner && thread.getState() == Thread.State.RUNNABLE) return true;
		}
		return false;
	}

	private boolean joinRunners() {
		boolean any = false;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof Runner && thread.isAlive()) {
				any = true;
				try {
					thread.join(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return any;
	}

	private boolean followActivities() {
		boolean changed = false;
		Activity top = top();
		if (top instanceof com.ixverix.dittosenderlib.LaunchActivity) changed |= giveSurface(top);
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
			if (!toSingleTop(next)) launch(next);
			changed = true;
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = activities.get(i);
			if (controller.get().isFinishing()) {
				boolean wasTop = i == activities.size() - 1;
				activities.remove(i);
				if (wasTop) controller.pause();
				controller.stop().destroy();
				if (wasTop && !activities.isEmpty()) activities.get(activities.size() - 1).restart().resume().topActivityResumed(true);
				changed = true;
			}
		}
		return changed;
	}

	private final ArrayList<TextureView> surfaced = new ArrayList<>();

	/** A real device gives the TextureView a surface once it is laid out; Robolectric never does. */
	private boolean giveSurface(Activity activity) {
		TextureView texture = findTexture(activity.getWindow().getDecorView());
		if (texture == null || surfaced.contains(texture) || texture.getSurfaceTextureListener() == null) return false;
		surfaced.add(texture);
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
		return true;
	}

	private static TextureView findTexture(View view) {
		if (view instanceof TextureView) return (TextureView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextureView found = findTexture(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (!activities.isEmpty()) activities.get(activities.size() - 1).pause();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		activities.add(controller);
		controller.setup();
		for (int i = 0; i < activities.size() - 1; i++) {
			if (!activities.get(i).get().isFinishing()) activities.get(i).stop();
		}
	}

	/**
	 * The view with this id name or this visible text, looked for in the front window first;
	 * "dialog" names the text entry of the dialog in front (entries made in code have no id).
	 */
	public View find(String target) {
		if (target.equals("dialog")) return dialogEntry();
		int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
		if (id == 0) id = app.getResources().getIdentifier(target, "id", "android");
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View found = id != 0 ? roots.get(i).findViewById(id) : null;
			if (found == null || !found.isShown()) found = findText(roots.get(i), target);
			if (found != null) return found;
		}
		throw new IllegalArgumentException("nothing on screen is called " + target);
	}

	private View dialogEntry() {
		List<View> roots = windows();
		View front = roots.isEmpty() ? null : roots.get(roots.size() - 1);
		View entry = front == null || front == windowOf(top()) ? null : findEntry(front);
		if (entry == null) throw new IllegalArgumentException("no dialog with a text entry is on screen");
		return entry;
	}

	private static View findEntry(View view) {
		if (!view.isShown()) return null;
		if (view instanceof EditText) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findEntry(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	private static View findText(View view, String text) {
		if (!view.isShown()) return null;
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Types the text into the entry one character at a time, as a keyboard does. */
	public void type(String target, String text) {
		EditText entry = (EditText) find(target);
		entry.requestFocus();
		for (char c : text.toCharArray()) {
			entry.getText().append(c);
			settle();
		}
	}

	/** Clears the entry, as holding the delete key does. */
	public void clear(String target) {
		((EditText) find(target)).getText().clear();
		settle();
	}

	/** Taps a view; a row of a list is tapped through its list, as a touch would. */
	public void tap(String target) {
		View view = find(target);
		for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
		}
		for (View clickable = view; ; clickable = (View) clickable.getParent()) {
			if (clickable.isClickable() || !(clickable.getParent() instanceof View)) {
				clickable.performClick();
				break;
			}
		}
		settle();
	}

	/** The back key: to the dialog in front if there is one, else to the activity. */
	public void back() {
		List<View> roots = windows();
		View front = roots.isEmpty() ? null : roots.get(roots.size() - 1);
		if (front != null && front != windowOf(top())) {
			front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (top() != null) {
			top().onBackPressed();
		}
		settle();
	}

	/** Holds a finger on the middle of the screen past the long-press time, then lifts it. */
	public void longPress() {
		touch(ViewConfiguration.getLongPressTimeout() + 100);
	}

	/** A short tap on the middle of the screen, outside any control's handling. */
	public void singleTap() {
		touch(50);
	}

	private void touch(long holdMillis) {
		Activity activity = front().get();
		View screen = windowOf(activity);
		float x = screen.getWidth() / 2f, y = screen.getHeight() / 2f;
		long down = android.os.SystemClock.uptimeMillis();
		activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		long up = android.os.SystemClock.uptimeMillis();
		activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/**
	 * Opens the action bar's overflow menu through its "More options" button and taps the item
	 * with this id name or title in the menu that drops down, as a finger would; an empty item
	 * leaves the menu open.
	 */
	public void menu(String item) {
		int label = app.getResources().getIdentifier("action_menu_overflow_description", "string", "android");
		View more = findDescribed(windowOf(top()), app.getString(label));
		if (more == null) throw new IllegalStateException("no menu button on screen");
		more.performClick();
		settle();
		if (item.isEmpty()) return;
		int id = app.getResources().getIdentifier(item, "id", app.getPackageName());
		List<View> roots = windows();
		AdapterView<?> list = findMenuList(roots.get(roots.size() - 1));
		if (list == null) throw new IllegalStateException("the menu did not open");
		for (int position = 0; position < list.getCount(); position++) {
			android.view.MenuItem entry = (android.view.MenuItem) list.getItemAtPosition(position);
			if (entry.getItemId() == id || item.equalsIgnoreCase(String.valueOf(entry.getTitle()))) {
				View row = list.getChildAt(position - list.getFirstVisiblePosition());
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("the menu has no item " + item);
	}

	private static View findDescribed(View view, String description) {
		if (!view.isShown()) return null;
		if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findDescribed(group.getChildAt(i), description);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static AdapterView<?> findMenuList(View view) {
		if (view instanceof AdapterView && ((AdapterView<?>) view).getCount() > 0
				&& ((AdapterView<?>) view).getItemAtPosition(0) instanceof android.view.MenuItem) return (AdapterView<?>) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				AdapterView<?> found = findMenuList(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The text on the clipboard, or null when nothing was copied. */
	public String clipboard() {
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		android.content.ClipData clip = clipboard.getPrimaryClip();
		return clip == null || clip.getItemCount() == 0 ? null : String.valueOf(clip.getItemAt(0).coerceToText(app));
	}

	/** A short tap at a point of the screen given as fractions of its width and height. */
	public void singleTapAt(float xFraction, float yFraction) {
		Activity activity = front().get();
		View screen = windowOf(activity);
		float x = screen.getWidth() * xFraction, y = screen.getHeight() * yFraction;
		long down = android.os.SystemClock.uptimeMillis();
		activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		long up = android.os.SystemClock.uptimeMillis();
		activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** The root views of every window on screen, the activity's first, dialogs after it. */
	public List<View> windows() {
		ArrayList<View> roots = new ArrayList<>();
		Object global = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
		List<View> views = ReflectionHelpers.getField(global, "mViews");
		for (View view : new ArrayList<>(views)) {
			if (view.isShown()) roots.add(view);
		}
		return roots;
	}

	/** The visible texts of every window, a line each, then any toast shown since the last call. */
	public String screenText() {
		StringBuilder out = new StringBuilder();
		for (View root : windows()) {
			out.append(root == windowOf(top()) ? "[screen]" : "[dialog]").append('\n');
			collectText(root, out);
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (int i = toastsSeen; i < toasts.size(); i++) {
			out.append("[toast]\n");
			Toast toast = toasts.get(i);
			if (toast.getView() != null) collectText(toast.getView(), out);
			else out.append("  ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		toastsSeen = toasts.size();
		return out.toString();
	}

	private static View windowOf(Activity activity) {
		return activity == null ? null : activity.getWindow().getDecorView();
	}

	private static void collectText(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			String prefix = view instanceof EditText ? "  [entry] " : view instanceof Button ? "  [button] " : "  ";
			if (text.length() > 0 || view instanceof EditText) out.append(prefix).append(text.toString().replace('\n', ' ')).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
		}
	}

	/** Draws every window onto one picture of the screen, dialogs centred over the activity. */
	public void shot(File file) throws IOException {
		View screen = windowOf(top());
		int width = screen != null && screen.getWidth() > 0 ? screen.getWidth() : 320;
		int height = screen != null && screen.getHeight() > 0 ? screen.getHeight() : 470;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		for (View root : windows()) {
			canvas.save();
			if (root != screen) canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
			root.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (OutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}

	// ---------------------------------------------------------------- the system's part in sharing the screen

	private ShadowActivity.PermissionsRequest answeredPermission;
	private boolean away;

	/**
	 * An intent for the activity in front whose launch mode is singleTop reaches that activity through
	 * onNewIntent (bringing it back to the front if the app was away) instead of a new instance.
	 */
	private boolean toSingleTop(Intent intent) {
		if (activities.isEmpty()) return false;
		ActivityController<? extends Activity> front = activities.get(activities.size() - 1);
		if (!front.get().getClass().getName().equals(intent.getComponent().getClassName())) return false;
		ActivityInfo info;
		try {
			info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TOP && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) return false;
		front.newIntent(intent);
		if (away) front.restart().resume().topActivityResumed(true);
		away = false;
		return true;
	}

	private ActivityController<? extends Activity> front() {
		if (activities.isEmpty()) throw new IllegalStateException("the app has closed");
		return activities.get(activities.size() - 1);
	}

	/**
	 * The user answers the permission dialog the app asked for: allow or deny. As on a phone, the
	 * activity is paused under the dialog and gets the result before it resumes.
	 */
	public void answerPermission(boolean allow) {
		ActivityController<? extends Activity> front = front();
		Activity activity = front.get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || request == answeredPermission) throw new IllegalStateException("no permission request is pending");
		answeredPermission = request;
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
		else shadowOf(app).denyPermissions(request.requestedPermissions);
		front.pause();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		front.resume().topActivityResumed(true);
		settle();
	}

	/**
	 * The user answers the screen-capture consent dialog: start (the result carries the system's
	 * projection) or cancel. The activity is paused under the dialog, as for a permission.
	 */
	public void answerConsent(boolean accept) {
		ActivityController<? extends Activity> front = front();
		Activity activity = front.get();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Intent consent = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
		if (request == null || !consent.filterEquals(request.intent)) throw new IllegalStateException("no screen-capture consent is pending");
		front.pause();
		shadowOf(activity).receiveResult(request.intent, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, accept ? Projection.grant() : null);
		front.resume().topActivityResumed(true);
		settle();
	}

	/** The screen turns off or on: the display's state changes and the system broadcasts it. */
	public void screen(boolean on) {
		Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		shadowOf(display).setState(on ? Display.STATE_ON : Display.STATE_OFF);
		app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		settle();
	}

	/** The app's ongoing notification in the status bar, or null. */
	public Notification ongoingNotification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) return notification;
		}
		return null;
	}

	/** The user taps the ongoing notification (null) or its action with this title. */
	public void tapNotification(String action) {
		Notification notification = ongoingNotification();
		if (notification == null) throw new IllegalStateException("no ongoing notification is shown");
		PendingIntent intent = action == null ? notification.contentIntent : null;
		for (int i = 0; intent == null && notification.actions != null && i < notification.actions.length; i++) {
			if (action.equalsIgnoreCase(String.valueOf(notification.actions[i].title))) intent = notification.actions[i].actionIntent;
		}
		if (intent == null) throw new IllegalArgumentException("the notification has no action " + action);
		try {
			intent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		settle();
	}

	/** The phone turns: the activity in front is recreated from its saved state, dialogs included. */
	public void rotate() {
		front().recreate();
		settle();
	}

	/** The home key: the app goes to the background (onUserLeaveHint, onPause, onStop). */
	public void home() {
		if (away) throw new IllegalStateException("the app is already in the background");
		front().userLeaving().pause().stop();
		away = true;
		settle();
	}

	/** The user brings the app back from the recent apps (onRestart, onStart, onResume). */
	public void comeBack() {
		if (!away) throw new IllegalStateException("the app is not in the background");
		front().restart().resume().topActivityResumed(true);
		away = false;
		settle();
	}

	/**
	 * The user swipes the app's task away in the recent apps: its activities are destroyed, then
	 * each started service hears onTaskRemoved.
	 */
	public void removeTask() {
		ActivityController<? extends Activity> front = front();
		Intent root = activities.get(0).getIntent();
		if (!away) front.pause().stop();
		for (int i = activities.size() - 1; i >= 0; i--) activities.get(i).destroy();
		activities.clear();
		away = false;
		ShadowServiceContext.removeTask(root);
		settle();
	}
}
