/*
 * Runs the sender as a foreground service and carries its state between the Ditto singleton, the
 * DittoApplication and a bound activity. onCreate calls begin, which registers with Ditto, watches
 * screen on/off, acquires permissions and starts the share timer. It then links the application,
 * sets the activity as listener and posts an ongoing notification with resume and stop actions.
 * Setting the first listener starts capture through connect, which makes a new DittoCapture the
 * wrapper's listener; disconnect hands that role back to the application. Wrapper and room
 * callbacks go to the application, capture and bind callbacks to the listener, and onDestroy
 * undoes begin through end.
 */
package com.ixverix.dittosenderlib;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicBoolean;

public class DittoService extends IntentService implements DittoCaptureListener, ServiceBinder {
	private static final String TAG = "DT-Service";

	private DittoApplication dittoApplication;
	private DittoCapture dittoCapture;
	private DittoServiceListener listener;

	private DittoServiceBinder binder;
	private Permissions permissions;
	private Notification notification;
	private ScreenCallback screenCallback;
	/**
	 * Created lazily by getIsServiceBound or setIsServiceBound, so it reads false until first set.
	 */
	private AtomicBoolean isServiceBound;
	/**
	 * The results of permissions.acquire() in begin; begin logs an error unless NONE is among
	 * them.
	 */
	private Object[] permissionsErrors;
	public DittoService() {
		this(TAG);
	}
	public DittoService(String name) {
		super(name);
	}

	/**
	 * Before stopping, clears the stored room code and sets the active fragment back to
	 * ROOM_CONNECTION in preferences.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent){
		Logger.v(TAG, "onTaskRemoved = " + Utilities.getIdentifier(rootIntent));
		getDittoApplication().getPreferences().setRoomCode("");
		getDittoApplication().getPreferences().setActiveFragment(DittoFragmentType.ROOM_CONNECTION.name());
		stopSelf();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.v(TAG, "onHandleIntent = " + Utilities.getIdentifier(intent));

		if (intent == null) return;
		else {
			intent.getAction();
		}
	}

	/**
	 * Each bind makes a new binder that holds this service, and tells the current listener, if
	 * any, that it is bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Logger.v(TAG, "onBind = " + Utilities.getIdentifier(intent));

		binder = new DittoServiceBinder(this);

		onBound();

		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		Logger.v(TAG, "onRebind = " + Utilities.getIdentifier(intent));

		super.onRebind(intent);

		onBound();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.v(TAG, "onUnbind = " + Utilities.getIdentifier(intent));

		onUnbound();

		return super.onUnbind(intent);
	}

	/**
	 * begin runs first so the service is registered with Ditto and its receiver is in place before
	 * the notification is built; any exception leaves notification null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		try {
			begin();

			setIntentRedelivery(true);

			setDittoApplication();

			// The activity comes from the Ditto singleton; setting it here may start capture or
			// ask for the audio permission.
			setListener(getDittoApplication().getDittoActivity());

			Class<?> cls = null;

			if (dittoApplication != null) {
				cls = dittoApplication.getDittoActivityClass();
			}

			if (cls != null) {
				Intent notificationIntent = new Intent(this, cls);
				notificationIntent.setAction("Resume");

				PendingIntent replyPendingIntent;

				// From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE
				// is passed there and no flags before.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					replyPendingIntent = PendingIntent.getActivity(this, Constants.REQUEST_CODE, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
				}
				else {
					replyPendingIntent = PendingIntent.getActivity(this, Constants.REQUEST_CODE, notificationIntent, 0);
				}


				// The Stop action sends a broadcast to Stopper carrying STOP_ACTION both as the
				// action and as a true extra.
				Intent stopIntent = new Intent(this, Stopper.class);

				stopIntent.setAction(Constants.STOP_ACTION);

				stopIntent.putExtra(Constants.STOP_ACTION, true);

				PendingIntent stopPendingIntent;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					stopPendingIntent = PendingIntent.getBroadcast(this, Constants.REQUEST_CODE, stopIntent, PendingIntent.FLAG_IMMUTABLE);
				}
				else {
					stopPendingIntent = PendingIntent.getBroadcast(this, Constants.REQUEST_CODE, stopIntent, 0);
				}

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Ditto.getNotifications(getContext(), Constants.SERVICE_CODE));

				builder.addAction(new NotificationCompat.Action(R.drawable.empty, getString(R.string.stop), stopPendingIntent));

				builder.setContentIntent(replyPendingIntent);

				builder.setContentText(dittoApplication.getName() + ": " + getString(R.string.running, dittoApplication.getName()));
				builder.setContentTitle(dittoApplication.getName());
				builder.setSmallIcon(dittoApplication.getNotificationIcon());
				builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), dittoApplication.getNotificationIcon()));
				builder.setColor(dittoApplication.getNotificationColor());
				builder.setShowWhen(false);
				builder.setOngoing(true);
				builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
				builder.setPriority(NotificationCompat.PRIORITY_MAX);
				notification = builder.build();

				// From Android 10 (Q) a foreground service doing media projection must declare
				// that type. The same notification id SERVICE_CODE is used on both paths.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
					startForeground(Constants.SERVICE_CODE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
				}
				else {
					startForeground(Constants.SERVICE_CODE, notification);
				}
			}
			else {
				Logger.e(TAG, "Could not get activity class from application...");
				notification = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// A half-made service is not kept: with no notification, onStartCommand stops it.
			notification = null;
		}

	}

	/**
	 * end runs before super.onDestroy, so the capture, receiver and permissions are released while
	 * the service still exists.
	 */
	@Override
	public void onDestroy() {
		end();
		try {
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * START_STICKY is returned on both paths; with no notification, stopSelf(startId) asks the
	 * system to stop this start.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.v(TAG, "onStartCommand = " + Utilities.getIdentifier(intent));

		if (notification == null) {
			Logger.e(TAG, "Null notification...");
			stopSelf(startId);
		}

		return START_STICKY;
	}

	private void onBound() {
		if (listener == null) return;

		listener.onServiceBound();
	}

	private void onUnbound() {
		if (listener == null) return;

		listener.onServiceUnbound();
	}

	/**
	 * Passing the current listener again does nothing. onBound tells the new listener, if not
	 * null, that it is bound. Only the change from no listener to a listener starts capture; from
	 * Android 10 (Q) that needs RECORD_AUDIO, and when it is missing the permission is requested
	 * with AUDIO_RECORD_CODE and connect is not called here.
	 */
	public void setListener(DittoServiceListener newListener) {
		DittoServiceListener oldListener = listener;

		if (oldListener == newListener) return;

		listener = newListener;

		onBound();

		if (oldListener == null && newListener != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (ContextCompat.checkSelfPermission(getDittoActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
					connect();
				}
				else {
					ActivityCompat.requestPermissions(getDittoActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, Constants.AUDIO_RECORD_CODE);
				}
			}
			else {
				connect();
			}
		}

	}

	@Override
	public Ditto getDitto() {
		return Ditto.getInstance();
	}

	@Override
	public DittoActivity getDittoActivity() {
		return getDitto().getDittoActivity();
	}

	@Override
	public DittoWrapper getDittoWrapper() {
		return getDitto().getDittoWrapper();
	}

	@Override
	public DittoApplication getDittoApplication() {
		return getDitto().getDittoApplication();
	}

	@Override
	public DittoHandlerType getType() {
		return DittoHandlerType.DittoService;
	}

	/**
	 * The permission result only logs an error; setup goes on even when permissions weren't
	 * acquired.
	 */
	@Override
	public void begin() {
		Logger.i(TAG, "!!! SERVICE BEGIN !!!");

		getDitto().register(this);

		Context ctx = getContext();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);

		screenCallback = new ScreenCallback();

		registerReceiver(screenCallback, filter);

		permissions = new Permissions(ctx);

		permissionsErrors = permissions.acquire().toArray();

		if (!Utilities.include(permissionsErrors, Permissions.PermissionsError.NONE)) {
			Logger.e(TAG, "Permissions weren't acquired!");
		}

		getDittoWrapper().startShareTimer(Constants.SHARE_TIMER_DURATION);
	}

	/**
	 * disconnect is handed to Ditto.run rather than called directly. The null checks let end run
	 * after a begin that failed part way, and clearing the fields makes a second end skip them.
	 */
	@Override
	public void end() {
		Logger.i(TAG, "!!! SERVICE END !!!");

		getDitto().run(new Runnable() {
			@Override
			public void run() {			
					disconnect();
			}});

		getDitto().unregister(this);

		if (permissions != null) {
			if (!Utilities.include(permissions.release().toArray(), Permissions.PermissionsError.NONE)) {
				Logger.e(TAG, "Permissions weren't released!");
			}

			permissions = null;
		}

		if (screenCallback != null) {
			unregisterReceiver(screenCallback);

			screenCallback = null;
		}

		getDittoWrapper().stopShareTimer();
	}

	public Context getContext() {
		return getApplicationContext();
	}
	/**
	 * dittoApplication stays null unless the process's Application is a DittoApplication, and then
	 * this service is registered with it.
	 */
	private void setDittoApplication() {
		Application application = getApplication();
		dittoApplication = null;

		if (application instanceof DittoApplication) {
			dittoApplication = (DittoApplication) application;
			dittoApplication.setDittoService(this);
		}

	}
	@Override
	public boolean getIsServiceBound() {
		if (isServiceBound == null) isServiceBound = new AtomicBoolean(false);

		return isServiceBound.get();
	}
	@Override
	public void setIsServiceBound(boolean isBound) {
		if (isServiceBound == null) isServiceBound = new AtomicBoolean(false);

		isServiceBound.set(isBound);
	}

	/**
	 * This callback and those after it, through onShowNotification, forward to the application and
	 * are dropped when no DittoApplication was found.
	 */
	@Override
	public void wrapperChangedState(DittoWrapper wrapper, ConnectionState lastState, ConnectionState newState) {
		if (dittoApplication == null) return;

		dittoApplication.wrapperChangedState(wrapper, lastState, newState);
	}

	@Override
	public void gotConfigForRoomCode(String roomCode) {
		if (dittoApplication == null) return;

		dittoApplication.gotConfigForRoomCode(roomCode);
	}

	@Override
	public void gettingConfigForRoomCode(String roomCode) {
		if (dittoApplication == null) return;

		dittoApplication.gettingConfigForRoomCode(roomCode);
	}

	@Override
	public void roomCodeConfigError(RoomError error) {
		if (dittoApplication == null) return;

		dittoApplication.roomCodeConfigError(error);
	}

	@Override
	public void badIPAddress(DirectConnectError error) {
		if (dittoApplication == null) return;

		dittoApplication.badIPAddress(error);
	}

	@Override
	public void badQuickConnectCode(DirectConnectError error) {
		if (dittoApplication == null) return;

		dittoApplication.badQuickConnectCode(error);
	}

	@Override
	public void badQRCode(DirectConnectError error) {
		if (dittoApplication == null) return;

		dittoApplication.badQRCode(error);
	}

	@Override
	public void failsSSPNegotiation(DirectConnectError error) {
		if (dittoApplication == null) return;

		dittoApplication.failsSSPNegotiation(error);
	}

	@Override
	public void cacheLimitError(DirectConnectError error) {
		if (dittoApplication == null) return;

		dittoApplication.cacheLimitError(error);
	}

	@Override
	public void didStop() {
		Logger.i(TAG, "Did Stop");

		if (dittoApplication == null) {
			Logger.w(TAG, "Did Stop Without Application");
			return;
		}

		dittoApplication.didStop();
	}

	@Override
	public void didConnect() {
		if (dittoApplication == null) return;

		dittoApplication.didConnect();
	}

	@Override
	public void didNotConnect() {
		if (dittoApplication == null) return;

		dittoApplication.didNotConnect();
	}

	/**
	 * A network change is reported to the application as didNotConnect.
	 */
	@Override
	public void didNetworkChange() {
		if (dittoApplication == null) return;

		dittoApplication.didNotConnect();
	}

	@Override
	public void onEnterPassword() {
		if (dittoApplication == null) return;

		dittoApplication.onEnterPassword();
	}

	@Override
	public void onWantPassword() {
		if (dittoApplication == null) return;

		dittoApplication.onWantPassword();
	}

	@Override
	public void onLastActivity(long lastTime) {
		if (dittoApplication == null) return;

		dittoApplication.onLastActivity(lastTime);
	}

	@Override
	public void onUpdateRequirement(String updateString) {
		if (dittoApplication == null) return;

		dittoApplication.onUpdateRequirement(updateString);
	}

	@Override
	public void onShowNotification(DittoNotification dittoNotification) {
		if (dittoApplication == null) return;

		dittoApplication.onShowNotification(dittoNotification);
	}

	/**
	 * Capture callbacks go to the listener, not the application, and are dropped when none is set.
	 */
	@Override
	public void captureBegin() {
		Logger.i(TAG, "CAPTURE BEGIN");

		if (listener != null) {
			listener.captureBegin();
		}
	}

	@Override
	public void captureEnd() {
		Logger.i(TAG, "CAPTURE END");

		if (listener != null) {
			listener.captureEnd();
		}
	}

	@Override
	public void captureError() {
		Logger.i(TAG, "CAPTURE ERROR");

		if (listener != null) {
			listener.captureError();
		}
	}

	/**
	 * The first call creates the capture, makes it the wrapper's listener and connects it. A later
	 * call, while a capture exists, reconnects it only above Android 13 (TIRAMISU); below that it
	 * returns false and logs a failure.
	 */
	public boolean connect() {
		boolean success = false;

		if (dittoCapture == null) {
			dittoCapture = new DittoCapture(this, getContext());

			getDittoWrapper().setListener(dittoCapture);

			success = dittoCapture.connect();
		}
		else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
			success = dittoCapture.connect();
		}

		if (!success) {
			Logger.e(TAG, "Capture Connection Failure!");
		}

		return success;
	}

	public boolean disconnect() {
		return disconnect(true);
	}

	/**
	 * Steps run in order: optional capture disconnect, stop, end, wrapper listener back to the
	 * application, wrapper disconnect. Clearing dittoCapture makes the next connect build a new
	 * one. Returns false when there was no capture.
	 */
	public boolean disconnect(boolean disconnectCapture) {
		boolean success = false;

		if (dittoCapture != null) {
			if (disconnectCapture) {
				dittoCapture.disconnect();
			}

			dittoCapture.stopCapture();

			dittoCapture.end();

			getDittoWrapper().setListener(dittoApplication);

			getDittoWrapper().disconnect(true);

			dittoCapture = null;

			success = true;
		}

		return success;
	}

	@Override
	public DittoCapture getDittoCapture() {
		return dittoCapture;
	}

	@Override
	public Class<?> getDittoHandlerClass() {
		return DittoService.class;
	}

	@Override
	public DittoService getDittoService() {
		return this;
	}

	/**
	 * Handed to bound clients so they can reach this service instance through getService.
	 */
	public class DittoServiceBinder extends Binder {
		private static final String			TAG							= "DT-ServiceBinder";

		private DittoService				service;

		public DittoServiceBinder(DittoService service) {
			this.service = service;
		}

		public DittoService getService() {
			return service;
		}

	}
}
