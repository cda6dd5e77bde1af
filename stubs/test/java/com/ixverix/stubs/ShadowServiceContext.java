/*
 * Stand-in for the part of Android that runs an app's own services (the activity manager's service
 * records). Robolectric's ContextImpl shadow only records startService, bindService and
 * stopService; this shadow replaces it (listed in robolectric.properties) and, for a service of
 * this app, does what Android does, on the main thread after the call has returned: it creates the
 * service on its first start or bind, delivers onStartCommand, onBind once (later binds get the
 * same binder; onRebind follows an onUnbind that asked for it) and onServiceConnected, calls
 * onUnbind when the last connection goes, and destroys the service once it is neither started nor
 * bound. A stopSelf (recorded by Robolectric's ShadowService) and the removal of the app's task
 * reach the services through followServices() and removeTask(), which the Device stand-in calls.
 * ActivityManager.getRunningServices reports every running service, as foreground while it has a
 * foreground notification. Intents for other services go to Robolectric's own handling.
 */
package com.ixverix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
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
	/** One running service, as the activity manager keeps it. */
	private static final class Record {
		final ComponentName component;
		final Service service;
		boolean started;
		int lastStartId;
		IBinder binder;
		boolean bindRequested;
		boolean rebind;
		boolean stopSelfSeen;
		final List<ServiceConnection> connections = new ArrayList<>();

		Record(ComponentName component, Service service) {
			this.component = component;
			this.service = service;
		}
	}

	private static final Object lock = new Object();
	private static final Map<ComponentName, Record> records = new LinkedHashMap<>();
	private static final Map<ServiceConnection, ComponentName> bindings = new LinkedHashMap<>();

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

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		if (!ours(intent)) return super.startService(intent);
		Intent delivered = new Intent(intent);
		onMain(() -> {
			Record record = create(delivered);
			int startId;
			synchronized (lock) {
				record.started = true;
				record.stopSelfSeen = false;
				startId = ++record.lastStartId;
			}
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
		}
		onMain(() -> destroyIfUnused(record));
		return true;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		if (!ours(intent)) return super.bindService(intent, connection, flags);
		Intent delivered = new Intent(intent);
		synchronized (lock) {
			bindings.put(connection, intent.getComponent());
			if (!records.containsKey(intent.getComponent()) && (flags & Context.BIND_AUTO_CREATE) == 0) return true;
		}
		onMain(() -> {
			synchronized (lock) {
				if (bindings.get(connection) == null) return;
			}
			Record record = create(delivered);
			boolean first;
			synchronized (lock) {
				first = record.connections.isEmpty();
				record.connections.add(connection);
			}
			if (!record.bindRequested) {
				record.bindRequested = true;
				record.binder = record.service.onBind(delivered);
			} else if (first && record.rebind) {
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
		ComponentName component;
		synchronized (lock) {
			component = bindings.remove(connection);
		}
		if (component == null) {
			super.unbindService(connection);
			return;
		}
		onMain(() -> {
			Record record;
			boolean last;
			synchronized (lock) {
				record = records.get(component);
				if (record == null || !record.connections.remove(connection)) return;
				last = record.connections.isEmpty();
			}
			if (last) record.rebind = record.service.onUnbind(new Intent().setComponent(component));
			destroyIfUnused(record);
		});
	}

	/** The service of the intent, created (onCreate) if it is not running. */
	@SuppressWarnings("unchecked")
	private static Record create(Intent intent) {
		Record record;
		synchronized (lock) {
			record = records.get(intent.getComponent());
		}
		if (record != null) return record;
		Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Service service = Robolectric.buildService(cls, intent).get();
		record = new Record(intent.getComponent(), service);
		synchronized (lock) {
			records.put(record.component, record);
		}
		service.onCreate();
		report();
		return record;
	}

	private static void destroyIfUnused(Record record) {
		synchronized (lock) {
			if (record.started || !record.connections.isEmpty() || records.get(record.component) != record) return;
			records.remove(record.component);
		}
		record.service.onDestroy();
		report();
	}

	/** Carries out the stopSelf calls the services have made since the last look. */
	static boolean followServices() {
		List<Record> stopped = new ArrayList<>();
		synchronized (lock) {
			for (Record record : records.values()) {
				ShadowService shadow = shadowOf(record.service);
				if (record.started && !record.stopSelfSeen && shadow.isStoppedBySelf()) {
					record.stopSelfSeen = true;
					record.started = false;
					stopped.add(record);
				}
			}
		}
		for (Record record : stopped) destroyIfUnused(record);
		report();
		return !stopped.isEmpty();
	}

	/** The user removed the app's task: each started service hears of it (onTaskRemoved). */
	static void removeTask(Intent rootIntent) {
		List<Record> started = new ArrayList<>();
		synchronized (lock) {
			for (Record record : records.values()) {
				if (record.started) started.add(record);
			}
		}
		for (Record record : started) record.service.onTaskRemoved(rootIntent);
	}

	/** What ActivityManager.getRunningServices reports: each running service, and whether it is foreground. */
	private static void report() {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		synchronized (lock) {
			for (Record record : records.values()) {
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
