/*
 * Abstract Application base that ties each process to a Ditto instance. onCreate clears the stored
 * room code and active fragment, registers for activity lifecycle callbacks and calls begin().
 * begin() builds the Ditto, registers this application with it, and creates either a DittoWrapper
 * or, in a process whose name contains "touchback", a DittoTouchback. Lifecycle callbacks track
 * one DittoActivity at a time; on successful registration it also becomes the
 * DittoApplicationListener to which wrapper and Ditto events are forwarded, and those events are
 * dropped while none is attached. Focus and screen flags, a queue of pending toast messages, and a
 * DittoLock behind the Lock-style methods are shared state; subclasses supply branding and role
 * through abstract getters.
 */
package com.ixverix.dittosenderlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixverix.javautilities.CpuUsage;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;

public abstract class DittoApplication extends Application implements DittoListener, DittoWrapperListener, PreferencesListener, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "DT-App";
    /**
     * True when the last turnScreen() found the display in any state other than off; starts true
     * in the constructor.
     */
    private AtomicBoolean screen;
    /**
     * Null until first set or read; onCreate resets it to null, and both accessors lazily create
     * it as false.
     */
    private AtomicBoolean isActivityFocused;
    /**
     * Backs lock(), unlock() and the other Lock-style methods, which all delegate here.
     */
    private DittoLock lock = new DittoLock();
    private Preferences preferences;
    private Ditto ditto;
    /**
     * At most one DittoActivity is tracked; setDittoActivity refuses to swap one non-null activity
     * for another.
     */
    private DittoActivity activity;
    /**
     * Set only when an activity registers successfully; reaching the wrapper refresh in
     * onActivityResumed requires it to be non-null.
     */
    private Class<?> activityClass;
    private DittoService service;
    private DittoWrapper wrapper;
    private DittoTouchback touchback;
    /**
     * The attached activity when its registration succeeded, otherwise null; every forwarding
     * callback returns early while it is null.
     */
    private DittoApplicationListener listener;
    /**
     * Self reference set in begin() and cleared in end(), so getDittoApplication() returns null
     * outside that window.
     */
    private DittoApplication application;
    /**
     * Last state passed to wrapperChangedState; the posted UI runnable reads it when it runs, not
     * when it was posted.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    // Messages queued while no activity was available to show them
    private ArrayList<String> messages = new ArrayList<>();

    public DittoApplication() {
        // The native library is loaded in the constructor, before onCreate and begin() run.
        System.loadLibrary("ssp-client");
        this.screen = new AtomicBoolean(true);
    }

    @Override
    public DittoCapture getDittoCapture() {
        return this.ditto.getDittoCapture();
    }

    @Override
    public DittoHandlerType getType() {
        return DittoHandlerType.DittoApplication;
    }

    @Override
    public void begin() {
        // The Ditto is built with this application, given this as listener and started before the
        // application registers itself with it.
        this.ditto = new Ditto(this);
        this.ditto.setListener(this);
        this.ditto.begin();
        Logger.i(TAG, "!!! APPLICATION BEGIN !!!");

        this.application = this;
        this.ditto.register(this);

        // The touchback process runs without a wrapper
        String processName = Utilities.getProcessName(this, android.os.Process.myPid());
        if (!processName.contains("touchback")) {
            this.wrapper = new DittoWrapper(getApplicationContext());
            this.wrapper.setListener(this);
            this.wrapper.setup();
            this.touchback = null;
        } else {
            this.wrapper = null;
            this.touchback = new DittoTouchback(getApplicationContext());
        }
    }

    @Override
    public void end() {
        // Tears down wrapper or touchback first, then unregisters the application and ends the
        // Ditto; every reference is nulled so begin() can rebuild them.
        Logger.i(TAG, "!!! APPLICATION END !!!");

        if (null != this.wrapper) {
            this.wrapper.end();
            this.wrapper = null;
        }

        if (null != this.touchback) {
            this.touchback.end();
            this.touchback = null;
        }

        this.ditto.unregister(this.application);
        this.application = null;

        this.ditto.end();
        this.ditto = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Room code and active fragment are cleared on every process start, so nothing from a
        // previous run is restored.
        this.preferences = new Preferences(this);
        this.preferences.setActiveFragment("");
        this.preferences.setRoomCode("");
        this.isActivityFocused = null;
        this.activityClass = null;
        this.ditto = null;
        this.activity = null;
        this.service = null;
        this.registerActivityLifecycleCallbacks(this);
        this.begin();
    }

    @Override
    public void onTerminate() {
        Logger.i(TAG, "!!! TERMINATE !!!");
        this.preferences.setActiveFragment("");
        this.preferences.setRoomCode("");
        this.end();
        this.unregisterActivityLifecycleCallbacks(this);
        super.onTerminate();
    }

    @Override
    public Looper getMainLooper() {
        return super.getMainLooper();
    }

    /**
     * Cases: same activity returns true with no change; a different non-null activity while one is
     * tracked returns false; null unregisters the current activity before storing null. After
     * storing, registration success decides whether the activity becomes listener, focused and
     * linked back, or the listener is cleared.
     */
    public boolean setDittoActivity(DittoActivity activity) {
        if (this.activity != activity) {
            // Refuse to replace one live activity with another
            if (null != this.activity && null != activity) {
                return false;
            }

            if (null == activity) {
                this.ditto.unregister(this.activity);
            }

            this.activity = activity;

            if (this.ditto.register(this.activity)) {
                // Logs the usage of each CPU core at the moment an activity registers
                // successfully.
                float[] cores = CpuUsage.readCores();
                for (int i = 0; i != cores.length; ++i)
                {
                    Logger.d(TAG, "Core @ " + i + " / " + cores.length + " = " + cores[i]);
                }
                
                this.activityClass = this.activity.getClass();
                this.listener = this.activity;
                this.setIsActivityFocused(true);
                this.activity.setDittoApplication(this);
            }
            else {
                this.listener = null;
            }
        }

        return true;
    }

    public void setDittoService(DittoService service) {
        boolean changed = false;

        if (null != this.service) {
            this.ditto.unregister(this.service);
            changed = true;
        }

        this.service = service;

        if (changed) {
            this.ditto.register(this.service);
        }
    }

    public void setIsActivityFocused(boolean isActivityFocused) {
        if (null == this.isActivityFocused) {
            this.isActivityFocused = new AtomicBoolean(false);
        }

        this.isActivityFocused.set(isActivityFocused);
    }

    /**
     * Reports false whenever no activity is tracked, regardless of the stored flag.
     */
    public boolean getIsActivityFocused() {
        if (null == this.isActivityFocused) {
            this.isActivityFocused = new AtomicBoolean(false);
        }

        if (null == this.activity) {
            return false;
        }

        return this.isActivityFocused.get();
    }

    public boolean getIsScreenTurnedOn() {
        return this.screen.get();
    }

    public boolean getIsScreenTurnedOff() {
        return !this.screen.get();
    }

    /**
     * Clears wrapper state, room code and active fragment first; with no tracked activity it stops
     * DittoService by intent, otherwise it asks the activity to stop the service and finishes it.
     * Always returns true.
     */
    public boolean stopFromNotification() {
        this.forgetEverything();
        this.getPreferences().setRoomCode("");
        this.getPreferences().setActiveFragment("");

        if (null == this.activity) {
            this.stopService(new Intent(this, DittoService.class));
            return true;
        }

        this.activity.stopService();
        this.activity.finish();

        return true;
    }

    /**
     * Returns false, leaving the screen flag unchanged, when there is no display or no listener.
     */
    public boolean turnScreen() {
        // NOTE: Make the app only turn the screen off if the screen is already off
        Display display = this.getDisplay();

        if (null == display) {
            return false;
        }

        if (null == this.listener) {
            return false;
        }

        // Any display state other than STATE_OFF, such as doze or unknown, counts as on and
        // notifies onTurnOnScreen.
        if (Display.STATE_OFF != display.getState()) {
            this.screen.set(true);
            this.listener.onTurnOnScreen();
        } else {
            this.screen.set(false);
            this.listener.onTurnOffScreen();
        }

        return true;
    }

    @Override
    public Display getDisplay() {
        // Uses the window manager's default display from the application context.
        WindowManager wm = (WindowManager)this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof DittoActivity) {
            DittoActivity dittoActivity = (DittoActivity) activity;

            // Only the first DittoActivity created is adopted; later ones are ignored until the
            // tracked one is destroyed.
            if (null == this.activity) {
                this.setDittoActivity(dittoActivity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (null == activity) {
            return;
        }

        try {
            // A DittoActivity resuming regains focus only if it is the tracked one.
            if (activity instanceof DittoActivity) {
                if (activity == this.activity) {
                    this.setIsActivityFocused(true);
                }
            } else {
                // NOTE: This section is for activities that steal focus from our main activity
                if (null != this.wrapper && null != this.activityClass) {
                    this.wrapper.refresh();

                    // NOTE: Catch up on any messages to the user that needed to be visually communicated
                    // while the user returned to an activity that's not our main activity...
                    for (int i = 0; i != this.messages.size(); ++i) {
                        this.showMessage(activity, this.messages.get(i));
                    }

                    this.messages.clear();
                }
            }
        }
        catch (Exception e) {
            // Exceptions are printed and not rethrown, so lifecycle dispatch continues.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof DittoActivity) {
            DittoActivity dittoActivity = (DittoActivity) activity;

            // Clearing focus here makes showMessage drop messages until the tracked activity
            // resumes.
            if (dittoActivity == this.activity) {
                // NOTE: Either we're being shutdown or the user moved focus to some other activity.
                this.setIsActivityFocused(false);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof DittoActivity) {
            DittoActivity dittoActivity = (DittoActivity) activity;

            if (dittoActivity == this.activity) {
                // Detaching on destroy frees the slot for the next DittoActivity that
                // onActivityCreated sees.
                this.setDittoActivity(null);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        // nop
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // nop
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // nop
    }

    /**
     * Does nothing unless the tracked activity is focused. With a non-null activity it posts a
     * long toast to that activity's UI thread, using R.layout.toast_layout with the text in
     * R.id.toast_message when inflation works; with a null activity the text is queued for
     * onActivityResumed.
     */
    public void showMessage(Activity activity, String message) {
        if (this.getIsActivityFocused()) {
            final Activity finalActivity = activity;
            final String finalText = message;

            if (null != finalActivity) {
                finalActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != finalActivity) {
                            try {
                                LayoutInflater inflater = finalActivity.getLayoutInflater();
                                Toast toast = Toast.makeText(finalActivity, finalText, Toast.LENGTH_LONG);
                                View layout = null;

                                if (null != inflater) {
                                    try {
                                        layout = inflater.inflate(R.layout.toast_layout, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // If inflation failed, layout stays null and the toast keeps its
                                // default view.
                                if (null != layout) {
                                    TextView textView = (TextView) layout.findViewById(R.id.toast_message);
                                    textView.setText(finalText);

                                    if (null != toast) {
                                        toast.setView(layout);
                                    }
                                }

                                if (null == toast) {
                                    return;
                                }

                                toast.show();
                            } catch (Exception e) {
                                e.printStackTrace();

                                // After any failure in the custom path, a plain toast is tried
                                // once more.
                                try {
                                    Toast.makeText(finalActivity, finalText, Toast.LENGTH_LONG).show();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    return;
                                }
                            }
                        }

                        Logger.e(TAG, "Toast failure: \"" + finalText + "\"");
                    }
                });
            } else {
                this.messages.add(finalText);
            }
        }
    }

    /**
     * Targets the tracked activity, so it never queues: the focus check fails whenever no activity
     * is tracked.
     */
    public void showMessage(String message) {
        if (this.getIsActivityFocused()) {
            this.showMessage(this.activity, message);
        }
    }

    @Override
    public void wrapperChangedState(DittoWrapper wrapper, ConnectionState previous, ConnectionState current) {
        // The field is updated before the equality check, so even a repeated state is recorded;
        // the UI update is only posted on a real change.
        this.connectionState = current;

        if (previous.equals(current))
            return;

        // Posting to the main looper makes updateUI run on the main thread.
        final Handler handler = new Handler(this.getDittoApplication().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != getDittoActivity()) {
                    DittoFragmentInterface fragment = getDittoActivity().getActiveFragment();
                    if (null != fragment) {
                        // Only an active ShareScreenFragment is updated; other fragments ignore
                        // connection state here.
                        if (Utilities.checkCompatibility(fragment.getDittoHandlerClass(), ShareScreenFragment.class)) {
                            ShareScreenFragment frag = (ShareScreenFragment) fragment;
                            frag.updateUI(connectionState, false, false);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void gotConfigForRoomCode(String roomCode) {
        // This and the following room-code and direct-connect callbacks forward to the listener
        // and drop the event while none is attached; the room code argument is not passed on.
        if (null == this.listener) {
            return;
        }

        this.listener.onGotConfigForRoomCode();
    }

    @Override
    public void gettingConfigForRoomCode(String roomCode) {
        if (null == this.listener) {
            return;
        }

        this.listener.onGettingConfigForRoomCode();
    }

    @Override
    public void roomCodeConfigError(RoomError error) {
        if (null == this.listener) {
            return;
        }

        this.listener.onRoomCodeConfigError(error);
    }

    @Override
    public void badIPAddress(DirectConnectError error) {
        if (null == this.listener) {
            return;
        }

        this.listener.onBadIPAddress(error);
    }

    @Override
    public void badQuickConnectCode(DirectConnectError error) {
        if (null == this.listener) {
            return;
        }

        this.listener.onBadQuickConnectCode(error);
    }

    @Override
    public void badQRCode(DirectConnectError error) {
        if (null == this.listener) {
            return;
        }

        this.listener.onBadQRCode(error);
    }

    @Override
    public void failsSSPNegotiation(DirectConnectError error) {
        if (null == this.listener) {
            return;
        }

        this.listener.onFailsSSPNegotiation(error);
    }

    @Override
    public void cacheLimitError(DirectConnectError error) {
        if (null == this.listener) {
            return;
        }

        this.listener.onCacheLimitError(error);
    }

    @Override
    public void didStop() {
        Logger.i(TAG, "Did Stop");
        if (null == this.listener) {
            Logger.w(TAG, "Did Stop Without Listener");
            return;
        }

        this.listener.onDidStop();
    }

    @Override
    public void onEnterPassword() {
        // Do nothing
    }

    @Override
    public void onWantPassword() {
        // Do nothing
    }

    @Override
    public void didConnect() {
        if (null == this.listener) {
            return;
        }

        this.listener.onDidConnect();
    }

    @Override
    public void didNotConnect() {
        if (null == this.listener) {
            return;
        }

        this.listener.onDidNotConnect();
    }

    @Override
    public void didNetworkChange() {
        // These four callbacks go to the tracked activity directly, so they still arrive when its
        // registration failed and the listener is null.
        if (null == this.activity) {
            return;
        }

        this.activity.didNetworkChange();
    }

    @Override
    public void onLastActivity(long seconds) {
        if (null == this.activity) {
            return;
        }

        this.activity.onLastActivity(seconds);
    }

    @Override
    public void onShowNotification(DittoNotification notification) {
        if (null == this.activity) {
            return;
        }

        this.activity.onShowNotification(notification);
    }

    @Override
    public void onUpdateRequirement(String requirement) {
        if (null == this.activity) {
            return;
        }

        this.activity.onUpdateRequirement(requirement);
    }

    @Override
    public void onGainedHandler(DittoHandler handler) {
        // Handler and thread gain and loss are only logged.
        Logger.i(TAG, "Gained a handler (" + Utilities.getIdentifier(handler) + ")...");
    }

    @Override
    public void onGainedThread(DittoThread thread) {
        Logger.i(TAG, "Gained a thread (" + Utilities.getIdentifier(thread) + ")...");
    }

    @Override
    public void onLostHandler(DittoHandler handler) {
        Logger.i(TAG, "Lost a handler (" + Utilities.getIdentifier(handler) + ")...");
    }

    @Override
    public void onLostThread(DittoThread thread) {
        Logger.i(TAG, "Lost a thread (" + Utilities.getIdentifier(thread) + ")...");
    }

    @Override
    public void onKill(DittoHandler handler) {
        // Do nothing
    }

    @Override
    public void onKill(DittoThread thread) {
        // Do nothing
    }

    @Override
    public void onHandlerRegistrationFailure(DittoHandler handler) {
        // Do nothing
    }

    @Override
    public void onThreadRegistrationFailure(DittoThread thread) {
        // Ignored while the activity is focused. Otherwise, when the failed thread's toString
        // matches DittoCapture's tag, saved state is cleared, the service stopped and the room
        // connection fragment shown; a null activity throws into the catch block.
        if (this.getIsActivityFocused()) {
            return;
        }

        if (DittoCapture.getTag().equals(thread.toString())) {
            try {
                this.forgetEverything();
                this.getDittoActivity().stopService();
                this.getDittoActivity().showRoomConnectionFragment(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onHandlerUnregistrationFailure(DittoHandler handler) {
        // Do nothing
    }

    @Override
    public void onThreadUnregistrationFailure(DittoThread thread) {
        // Do nothing
    }

    @Override
    public void lock() {
        // lock() and unlock() must be paired, as with any Lock.
        this.lock.lock();
    }

    @Override
    @Deprecated
    public void lockInterruptibly() throws InterruptedException {
        this.lock.lockInterruptibly();
    }

    @Override
    @Deprecated
    public boolean tryLock() {
        return this.lock.tryLock();
    }

    @Override
    @Deprecated
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        return this.lock.tryLock(time, unit);
    }

    @Override
    public void unlock() {
        this.lock.unlock();
    }

    @Override
    @Deprecated
    public Condition newCondition() {
        return this.lock.newCondition();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the renderer key triggers work: the wrapper is reset with the renderer string from
        // preferences and null for the other six arguments.
        Logger.v(TAG, "\"" + key + "\" changed!");
        if (null != key)
        {
            if (key.equals(Preferences.RENDERER_STRING_KEY)) {
                try {
                    // Use this renderer string...
                    this.getDittoWrapper().reset(null, null, null, null, null, null, this.getPreferences().getRendererString());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getVersionString() {
        // Formats name, version and build code into the version string resource.
        return getString(R.string.version_string, this.getName(), this.getVersion(), String.valueOf(Constants.BUILD_CODE));
    }

    public boolean getQR() {
        // Non-short-circuit & on two booleans; QR is on only if the constant allows it and the app
        // is not vanilla, so QR_USAGE true with vanilla true gives false.
        return Constants.QR_USAGE & !this.getVanilla();
    }

    public boolean getCustomization() {
        return Constants.CUSTOMIZATION_USAGE & !this.getVanilla();
    }

    protected String getName() {
        // The name comes from the subclass for its role, falling back to an error string resource
        // when null.
        String name = this.getName(this.getRole());

        if (null == name) {
            name = getString(R.string.error_empty_string);
        }

        return name;
    }

    public void forgetEverything() {
        Logger.i(TAG, "Forget Everything");
        try {
            // The default receiver selection is written before the wrapper forgets everything; an
            // exception in any step skips the rest, so a failed write also leaves the room code
            // uncleared.
            this.getDittoWrapper().writeToKeystore(Constants.RECEIVER_SELECTION_KEY, Constants.RECEIVER_SELECTION_VALUE_DEFAULT);

            this.getDittoWrapper().forgetEverything();
            this.getPreferences().setRoomCode("");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getReportLocation() {
        // The external storage root joined with the report path constant.
        return Environment.getExternalStorageDirectory() + File.separator + Constants.REPORT_PATH;
    }

    public String getSupportEmail() {
        // A non-empty support email from the wrapper's customization wins; otherwise the string
        // resource is used.
        DittoWrapper wrapper = this.getDittoWrapper();

        if (null != wrapper) {
            DittoCustomization customization = wrapper.getCustomization();

            if (null != customization) {
                String supportEmail = customization.getSupportEmail();
                if (null != supportEmail) {
                    if (!supportEmail.isEmpty()) {
                        return supportEmail;
                    }
                }
            }
        }

        return this.getString(R.string.support_email);
    }

    public String getUUIDHistory() {
        // Returns an empty string when preferences or history are null or empty, never null.
        Preferences pref = this.getPreferences();

        if (null != pref) {
            String history = pref.getUUIDHistory();

            if (null != history) {
                if (!history.isEmpty()) {
                    return history;
                }
            }
        }

        return "";
    }

    /**
     * Always the base activity class. getDittoActivityClass() instead reports the attached
     * activity's class.
     */
    public Class<?> getActivityClass() {
        return DittoActivity.class;
    }

    public int getNotificationColor() {
        // Default blue unless a wrapper exists, the app is not vanilla and a customization is
        // present; then the branding background begin colour is parsed.
        if (null == this.wrapper) {
            return ContextCompat.getColor(this, R.color.color_ditto_blue);
        }

        if (!this.getVanilla()) {
            DittoCustomization customization = this.wrapper.getCustomization();

            if (null == customization) {
                return ContextCompat.getColor(this, R.color.color_ditto_blue);
            }

            return Utilities.parseColor(this, customization.getBrandingBackgroundColorBegin());
        }

        return ContextCompat.getColor(this, R.color.color_ditto_blue);
    }

    public Preferences getPreferences() {
        return this.preferences;
    }

    public Ditto getDitto() {
        return this.ditto;
    }

    public DittoActivity getDittoActivity() {
        return this.activity;
    }

    public Class<?> getDittoActivityClass() {
        return this.activityClass;
    }

    public DittoApplication getDittoApplication() {
        return this.application;
    }

    public DittoService getDittoService() {
        return this.service;
    }

    public DittoWrapper getDittoWrapper() {
        return this.wrapper;
    }

    @Override
    public Class<?> getDittoHandlerClass() {
        return DittoApplication.class;
    }

    /**
     * True disables QR, customization and the branded notification colour.
     */
    protected abstract boolean getVanilla();
    protected abstract String getInvalidReceiver();
    protected abstract String getStoppedReceiver();
    protected abstract String getDisconnectedReceiver();
    protected abstract Integer getNotificationIcon();
    /**
     * The role chosen here is passed to getName(DittoRole) by getName().
     */
    protected abstract DittoRole getRole();
    protected abstract String getName(DittoRole role);
    protected abstract String getVersion();
    protected abstract String getAddress();
    protected abstract Spanned getAbout();
    protected abstract Drawable getLogo();
}
