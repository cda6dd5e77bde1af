/*
 * Stand-in for the part of Android that runs an app's own services (the activity manager's service
 * records). Robolectric's ContextImpl shadow only records startService, bindService and
 * stopService; this shadow replaces it (listed in robolectric.properties) and, for a service of
 * this app, does what Android does: the records change when the app asks, and the service is
 * told later on the main thread; it is created once the app's worker threads have done what they
 * had in hand (Device.letWorkersRun). It creates the service on its first start or bind, delivers
 * onStartCommand, onBind once (later binds get the same binder; onRebind follows an onUnbind that
 * asked for it) and onServiceConnected, calls onUnbind when the last connection goes, and destroys
 * the service once it is neither started nor bound, taking its foreground notification away. A
 * stopSelf (recorded by Robolectric's ShadowService) and the removal of the app's task reach the
 * services through followServices() and removeTask(), which the Device stand-in calls.
 * ActivityManager.getRunningServices reports every running service, as foreground while it has a
 * foreground notification. Intents for other services go to Robolectric's own handling.
 */
package com.ixverix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceContext extends ShadowContextImpl {
	/**
	 * One service as the activity manager keeps it: started and bound at once, when the app asks;
	 * the service itself is created, and told, later on the main thread.
	 */
	private static final class Record {
		final ComponentName component;
		Service service;
		boolean started;
		int lastStartId;
		final List<ServiceConnection> connections = new ArrayList<>();
		IBinder binder;
		boolean bindRequested;
		boolean rebind;
		boolean stopSelfSeen;

		Record(ComponentName component) {
			this.component = component;
		}
	}

	private static final Object lock = new Object();
	private static final Map<ComponentName, Record> records = new LinkedHashMap<>();
	private static final Map<ServiceConnection, Record> bindings = new LinkedHashMap<>();

	/** Forgets every service of an earlier run; the Device stand-in calls it when the app starts. */
	static void forgetServices() {
		synchronized (lock) {
			records.clear();
			bindings.clear();
		}
	}

	private static boolean ours(Intent intent) {
		ComponentName component = intent == null ? null : intent.getComponent();
		return component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
	}

	private static void onMain(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	/** The record of the component, made if there is none. Holds the lock. */
	private static Record record(ComponentName component) {
		Record record = records.get(component);
		if (record == null) {
			record = new Record(component);
			records.put(component, record);
		}
		return record;
	}

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		if (!ours(intent)) return super.startService(intent);
		Intent delivered = new Intent(intent);
		Record record;
		int startId;
		synchronized (lock) {
			record = record(intent.getComponent());
			record.started = true;
			record.stopSelfSeen = false;
			startId = ++record.lastStartId;
		}
		onMain(() -> {
			create(record, delivered);
			record.service.onStartCommand(delivered, 0, startId);
			report();
		});
		return intent.getComponent();
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		if (!ours(intent)) return super.stopService(intent);
		Record record;
		synchronized (lock) {
			record = records.get(intent.getComponent());
			if (record == null) return false;
			record.started = false;
			if (!bringDown(record)) return true;
		}
		report();
		onMain(() -> destroy(record));
		return true;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		if (!ours(intent)) return super.bindService(intent, connection, flags);
		Intent delivered = new Intent(intent);
		Record record;
		synchronized (lock) {
			if (!records.containsKey(intent.getComponent()) && (flags & Context.BIND_AUTO_CREATE) == 0) return true;
			record = record(intent.getComponent());
			record.connections.add(connection);
			bindings.put(connection, record);
		}
		onMain(() -> {
			synchronized (lock) {
				if (bindings.get(connection) != record) return;
			}
			create(record, delivered);
			if (!record.bindRequested) {
				record.bindRequested = true;
				record.binder = record.service.onBind(delivered);
			} else if (record.rebind) {
				record.rebind = false;
				record.service.onRebind(delivered);
			}
			connection.onServiceConnected(record.component, record.binder);
		});
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		Record record;
		boolean last;
		boolean down;
		synchronized (lock) {
			record = bindings.remove(connection);
			if (record != null) {
				record.connections.remove(connection);
				last = record.connections.isEmpty();
				down = bringDown(record);
			} else {
				last = down = false;
			}
		}
		if (record == null) {
			super.unbindService(connection);
			return;
		}
		if (down) report();
		onMain(() -> {
			if (last && record.service != null && record.bindRequested) {
				record.rebind = record.service.onUnbind(new Intent().setComponent(record.component));
			}
			if (down) destroy(record);
		});
	}

	/** Takes the record away once it is neither started nor bound; true if it went. Holds the lock. */
	private static boolean bringDown(Record record) {
		if (record.started || !record.connections.isEmpty() || records.get(record.component) != record) return false;
		records.remove(record.component);
		return true;
	}

	/** Creates the service (onCreate) if it does not exist yet. Main thread. */
	@SuppressWarnings("unchecked")
	private static void create(Record record, Intent intent) {
		if (record.service != null) return;
		Device.letWorkersRun();
		Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Service service = Robolectric.buildService(cls, intent).get();
		synchronized (lock) {
			record.service = service;
		}
		service.onCreate();
		report();
	}

	/** onDestroy; the service's foreground notification goes with it, as the system removes it. */
	private static void destroy(Record record) {
		if (record.service != null) {
			record.service.onDestroy();
			ShadowService shadow = shadowOf(record.service);
			if (shadow.isLastForegroundNotificationAttached()) {
				NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(shadow.getLastForegroundNotificationId());
			}
		}
		report();
	}

	/** Carries out the stopSelf calls the services have made since the last look. Main thread. */
	static boolean followServices() {
		List<Record> down = new ArrayList<>();
		boolean any = false;
		synchronized (lock) {
			for (Record record : new ArrayList<>(records.values())) {
				if (record.service == null || !record.started || record.stopSelfSeen || !shadowOf(record.service).isStoppedBySelf()) continue;
				record.stopSelfSeen = true;
				record.started = false;
				any = true;
				if (bringDown(record)) down.add(record);
			}
		}
		for (Record record : down) destroy(record);
		if (any) report();
		return any;
	}

	/** The user removed the app's task: each started service hears of it (onTaskRemoved). */
	static void removeTask(Intent rootIntent) {
		List<Record> started = new ArrayList<>();
		synchronized (lock) {
			for (Record record : records.values()) {
				if (record.started && record.service != null) started.add(record);
			}
		}
		for (Record record : started) record.service.onTaskRemoved(rootIntent);
	}

	/** What ActivityManager.getRunningServices reports: each running service, and whether it is foreground. */
	private static void report() {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		synchronized (lock) {
			for (Record record : records.values()) {
				if (record.service == null) continue;
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = record.component;
				info.started = record.started;
				ShadowService shadow = shadowOf(record.service);
				info.foreground = shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped();
				running.add(info);
			}
		}
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setServices(running);
	}
}
