/*
 * Base FragmentActivity for the sender side: it keeps one screen fragment at a time in the
 * fragment slot, passes service, connection and network events from the Ditto singleton on to
 * whichever fragment is active, and drives the start-streaming flow. That flow is a chain of
 * callbacks. onStartStreamingClicked asks for audio permission, then for screen-capture consent
 * through startActivityForResult, then on SDKs above 33 for a foreground-service permission, and
 * each answer re-enters onStartStreamingClicked until the state allows bindOrStartService. begin
 * and end set up and tear down the network trackers and the window-callback wrapper. The toolbar
 * stays hidden behind that wrapper until a long press shows it.
 */
package com.ixverix.dittosenderlib;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.StrictMode;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixverix.dittobarcodes.BarcodeReader;
import com.ixverix.dittobarcodes.HuaweiBarcodeReader;
import com.ixverix.dittobarcodes.QRCode;
import com.ixverix.dittoreports.ReportGraph;
import com.ixverix.dittosenderlib.ui.Alert;
import com.ixverix.dittosenderlib.ui.AlertListener;
import com.ixverix.dittosenderlib.ui.AlertShower;
import com.ixverix.dittosenderlib.ui.AlertShowerListener;
import com.ixverix.dittosenderlib.ui.SimpleAlert;
import com.ixverix.javautilities.StatsCaptureReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements every listener interface itself, so the Ditto objects, fragments, alerts and gesture
 * detector all call back into this one instance; subclasses provide only setContentView.
 */
public abstract class DittoActivity extends
        FragmentActivity
        implements
        DittoWindowCallbackListener,
        DittoApplicationListener,
        DittoServiceListener,
        DittoFragmentListener,
        com.ixverix.dittosenderlib.DittoFragmentShower,
        ServiceBinder,
        NetworkStatusListener,
        AlertListener,
        GesturesListener,
        Toolbar.OnMenuItemClickListener,
        ActionBar.OnMenuVisibilityListener
{
    //** statics **
    public static final String QRCODE_RESULT = "SCAN_RESULT";


    //** tag **
    private static final String TAG = "DT-Activity";


    //** private classes **
    private class DittoServiceConnector implements ServiceConnection
    {
        //** tag **
        private static final String TAG = "DT-ServeConnect";

        //** locals **
        private DittoActivity owner;

        //** init **
        public DittoServiceConnector(DittoActivity owner) {
            // The owner is the activity whose bound flag and application get updated when the
            // system reports the binding; a null owner makes both callbacks return without doing
            // anything.
            this.owner = owner;
        }//end constructor

        //** is override **
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if(this.owner == null) {
                // done.
                return;
            }//end if

            // The cast only works when the binder is DittoService's own local binder; any other
            // IBinder type throws ClassCastException here.
            DittoService.DittoServiceBinder serviceBinder = (DittoService.DittoServiceBinder)binder;
            DittoService dittoService = serviceBinder.getService();
            // The bound flag is set before the application check, so it turns true even when no
            // DittoApplication is attached to receive the service.
            this.owner.setIsServiceBound(true);
            if(this.owner.getDittoApplication() != null) {
                this.owner.getDittoApplication().setDittoService(dittoService);
                if(this.owner.getDittoWrapper() != null) {
                    Logger.v(TAG,"Bound to Ditto Service ("+this.owner.getDittoWrapper().getState().name()+")");

                    // When the wrapper is already CONNECTED at bind time, any frames the capture
                    // object holds are flushed with true, so streaming carries on with the freshly
                    // bound service.
                    if(
                            this.owner.getDittoWrapper().getState().equals(ConnectionState.CONNECTED)
                    ) {
                        if(this.owner.getDittoCapture() != null) {
                            this.owner.getDittoCapture().flushFrames(true);
                        }//end if
                    }//end if
                }//end if
            }//end if
            //else null application when service bound.
        }//end onServiceConnected

        //** is override **
        @Override
        public void onServiceDisconnected (ComponentName name) {
            if(this.owner == null) {
                // done.
                return;
            }//end if

            // Android calls onServiceDisconnected only when the bound service's process goes away
            // unexpectedly, not after unbindService, so this path covers a lost service;
            // unbindService clears the flag separately.
            Logger.v(TAG,"Unbound from Ditto Service ("+this.owner.getDittoWrapper().getState().name()+")");
            this.owner.setIsServiceBound(false);
        }//end onServiceDisconnected
    }//end class


    //* private classes ***
    private static class DittoFragmentShower extends Handler
    {
        //** tag **
        private static final String TAG = "DT-FragShower";

        //** locals **
        @NonNull private final DittoActivity activity;
        /**
         * Posts a fragment swap to the Handler's Looper so the transaction runs on a later pass of
         * the loop, not inside the caller's stack. The no-argument Handler constructor binds to
         * the calling thread's Looper and throws if that thread has none, so showFragment must be
         * called from a looper thread, normally the UI thread.
         */
        @NonNull private final DittoFragmentInterface fragment;

        //** init **
        public DittoFragmentShower(@NonNull DittoActivity activity, @NonNull DittoFragmentInterface fragment) {
            super();
            this.activity = activity;
            this.fragment = fragment;
        }//end constructor

        //** post **
        public void post() {
            // Each post creates a new Runner holding the same activity and fragment, so posting
            // twice would run the swap twice.
            super.post(
                    new Runner(this.activity,this.fragment)
            );
        }//end post

        //** private classes **
        private class Runner implements Runnable
        {
            //** locals **
            @NonNull private final DittoActivity activity;
            /**
             * Runner is an inner class of the Handler but keeps its own copies of the activity and
             * fragment, which the retry lambdas reach as Runner.this.fragment.
             */
            @NonNull private final DittoFragmentInterface fragment;

            //** init **
            public Runner(@NonNull DittoActivity activity, @NonNull DittoFragmentInterface fragment) {
                super();
                this.activity = activity;
                this.fragment = fragment;
            }//end runner

            //** is runnable **
            @Override
            public void run() {
                // The swap happens in two steps: end and remove the current fragment, then replace
                // the slot with the new one and make it active. Either step can fail, and then it
                // is retried later through Ditto.
                FragmentManager fragmentManager;
                Fragment startFragment;

                // set local.
                fragmentManager = this.activity.getSupportFragmentManager();
                // Without a fragment manager nothing can be swapped, and nextFragment stays set by
                // showFragment.
                if(fragmentManager == null) {
                    // done.
                    return;
                }//end if

                // remove fragment.
                try {
                    // The active fragment is read from the activity at run time, not when the swap
                    // was posted, so a swap that another queued Runner already finished is seen
                    // here and removed.
                    startFragment = ((Fragment)this.activity.getActiveFragment());
                    if(startFragment != null) {
                        if(startFragment instanceof DittoHandler) {
                            ((DittoHandler)startFragment).end();
                        }//end if
                        // executePendingTransactions before the remove flushes any earlier queued
                        // commit, and the call after it makes the remove take effect at once.
                        // commitAllowingStateLoss lets the commit go through even after
                        // onSaveInstanceState, where a plain commit throws IllegalStateException.
                        try {
                            fragmentManager.executePendingTransactions();
                            fragmentManager.beginTransaction().remove(startFragment).commitAllowingStateLoss();
                            fragmentManager.executePendingTransactions();
                        }//end try
                        catch(Exception removeError) {
                            // On a failed removal the same fragment is shown again later:
                            // Ditto.run moves the work off this call, and runOnUiThread brings it
                            // back to the UI thread, where showFragment posts a fresh Runner.
                            removeError.printStackTrace();

                            // retry showing the fragment later.
                            Ditto.getInstance().run(
                                    new Runnable() {
                                        //** is runnable **
                                        @Override
                                        public void run() {
                                            // The retry only runs while the application reports
                                            // the activity as focused; when it is not focused the
                                            // retry does nothing, and onResume later restores the
                                            // saved fragment type instead.
                                            if(Ditto.getInstance().getDittoApplication().getIsActivityFocused()) {
                                                Ditto.getInstance().getDittoActivity().runOnUiThread(
                                                        new Runnable() {
                                                            //** is runnable **
                                                            @Override
                                                            public void run() {
                                                                // The retry goes through whichever activity Ditto
                                                                // holds at that moment, which may be a newer
                                                                // instance than this.activity.
                                                                Ditto.getInstance().getDittoActivity().showFragment(Runner.this.fragment);
                                                            }//end run
                                                        }//end runnable
                                                );
                                            }//end if
                                        }//end run
                                    }//end runnable
                            );

                            // done.
                            return;
                        }//end catch
                    }//end if
                    // showFragment never posts a null fragment, so on the shown call path this
                    // branch always runs.
                    if(this.fragment != null) {
                        try {
                            fragmentManager.executePendingTransactions();
                            // replace puts the new fragment into R.id.fragment_slot and removes
                            // anything still in that container, with no tag, so the fragment can
                            // only be found again through activeFragment.
                            fragmentManager.beginTransaction().replace(R.id.fragment_slot, ((Fragment) this.fragment), null).commitAllowingStateLoss();
                            fragmentManager.executePendingTransactions();
                        }//end try
                        catch(Exception addError) {
                            addError.printStackTrace();

                            // retry showing the fragment later.
                            Ditto.getInstance().run(
                                    new Runnable() {
                                        //** is runnable **
                                        @Override
                                        public void run() {
                                            if(Ditto.getInstance().getDittoApplication().getIsActivityFocused()) {
                                                Ditto.getInstance().getDittoActivity().runOnUiThread(
                                                        new Runnable() {
                                                            //** is runnable **
                                                            @Override
                                                            public void run() {
                                                                Ditto.getInstance().getDittoActivity().showFragment(Runner.this.fragment);
                                                            }//end run
                                                        }//end runnable
                                                );
                                            }//end if
                                        }//end run
                                    }//end runnable
                            );

                            // done.
                            return;
                        }//end catch

                        // setActiveFragment wires the listener and calls onShow before begin runs,
                        // so the fragment's begin can already rely on this activity as its
                        // listener.
                        this.activity.setActiveFragment(this.fragment);
                        this.fragment.begin();
                    }//end if
                    else {
                        this.activity.setActiveFragment(this.fragment);
                    }//end else
                }//end try
                catch(Exception fragmentError) {
                    // Any other failure, such as a ClassCastException from a fragment that is not
                    // a Fragment, is only printed and is not retried.
                    fragmentError.printStackTrace();
                }//end catch
            }//end run
        }//end runner
    }//end class


    //** private variables **
    private Alert about;

    /**
     * Set by setDittoApplication; it stays null when the process's Application object is not a
     * DittoApplication.
     */
    private DittoApplication dittoApplication;

    /**
     * True from the end of onResume until onUserLeaveHint or onPause clears it.
     */
    private AtomicBoolean isForeground;
    /**
     * Whether the foreground media-projection service may be started. On SDK 33 and below it is
     * set true at create time. Above 33 it turns true only once
     * FOREGROUND_SERVICE_MEDIA_PROJECTION is seen granted, and stopService, captureEnd and
     * captureError clear it again.
     */
    private AtomicBoolean canForeground;
    /**
     * Last ethernet state reported to updateNetworkStatus, read through getEthernet.
     */
    private AtomicBoolean ethernet;

    /**
     * Created on demand by bindOrStartService. On SDK 33 and below it is reused across binds;
     * above 33 unbindService drops it so that each bind gets a new connector.
     */
    private DittoServiceConnector serviceConnection;
    /**
     * Not set by commonOnCreate; both accessors create it on first use, so it starts out false.
     */
    private AtomicBoolean isServiceBound;

    /**
     * After setActiveFragment it is the same object as activeFragment. begin resets it to null,
     * and every event relay below drops its event while it is null.
     */
    private DittoActivityListener listener;
    /**
     * Fragment requested by showFragment but not yet active. setActiveFragment clears it only when
     * a fragment of the same DittoFragmentType becomes active.
     */
    private DittoFragmentInterface nextFragment;

    /**
     * Each of these three fields holds the fragment instance last announced through its Begin or
     * End callback. Their setters only log and rewire the listener when the instance changes.
     */
    private ReceiverSelectionFragment receiverSelectionFragment;
    private RoomConnectionFragment roomConnectionFragment;
    private ShareScreenFragment shareScreenFragment;

    /**
     * Created by begin only when the about text is non-empty; while it is null, onTouch ignores
     * all touches, so the long press that shows the toolbar is unavailable.
     */
    private Gestures gestures;
    /**
     * A detached Toolbar used on SDK 23 and below as the action bar while the real toolbar is
     * hidden; toolbarHide installs it there instead of null.
     */
    private Toolbar fakeToolbar;

    /**
     * Captured by onMenuOpened and set to null by item handlers that close the menu.
     * onMenuVisibilityChanged uses null or non-null to choose between hiding the toolbar at once
     * and restarting its timer.
     */
    private Menu menu;

    /**
     * Mirrors whether startGatheringReports last succeeded without a later successful
     * stopGatheringReports.
     */
    private boolean isCapturingStats;

    /**
     * Wrapper installed as the window callback so touches and keys reach this activity; begin and
     * toolbarHide install it and end and toolbarShow remove it.
     */
    private DittoWindowCallback dittoWindowCallback;
    /**
     * The callback the window had before the wrapper was installed, kept so that it can be
     * restored.
     */
    private Window.Callback androidWindowCallback;

    /**
     * Self reference used by anonymous classes that need this activity as a Context.
     */
    private DittoActivity that;
    private NetworkStatus networkStatus;

    private NetworkStatusReceiver networkReceiver;

    private AtomicInteger networkChanges;

    /**
     * Alerts queued by cacheAlert; onWindowFocusChanged shows and clears them when the window
     * regains focus. begin replaces the list, which discards anything still queued.
     */
    private LockableList<AlertShower> alerts;

    /**
     * Screen-capture state for the streaming flow. The manager is set just before consent is
     * requested, and the data and result code come from that consent. stopService, captureEnd and
     * captureError clear all three.
     */
    private MediaProjectionManager projectionManager;
    private Intent projectionData;
    private int projectionResultCode;

    /**
     * Counts open network-error dialogs so that at most one shows at a time; the dialog's OK
     * button decrements it.
     */
    private int dialog_count = 0;


    //** abstract **
    protected abstract void setContentView();


    //** protected variables **
    protected FrameLayout root;
    /**
     * The container that DittoFragmentShower replaces; found by begin and set to null by end.
     */
    protected FrameLayout slot;
    /**
     * Fragment currently in the slot, set only through setActiveFragment; checkActiveFragmentClass
     * and back handling read it.
     */
    protected DittoFragmentInterface activeFragment;


    //** lifecycle **
    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs. getIntent still returns the intent that created the activity, because
        // setIntent is not called.
        super.onNewIntent(intent);
        Logger.v(TAG,"onNewIntent = "+Utilities.getIdentifier(intent));
    }//end onNewIntent

    /**
     * Both onCreate overloads lead to the same commonOnCreate; the PersistableBundle overload is
     * only called by the system for activities declared with persistable mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.commonOnCreate(savedInstanceState);
    }//end onCreate

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        this.commonOnCreate(savedInstanceState, persistentState);
    }//end onCreate

    @Override
    protected void onDestroy() {
        // Detaching from the application and calling end here matters when the activity is
        // destroyed without finish, as finish already runs end itself.
        Logger.i(TAG,"!!! DESTROY !!!");

        if(this.dittoApplication != null) {
            // stop listening for events.
            this.dittoApplication.setDittoActivity(null);
        }//end if

        // A destroy without finish (such as a configuration change) still undoes begin().
        this.end();

        super.onDestroy();
    }//end onDestroy

    /**
     * Variant for the plain onCreate, passing no persistent state.
     */
    private void commonOnCreate(Bundle savedInstanceState) {
        this.commonOnCreate(savedInstanceState, null);
    }//end commonOnCreate

    /**
     * Order matters here: the application must be attached and the layout inflated before the
     * locals are reset, and begin must come after the reset so it finds networkStatus and
     * networkReceiver null and creates them fresh.
     */
    private void commonOnCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        Logger.v(TAG,"onCreate = "+Utilities.getIdentifier(this.getIntent()));

        // Registers this activity with the application. The boolean result is ignored, so creation
        // carries on even if the application refuses it.
        this.setDittoApplication();
        // The subclass layout must hold R.id.root, R.id.fragment_slot and R.id.toolbar, which
        // begin and the toolbar methods look up.
        this.setContentView();

        // reset locals.
        this.ethernet = new AtomicBoolean(false);
        // canForeground always starts false here and is only raised further down for SDK 33 and
        // below.
        this.canForeground = new AtomicBoolean(false);
        this.isForeground = new AtomicBoolean(false);
        // Dropping the connection reference means a recreated activity builds a new
        // DittoServiceConnector on its next bind.
        this.serviceConnection = null;
        this.activeFragment = null;
        this.nextFragment = null;
        this.about = null;
        this.that = this;
        this.networkStatus = null;
        this.networkReceiver = null;
        this.projectionManager = null;
        this.projectionData = null;
        this.projectionResultCode = 0;
        this.menu = null;
        this.isCapturingStats = false;

        // begin needs the view tree from setContentView and the nulled trackers from the reset
        // above.
        this.begin();

        // Lifts all StrictMode thread-policy checks for the thread running onCreate, normally the
        // main thread, so disk or network work done there is not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            this.fakeToolbar = new Toolbar(this);
        }//end if
        else {
            this.fakeToolbar = null;
        }//end else

        // TIRAMISU is SDK 33, so only SDK 34 and up must first be granted
        // FOREGROUND_SERVICE_MEDIA_PROJECTION before canForeground turns true.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            Logger.w(TAG, "Foreground Media Projector Service Permission Needed");
        }//end if
        else {
            Logger.w(TAG, "Foreground Media Projector Service Permission Unneeded");
            this.canForeground.set(true);
        }//end else
    }//end commonOnCreate


    //** public methods **
    public void setActiveFragment(DittoFragmentInterface activeFragment) {
        // A null fragment is still stored, so both activeFragment and listener become null and
        // later events are dropped.
        if(activeFragment == null) {
            Logger.w(TAG,"New null active fragment...");
        }//end if
        else {
            // The fragment gets this activity as its listener before onShow, so it can call back
            // while showing.
            activeFragment.setListener(this);
            activeFragment.onShow();

            // Example: after showShareScreenFragment, nextFragment has type SHARE_SCREEN. If a
            // RoomConnectionFragment becomes active instead, the types differ and the share-screen
            // request stays pending.
            if(this.nextFragment != null && activeFragment.getDittoFragmentType().equals(this.nextFragment.getDittoFragmentType())) {
                this.nextFragment = null;
            }//end if
        }//end else

        // listener is set to the same object, so the event relays always target the active
        // fragment.
        this.activeFragment = activeFragment;
        this.listener = activeFragment;
    }//end setActiveFragment

    //** is touchable listener override **
    @Override
    public void onTouch(MotionEvent event) {
        // While the about alert is open, touches are not passed to the gesture detector, so a long
        // press cannot show the toolbar over it.
        if(about != null) {
            // done.
            return;
        }//end if

        // is started?
        if(this.gestures == null) {
            // done.
            return;
        }//end if

        // any touch event?
        if(event == null) {
            // done.
            return;
        }//end if

        // The detector turns the event into LONG_PRESS or SHORT_PRESS callbacks on onGesture.
        this.gestures.onTouchEvent(event);
    }//end onTouch


    //** permission results **
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request code is the continuation of a flow started elsewhere: WRITE_CODE comes from
        // the start_gathering_reports menu item, AUDIO_RECORD_CODE from onStartStreamingClicked,
        // and the foreground code from onActivityResult.
        boolean failure;
        int i;
        boolean needsForeground;
        boolean needsStart;
        boolean mainConditionsMet;

        try {
            // init.
            failure = true;

            // what is requested?
            if(requestCode == Constants.WRITE_CODE) {
                // The bound is checked against both arrays because a cancelled request delivers
                // empty arrays; only the first matching granted entry is handled.
                for(i=0; i!=permissions.length && i<grantResults.length; i++) {
                    if(Utilities.checkEquality(permissions[i],Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        grantResults[i]==PackageManager.PERMISSION_GRANTED
                    ) {
                        // Mirrors the start_gathering_reports menu path. A directory that cannot
                        // be created is only logged, and gathering is still attempted.
                        String location = this.getDittoApplication().getReportLocation();
                        // Let's create the directory now that we have permission
                        File locationDir = new File(location);
                        if (!locationDir.exists()) {
                            boolean created = locationDir.mkdirs();
                            if (created) {
                                // Created
                                Logger.i(TAG, "Report directory \"" + location + "\" created!");
                            } else {
                                Logger.e(TAG, "Report directory \"" + location + "\" not created!");
                            }
                        } else {
                            Logger.d(TAG, "Report directory \"" + location + "\" exists!");
                        }
                        this.getDittoWrapper().clearReports();
                        if(this.getDittoWrapper().startGatheringReports(this.getDittoApplication().getReportLocation())) {
                            this.isCapturingStats = true;
                            this.getDittoApplication().showMessage(this.getString(R.string.started_gathering_reports));
                            // Clearing menu before closeOptionsMenu makes onMenuVisibilityChanged
                            // hide the toolbar at once instead of restarting its timer.
                            this.menu = null;
                            this.closeOptionsMenu();

                            failure = false;
                        }//end if
                        // The loop stops at the first granted write permission even when gathering
                        // failed; failure then stays true and the error alert below is shown.
                        break;
                    }//end if
                }//end for
            }//end if
            else if(requestCode == Constants.AUDIO_RECORD_CODE) {
                // Computed before the grant is looked at. Having no projection manager and no
                // foreground permission means the flow has not yet reached consent, so a grant
                // here just restarts onStartStreamingClicked.
                needsForeground = (this.projectionManager == null && !this.canForeground.get());
                needsStart = false;

                for(i=0; i!=permissions.length && i<grantResults.length; i++) {
                    if(Utilities.checkEquality(permissions[i],Manifest.permission.RECORD_AUDIO) &&
                            grantResults[i]==PackageManager.PERMISSION_GRANTED
                    ) {
                        Logger.w(TAG, "Audio Record Permission Granted");

                        // needsStart is only raised on a grant; a denial leaves it false and the
                        // code after the loop resets the share-screen UI.
                        if(needsForeground) {
                            needsStart = true;
                            failure = false;
                        }//end if
                        else {
                            // connected?
                            mainConditionsMet = false;
                            if(this.getDittoService() != null) {
                                if(this.getDittoService().connect()) {
                                    mainConditionsMet = true;
                                }//end if
                            }//end if
                            if(!mainConditionsMet) {
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                                    mainConditionsMet = true;
                                }//end if
                            }//end if
                            if(mainConditionsMet) {
                                failure = false;
                                // bindService completes asynchronously, so the service is often
                                // still missing right after bindOrStartService, and the connect
                                // call is then skipped.
                                if(this.getDittoService() == null) {
                                    this.bindOrStartService();
                                    if(this.getDittoService() != null) {
                                        this.getDittoService().connect();
                                    }//end if
                                }//end if
                            }//end if
                        }//end else

                        break;
                    }//end if
                }//end for

                // Example: first tap with audio denied leaves needsForeground true and needsStart
                // false, so an active ShareScreenFragment is set back to DISCONNECTED; a grant
                // instead re-enters onStartStreamingClicked with a null fragment.
                if(needsForeground) {
                    if(needsStart) {
                        onStartStreamingClicked(null);
                    }//end if
                    else {
                        if(this.checkActiveFragmentClass(ShareScreenFragment.class)) {
                            ((ShareScreenFragment) this.activeFragment).updateUI(ConnectionState.DISCONNECTED);
                        }//end if
                    }//end else
                }//end if
            }//end elif
            else if(requestCode == Constants.REQUEST_MEDIA_PROJECTION_FOREGROUND_CODE && Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                for (i = 0; i != permissions.length && i < grantResults.length; i++) {
                    if (Utilities.checkEquality(permissions[i], Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION) &&
                            grantResults[i] == PackageManager.PERMISSION_GRANTED
                    ) {
                        Logger.w(TAG, "Foreground Media Projector Service Permission Granted");
                        this.canForeground.set(true);

                        failure = false;
                        break;
                    }//end if
                }//end for

                // Reads the flag rather than the loop result, so if the flag was already true from
                // earlier the flow continues even without a grant in this result.
                if(this.canForeground.get()) {
                    onStartStreamingClicked(null);
                }//end if
            }//end elif


            // A failed foreground-permission request only logs; a failed audio request also stops
            // the service, which clears all projection state.
            if(failure) {
                Logger.e(TAG,"Permission request failure ("+requestCode+")!");

                if(requestCode == Constants.WRITE_CODE) {
                    // AlertShower is a Runnable, and runOnUiThread runs it at once when this
                    // callback is already on the UI thread.
                    this.runOnUiThread(
                            new AlertShower(
                                    this.getDittoActivity().getSupportFragmentManager(),
                                    "START_GATHERING_REPORTS_FAIL",
                                    this.getString(R.string.stats_error),
                                    this.getString(R.string.start_gathering_reports_failure),
                                    ContextCompat.getColor(this.getDittoActivity(), R.color.color_error),
                                    null,
                                    this.getString(R.string.okay),
                                    "",
                                    false
                            )
                    );
                }//end if
                else if(requestCode == Constants.AUDIO_RECORD_CODE) {
                    this.runOnUiThread(
                            new AlertShower(
                                    this.getDittoActivity().getSupportFragmentManager(),
                                    "AUDIO_RECORD_PERMISSION_ACQUIRE_FAIL",
                                    this.getString(R.string.permission_error),
                                    this.getString(R.string.audio_record_permission_acquire_fail),
                                    ContextCompat.getColor(this.getDittoActivity(), R.color.color_error),
                                    null,
                                    this.getString(R.string.okay),
                                    "",
                                    false
                            )
                    );

                    this.stopService();
                }//end elif
            }//end if
            else {
                Logger.d(TAG,"Permission request success ("+requestCode+")!");
            }//end else
        }//end try
        catch(Exception e) {
            e.printStackTrace();
        }//end catch

        // super is called after the handling, whatever happened above, so fragments still receive
        // the result through FragmentActivity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }//end method


    //** activity result **
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // failure only selects the log level; super.onActivityResult is called either way.
        boolean failure;


        Logger.v(TAG,"onActivityResult = "+ Utilities.getIdentifier(data));

        failure = true;
        try {
            // A scan result is only delivered when data is present and a RoomConnectionFragment is
            // active; the QRCode is read from the SCAN_RESULT extra.
            if (requestCode == Constants.BARCODE_READER_CODE) {
                if(data != null) {
                    if(this.checkActiveFragmentClass(RoomConnectionFragment.class)) {
                        if (((RoomConnectionFragment) this.activeFragment).onBarcodeRead((QRCode) (data.getParcelableExtra(QRCODE_RESULT)))) {
                            failure = false;
                        }//end if
                    }//end if
                }//end if
            }//end if
            else if (requestCode == Constants.REQUEST_MEDIA_PROJECTION_CODE) {
                // A null projectionManager means this class has no pending consent request, so the
                // result goes to DittoCapture with the service listener set first; if DittoCapture
                // rejects the result, the service is stopped.
                if(this.projectionManager == null) {
                    if(this.getDittoService() != null) {
                        this.getDittoService().setListener(this);
                    }//end if
                    if(this.getDittoCapture() != null) {
                        if(this.getDittoCapture().onActivityResult(requestCode,resultCode,data)) {
                            failure = false;
                        }//end if
                        else {
                            this.stopService();
                        }//end else
                    }//end if
                }//end if
                else {
                    // The consent result is stored so bindOrStartService and the service can use
                    // it; onStartStreamingClicked also carries it across its own stopService call.
                    this.projectionData = data;
                    this.projectionResultCode = resultCode;

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                        // Above SDK 33 a permission that is already granted continues straight
                        // away; otherwise the request's answer arrives in
                        // onRequestPermissionsResult, which then calls onStartStreamingClicked
                        // itself.
                        if(ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION) == PackageManager.PERMISSION_GRANTED) {
                            Logger.w(TAG, "Foreground Media Projector Service Permission Pregranted Upon Activity Result");
                            this.canForeground.set(true);
                        }//end if
                        else {
                            ActivityCompat.requestPermissions(
                                    this,
                                    new String[]{Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION},
                                    Constants.REQUEST_MEDIA_PROJECTION_FOREGROUND_CODE
                            );
                        }//end else
                    }//end if
                    else {
                        Logger.w(TAG, "Foreground Media Projector Service Permission Unneeded Upon Activity Result");
                        this.canForeground.set(true);
                    }//end else

                    // Re-enters the flow with a null fragment; with canForeground true the else
                    // branch there binds or starts the service.
                    if (this.canForeground.get()) {
                        onStartStreamingClicked(null);
                        failure = false;
                    }//end if
                }//end else
            }//end elif
            else if (requestCode == Constants.REPORT_GRAPH_CODE) {
                // nothing to do.
                failure = false;
            }//end elif
        }
        catch(Exception error) {
            error.printStackTrace();
        }//end catch

        // Example: a consent result with projectionManager null and DittoCapture returning false
        // logs an error, but it still reaches super, as in the success case.
        if(failure) {
            Logger.e(TAG,"Activity result failure ("+requestCode+" "+resultCode+")!");
            super.onActivityResult(requestCode,resultCode,data);
        }//end if
        else {
            Logger.d(TAG,"Activity result success ("+requestCode+" "+resultCode+")!");
            super.onActivityResult(requestCode, resultCode, data);
        }//end else
    }//end method


    //** focus **
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only gaining focus is handled; cached alerts wait for the next gain.
        AlertShower alert;


        if(!hasFocus) {
            return;
        }//end if

        // lock.
        this.alerts.lock();

        // show any cached alerts.
        try {
            // Nulls are skipped, each alert is posted to the UI thread, and the list is cleared
            // afterwards, all between lock and unlock, so a cacheAlert from another thread cannot
            // add to it mid-flush.
            for(int i=0; i!=this.alerts.size(); i++) {
                alert = this.alerts.get(i);
                if(alert == null) {
                    // skip.
                    continue;
                }//end if
                this.runOnUiThread(alert);
            }//end for

            // clear.
            this.alerts.clear();
        }//end try
        catch(Exception e) {
            e.printStackTrace();
        }//end catch
        finally {
            // unlock.
            this.alerts.unlock();
        }//end finally
    }//end onWindowFocusChanged


    //** menu **
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Always returns true so the menu is shown; an inflation or lookup error is only printed,
        // and whatever was set up before the error remains.
        try {
            this.getMenuInflater().inflate(R.menu.toolbar_menu, menu);

            // report usage?
            if (!Constants.REPORTS_USAGE || !Constants.STATS_CAPTURE_USAGE) {
                // The three report items show only when both REPORTS_USAGE and STATS_CAPTURE_USAGE
                // are on.
                menu.findItem(R.id.start_gathering_reports).setVisible(false);
                menu.findItem(R.id.stop_gathering_reports).setVisible(false);
                menu.findItem(R.id.view_reports).setVisible(false);
            }//end if

            // stats capture usage?
            if (!Constants.STATS_CAPTURE_USAGE) {
                // no it does not. hide menu option.
                menu.findItem(R.id.usage_data_opt).setVisible(false);
                menu.findItem(R.id.uuid_history).setVisible(false);

                // done.
            }//end if
            else {
                // yes it does.
                if(this.getDittoWrapper() != null && this.getDittoWrapper().getLogCollectionResponse()) {
                    // the user opted in, so the actual check would be Opt Out.
                    menu.findItem(R.id.usage_data_opt).setTitle(R.string.usage_data_opt_out);
                }//end if
                else {
                    // Without a wrapper, or with no recorded opt-in, the item offers opting in.
                    menu.findItem(R.id.usage_data_opt).setTitle(R.string.usage_data_opt_in);
                }//end else
            }//end else

            // set title.
            menu.findItem(R.id.about).setTitle(this.getString(R.string.about_button,this.getDittoApplication().getName()));
        }//end try
        catch(Exception error) {
            error.printStackTrace();
        }//end catch
        return true;
    }//end method

    @Override
    public void onPanelClosed(int featureId, @NonNull Menu menu) {
        ActionBar actionBar;


        actionBar = this.getActionBar();
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && (Object)actionBar == this.fakeToolbar) {
            // done.
            return;
        }//end if
        else if (actionBar == null) {
            // nothing to close.
            return;
        }//end else

        super.onPanelClosed(featureId,menu);
    }//end onPanelClosed

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Recording the menu tells onMenuVisibilityChanged that the menu closed without an item
        // clearing it.
        this.menu = menu;

        return super.onMenuOpened(featureId, menu);
    }//end onMenuOpened

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;


        // Items go through onMenuItemClick first; only an unhandled item, returned as false,
        // reaches super.
        result = this.onMenuItemClick(item);
        if(!result) {
            result = super.onOptionsItemSelected(item);
        }//end if

        return result;
    }//end onOptionsItemSelected


    //** is toolbar listener override **
    @Override
    public void onMenuVisibilityChanged(boolean isVisible) {
        // Three cases: the menu opened stops the hide timer; the menu closed with menu still set,
        // meaning dismissed without a choice, restarts the timer; and the menu closed after an
        // item cleared menu hides the toolbar now.
        if(isVisible) {
            this.getDittoWrapper().stopToolbarTimer();
        }//end if
        else  if (this.menu != null) {
            this.getDittoWrapper().startToolbarTimer(
                    // 5 seconds.
                    Constants.TOOLBAR_TIMER_DURATION
            );
        }//end if
        else {
            // The hide goes through Ditto.run, and toolbarTimer itself returns to the UI thread.
            this.getDitto().run(
                    new Runnable() {
                        //** is runnable **
                        @Override
                        public void run() {
                            toolbarTimer();
                        }//end run
                    }//end runnable
            );
        }//end else
    }//end onMenuVisibilityChanged

    //** is menu item listener override **
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for items handled here. False, whether for an unknown item, the about item
        // or a thrown error, closes the options menu unless an error skipped that step, and lets
        // onOptionsItemSelected hand the item to super.
        boolean result;



        if(item == null) {
            // fail.
            Logger.w(TAG,"Null menu item?");
            return false;
        }//end if



        // init.
        result = false;

        //** handle throws **
        try {
            // Without write permission, the request result continues in onRequestPermissionsResult
            // under WRITE_CODE, which repeats the steps below.
            if(item.getItemId() == R.id.start_gathering_reports) {
                // capture started.
                // check permission first.
                if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String location = this.getDittoApplication().getReportLocation();
                    // Let's create the directory now that we have permission
                    File locationDir = new File(location);
                    // A directory that cannot be created is only logged; startGatheringReports is
                    // still called and reports its own result.
                    if (!locationDir.exists()) {
                        boolean created = locationDir.mkdirs();
                        if (created) {
                            // Created
                            Logger.i(TAG, "Report directory \"" + location + "\" created!");
                        } else {
                            Logger.e(TAG, "Report directory \"" + location + "\" not created!");
                        }
                    } else {
                        Logger.d(TAG, "Report directory \"" + location + "\" exists!");
                    }
                    // Old reports are cleared before every start, so each gathering run starts
                    // from empty.
                    this.getDittoWrapper().clearReports();
                    if(this.getDittoWrapper().startGatheringReports(this.getDittoApplication().getReportLocation())) {
                        this.isCapturingStats = true;
                        this.getDittoApplication().showMessage(this.getString(R.string.started_gathering_reports));
                        this.menu = null;
                        this.closeOptionsMenu();
                    }//end if
                    else {
                        this.runOnUiThread(
                                new AlertShower(
                                        this.getSupportFragmentManager(),
                                        "START_GATHERING_REPORTS_FAIL",
                                        this.getString(R.string.stats_error),
                                        this.getString(R.string.start_gathering_reports_failure),
                                        ContextCompat.getColor(this.getDittoActivity(), R.color.color_error),
                                        null,
                                        this.getString(R.string.okay),
                                        "",
                                        false
                                )
                        );
                    }//end else
                }//end if
                else {
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},Constants.WRITE_CODE);
                }//end else

                // success.
                result = true;
            }//end if
            else if(item.getItemId() == R.id.stop_gathering_reports) {
                // capture ended.
                if(this.getDittoWrapper().stopGatheringReports()) {
                    // On success the menu is closed with menu cleared, so the toolbar hides at
                    // once.
                    this.isCapturingStats = false;
                    this.getDittoApplication().showMessage(this.getString(R.string.stopped_gathering_reports));
                    this.menu = null;
                    this.closeOptionsMenu();
                }//end if
                else {
                    this.runOnUiThread(
                            new AlertShower(
                                    this.getSupportFragmentManager(),
                                    "STOP_GATHERING_REPORTS_FAIL",
                                    this.getString(R.string.stats_error),
                                    this.getString(R.string.stop_gathering_reports_failure),
                                    ContextCompat.getColor(this.getDittoActivity(), R.color.color_error),
                                    null,
                                    this.getString(R.string.okay),
                                    "",
                                    false
                            )
                    );
                }//end else

                // success.
                result = true;
            }//end elif
            else if(item.getItemId() == R.id.view_reports) {
                // report graph launched.
                this.menu = null;
                // The menu closes before the QA check, so both the refusal alert and the graph
                // open with the toolbar going away.
                this.closeOptionsMenu();

                // QA usage?
                if(!Constants.QA_USAGE) {
                    // no it is not.
                    this.runOnUiThread(
                            new AlertShower(
                                    this.getSupportFragmentManager(),
                                    "REPORT_GRAPH_DISALLOW",
                                    this.getString(R.string.stats_error),
                                    this.getString(R.string.report_graph_disallow),
                                    ContextCompat.getColor(this.getDittoActivity(), R.color.color_error),
                                    null,
                                    this.getString(R.string.okay),
                                    "",
                                    false
                            )
                    );

                    // done.
                    result = true;
                }//end if
                else {
                    ArrayList<StatsCaptureReport> localReports;
                    ArrayList<StatsCaptureReport> remoteReports;

                    localReports = this.getDittoWrapper().getLocalStatsCaptureReports();
                    remoteReports = this.getDittoWrapper().getRemoteStatsCaptureReports();
                    // Both lists must be non-null and at least one must be non-empty. Example: 0
                    // local and 3 remote reports opens the graph; 0 and 0 shows the failure alert.
                    if(localReports == null || remoteReports == null || (localReports.isEmpty() && remoteReports.isEmpty())) {
                        // fail.
                        this.runOnUiThread(
                                new AlertShower(
                                        this.getSupportFragmentManager(),
                                        "REPORT_GRAPH_FAIL",
                                        this.getString(R.string.stats_error),
                                        this.getString(R.string.report_graph_failure),
                                        ContextCompat.getColor(this.getDittoActivity(), R.color.color_error),
                                        null,
                                        this.getString(R.string.okay),
                                        "",
                                        false
                                )
                        );

                        // done.
                        result = true;
                    }//end if
                    else {
                        // The graph's result comes back under REPORT_GRAPH_CODE, which
                        // onActivityResult accepts with no further work.
                        this.startActivityForResult(
                                DittoActivity.getReportGraphLaunch(
                                        this,
                                        localReports,
                                        remoteReports
                                ),
                                Constants.REPORT_GRAPH_CODE
                        );

                        // success.
                        result = true;
                    }//end else
                }//end else
            }//end elif
            else if(item.getItemId() == R.id.close_toolbar) {
                // Closing with menu cleared makes the toolbar hide at once.
                this.menu = null;
                this.closeOptionsMenu();

                // success.
                result = true;
            }//end elif
            else if(item.getItemId() == R.id.usage_data_opt) {
                // Notifications are cleared on a Ditto worker and the stored log-collection answer
                // is cleared here. The menu is left open, and the title is set again only the next
                // time onCreateOptionsMenu runs.
                this.getDitto().run(
                        new Runnable() {
                            //** is runnable **
                            @Override
                            public void run() {
                                DittoNotification.clear();
                            }//end run
                        }
                );
                this.getDittoWrapper().clearLogCollectionResponse();

                this.menu = null;
                result = true;
            }//end elif
            else if(item.getItemId() == R.id.about) {
                // An Alert is only created when the application has non-empty about text and none
                // is open. result stays false, so the menu is closed at the end and the item also
                // reaches super.
                if(this.about == null) {
                    if(!Utilities.checkEmptyStringError(this.that, this.getDittoApplication().getAbout())) {
                        Logger.i(TAG,"Show about");

                        // create local.
                        this.about = new Alert();
                    }//end if
                }//end if

                this.menu = null;
                if(this.about != null) {
                    // Passing this as listener makes onShow below fill in the about body, header
                    // and buttons.
                    this.about.show(this.getSupportFragmentManager(),"ABOUT",this.that);
                }//end if
            }//end elif
            else if(item.getItemId() == R.id.uuid_history) {
                // An empty history, like a null one, only shows the uuid_history_none message.
                String history;


                history = this.getDittoWrapper().getUUIDs();
                // A null history takes the no-history branch.
                if(history != null && !history.isEmpty()) {
                    // The abridged text is rendered from HTML to plain text and saved to
                    // preferences before the alert opens; the copy button later reads it back
                    // through getUUIDHistory.
                    DittoApplication application = this.getDittoApplication();
                    if(application != null) {
                        // the user chose history, so save it to preferences.
                        application.getPreferences().setUUIDHistory(
                                Utilities.getHTML(this.getString(
                                        R.string.uuid_history_affix_abridged,
                                        history
                                )).toString().trim()
                        );

                        this.runOnUiThread(
                                new AlertShower(
                                        this.getSupportFragmentManager(),
                                        this.getString(R.string.uuid_history_label),
                                        this.getString(R.string.uuid_history),
                                        Utilities.getHTML(this.getString(R.string.uuid_history_affix,this.getDittoApplication().getSupportEmail(),history)),
                                        null,
                                        null,
                                        this.getString(R.string.close),
                                        this.getString(R.string.copy),
                                        false,
                                        new AlertShowerListener() {
                                            //** is override **
                                            @Override
                                            public Drawable getButton() {
                                                // Uses the outer activity as Context for the button
                                                // background.
                                                return ContextCompat.getDrawable(that, R.drawable.button);
                                            }//end getButton

                                            //** is override **
                                            @Override
                                            public void onShow(Alert sender) {
                                                // Both header icon views are hidden, leaving only
                                                // the title text.
                                                sender.getHeader().findViewById(R.id.alert_header_icon).setVisibility(View.GONE);
                                                sender.getHeader().findViewById(R.id.alert_header_icon_fake).setVisibility(View.GONE);
                                            }//end onShow

                                            //** is override **
                                            @Override
                                            public void onDismiss(Alert sender) {
                                            }//end onDismiss

                                            //** is overriding **
                                            @Override
                                            public boolean onBack(Alert sender) {
                                                // Back dismisses the history alert itself and
                                                // reports the key as handled.
                                                sender.dismiss();

                                                return true;
                                            }//end onBack

                                            //** is overriding **
                                            @Override
                                            public boolean onConfirm(Alert sender) {
                                                // The Close button needs no work here.
                                                return true;
                                            }//end onConfirm

                                            //** is overriding **
                                            @Override
                                            public boolean onDeny(Alert sender) {
                                                // The deny button, labelled Copy, copies the saved
                                                // history to the clipboard and shows a confirmation
                                                // toast only when the copy succeeds.
                                                String history;
                                                DittoApplication application;


                                                try {
                                                    application = getDittoApplication();
                                                    if(application != null) {
                                                        // The saved text is trimmed again, and an empty
                                                        // string copies nothing.
                                                        history = application.getUUIDHistory().trim();
                                                        if(!history.isEmpty()) {
                                                            if(Utilities.clipboard(application,application.getString(R.string.uuid_history_label),history)) {
                                                                application.showMessage(getString(R.string.copied));
                                                            }//end if
                                                        }//end if
                                                    }//end if
                                                }//end try
                                                catch(Exception error) {
                                                    error.printStackTrace();
                                                }//end catch

                                                // Returns false whether or not the copy worked.
                                                return false;
                                            }//end onDeny
                                        }//end showerListener
                                )
                        );
                    }//end if
                }//end if
                else {
                    // Covers both a null and an empty history from the wrapper.
                    DittoApplication application = this.getDittoApplication();
                    if (application != null) {
                        application.showMessage(this.getString(R.string.uuid_history_none));
                    }//end if
                }
            }//end elif

            // in theory no success.
            if(!result) {
                // Reached for unknown items and for the about item, since those leave result
                // false.
                this.closeOptionsMenu();
            }//end if
        }//end try
        catch(Exception error) {
            error.printStackTrace();
        }//end catch

        // An exception inside any branch leaves result as it was at the time of the throw.
        return result;
    }//end onMenuItemClicked


    //** is get instance listener override **
    @Override
    public Ditto getDitto() {
        // These four accessors read the Ditto singleton on each call and do not cache, so they
        // reflect whatever service, capture and wrapper it holds at that moment.
        return Ditto.getInstance();
    }//end getDitto
    @Override
    public DittoService getDittoService() {
        return Ditto.getInstance().getDittoService();
    }//end getDittoService
    @Override
    public DittoCapture getDittoCapture() {
        return Ditto.getInstance().getDittoCapture();
    }//end getDittoCapture
    @Override
    public DittoWrapper getDittoWrapper() {
        return Ditto.getInstance().getDittoWrapper();
    }//end getDittoWrapper


    //** is handler listener override **
    @Override
    public DittoHandlerType getType() {
        // Identifies this handler as the activity among Ditto handler types.
        return DittoHandlerType.DittoActivity;
    }//end getType


    //** is handler override **
    @Override
    public void begin() {
        // Runs from commonOnCreate after setContentView; it must run after the layout exists,
        // since it looks up views and replaces the window callback.
        Logger.i(TAG,"!!! ACTIVITY BEGIN !!!");

        // begin.
        this.root = (FrameLayout)this.findViewById(R.id.root);

        // The slot and the root are looked up in the subclass layout; a missing id leaves them
        // null.
        this.slot = (FrameLayout)this.findViewById(R.id.fragment_slot);
        // Events are dropped until setActiveFragment runs again after this.
        this.listener = null;

        // Restarts the network-change counter at zero.
        this.networkChanges = new AtomicInteger(0);

        // A tracker is only created when none exists. end stops it and sets it to null, so each
        // begin after an end starts a fresh one.
        if(this.networkStatus == null) {
            this.networkStatus = new NetworkStatus(this);
            this.networkStatus.setListener(this);
            this.networkStatus.start();
        }//end if

        // Up to SDK 21 a CONNECTIVITY_ACTION broadcast receiver is registered as well; end
        // unregisters it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            if (this.networkReceiver == null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                this.networkReceiver = new NetworkStatusReceiver();
                this.registerReceiver(this.networkReceiver, intentFilter);
            }//end if
        }//end if

        // Gestures, and with them the long press that shows the toolbar, exist only when the
        // application has about text.
        if(!Utilities.checkEmptyStringError(this.that, this.getDittoApplication().getAbout())) {
            this.gestures = new Gestures(this, this);
        }//end if
        else {
            this.gestures = null;
        }//end else

        // A new list each time, so alerts cached before an end are not shown.
        this.alerts = new LockableList<>();

        // generate callback.
        this.androidWindowCallback = this.getWindow().getCallback();
        // The window's current callback is saved first, so end and toolbarShow can restore it. The
        // wrapper then hands events to this activity through the DittoWindowCallbackListener
        // methods such as onTouch.
        this.dittoWindowCallback = new DittoWindowCallback(this);
        this.dittoWindowCallback.setListener(this);
        this.getWindow().setCallback(this.dittoWindowCallback);
    }//end onBegin


    //** is handler override **
    @Override
    public void end() {
        // Safe to run twice, as happens on finish followed by onDestroy: every teardown step
        // checks for null and sets the field to null, so the second pass only repeats the detach
        // and Alert.clear.
        Logger.i(TAG,"!!! ACTIVITY END !!!");

        // Detaching stops the application from routing events to this activity.
        if(this.dittoApplication != null) {
            // stop listening for events.
            this.dittoApplication.setDittoActivity(null);
        }//end if


        // hide whatever alert is presented.
        Alert.clear();


        // stop network status tracker.
        if(this.networkStatus != null) {
            // Setting it to null lets a later begin create a new tracker.
            this.networkStatus.stop();
            this.networkStatus = null;
        }//end if

        // stop network receiver.
        if (this.networkReceiver != null) {
            // Only a registered receiver is unregistered; unregistering one that was never
            // registered throws IllegalArgumentException.
            unregisterReceiver(this.networkReceiver);
            this.networkReceiver = null;
        }//end if

        // stop window callback and restore.
        if(this.dittoWindowCallback != null) {
            // The original callback goes back on the window before the wrapper is ended, so no
            // event reaches a wrapper that is shutting down.
            this.getWindow().setCallback(this.androidWindowCallback);

            this.dittoWindowCallback.end();
            this.dittoWindowCallback = null;
            this.androidWindowCallback = null;
        }//end if

        // Views are released; the next begin looks them up again.
        this.root = null;
        this.slot = null;
    }//end end


    //** is gestures listener override **
    @Override
    public boolean onGesture(Gestures gestures, Gesture gesture) {
        // Long press shows the toolbar on the UI thread and always reports success; short press
        // requests a key frame and reports whether the wrapper accepted it; any other gesture
        // reports false.
        boolean success;



        // init.
        success = false;

        switch(gesture) {
            case LONG_PRESS: {
                success = true;

                // toolbar show.
                this.runOnUiThread(
                        new Runnable() {
                            //** is runnable **
                            @Override
                            public void run() {
                                toolbarShow();
                            }//end run
                        }
                );
                break;
            }//end case
            case SHORT_PRESS:{
                success = this.getDittoWrapper().forceKeyFrame();
                break;
            }//end case
        }//end switch

        return success;
    }//end onGesture


    //** is alert listener override **
    @Override
    public void onShow(final Alert sender) {
        // Fills the about alert when it shows. If the about text turned out empty, the alert is
        // dismissed through Ditto.run and then the UI thread, allowing state loss, instead of
        // showing blank.
        SpannableStringBuilder message;
        SpannableStringBuilder title;
        Spanned about;
        DittoCustomization customization;

        about = this.getDittoApplication().getAbout();
        if(Utilities.checkEmptyStringError(this, about)) {
            this.getDitto().run(
                    new Runnable() {
                        public void run() {
                            runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        sender.dismissAllowingStateLoss();
                                    }
                                }
                            );
                        }//end run
                    }
            );
            return;
        }//end if

        // build body.
        message = new SpannableStringBuilder();
        // With QA_USAGE on and a customization present, six labelled identifiers are placed before
        // the about text, with two newlines before and after the block.
        if(Constants.QA_USAGE) {
            customization = this.getDittoWrapper().getCustomization();
            if (customization != null) {
                message.append('\n');
                message.append('\n');
                message.append("QA Info:");
                message.append('\n');
                message.append("Sentinel =");
                message.append('\n');
                message.append(Utilities.getIdentifier(customization.getSentinel()));
                message.append('\n');
                message.append("Key =");
                message.append('\n');
                message.append(Utilities.getIdentifier(customization.getKey()));
                message.append('\n');
                message.append("DTSSP Version =");
                message.append('\n');
                message.append(Utilities.getIdentifier(customization.getVersionDTSSP()));
                message.append('\n');
                message.append("SSP Version =");
                message.append('\n');
                message.append(Utilities.getIdentifier(customization.getVersionSSP()));
                message.append('\n');
                message.append("DTSSP Minimum Version =");
                message.append('\n');
                message.append(Utilities.getIdentifier(customization.getMinimumVersionDTSSP()));
                message.append('\n');
                message.append("SSP Minimum Version =");
                message.append('\n');
                message.append(Utilities.getIdentifier(customization.getMinimumVersionSSP()));
                message.append('\n');
                message.append('\n');
            }//end if
        }//end if
        message.append(about);

        // The body is the QA block, if any, followed by the application's about text.
        sender.setBody(
                message,
                false
        );

        // present header.
        title = new SpannableStringBuilder();
        // Example header: the about_button string with the application name, a blank line, then
        // the version string.
        title.append(this.getString(R.string.about_button,this.getDittoApplication().getName()));
        title.append('\n');
        title.append('\n');
        title.append(this.getDittoApplication().getVersionString());
        sender.setHeader(
                title,
                false
        );

        // Only a Close button is set; the deny label is the empty string.
        sender.setConfirm(this.getString(R.string.close));
        sender.setDeny("");



        // hide header icons.
        sender.getHeader().findViewById(R.id.alert_header_icon).setVisibility(View.GONE);
        sender.getHeader().findViewById(R.id.alert_header_icon_fake).setVisibility(View.GONE);
    }//end onShow

    //** is overriding **
    @Override
    public boolean onConfirm(Alert sender) {
        // bail.
        if(sender == null) {
            // exit.
            return true;
        }//end if

        // selection?
        if(sender == this.about) {
            // exit.
            Logger.i(TAG,"Confirm about");

            // Clearing about lets the next About tap build a new Alert and lets onTouch pass
            // touches again; the toolbar hide timer then restarts.
            this.about = null;
            this.getDittoWrapper().startToolbarTimer(Constants.TOOLBAR_TIMER_DURATION);
        }//end if

        // exit.
        return true;
    }//end onConfirm

    //** is overriding **
    @Override
    public boolean onDeny(Alert sender) {
        // bail.
        if(sender == null) {
            // exit.
            return true;
        }//end if

        // selection?
        if(sender == this.about) {
            // exit.
            Logger.i(TAG,"Deny about");

            // Same as confirm: forget the about alert and restart the hide timer.
            this.about = null;
            this.getDittoWrapper().startToolbarTimer(Constants.TOOLBAR_TIMER_DURATION);
        }//end if

        // exit.
        return true;
    }//end onDeny

    //** is overriding **
    @Override
    public boolean onBack(Alert sender) {
        // selection?
        if(sender == this.about) {
            // Back on the about alert goes to onBackPressed, whose first branch dismisses it and
            // restarts the timer.
            this.onBackPressed();
            return true;
        }//end if
        // Back on any other alert using this listener is left unhandled.
        return false;
    }//end onBack

    //** is overriding **
    @Override
    public void onDismiss(Alert sender) {

    }//end onDismiss

    //** is key listener override **
    @Override
    public void onKey(KeyEvent event) {

    }//end onKey


    //** is shareScreen listener overrides **
    @Override
    public void onNeedHelpClicked(ShareScreenFragment fragment) {
        // Passed on to the active fragment; dropped when none is active.
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.needHelp();
    }//end onNeedHelpClicked

    @Override
    public void onReceiverSelectionBegin(ReceiverSelectionFragment fragment) {
        // The fragment is stored, then shown. The show call returns false without a swap when a
        // ReceiverSelectionFragment is already active, so a fragment announcing itself once active
        // causes no loop.
        this.setReceiverSelectionFragment(fragment);
        this.showReceiverSelectionFragment();
    }//end onReceiverSelectionBegin


    //** is fragment listener override **
    @Override
    public void onReceiverSelectionEnd(ReceiverSelectionFragment fragment) {
        // End only updates the stored reference, without showing anything.
        this.setReceiverSelectionFragment(fragment);
    }//end onReceiverSelectionEnd

    @Override
    public void onRoomConnectionBegin(RoomConnectionFragment fragment) {
        // Same store-then-show pattern as receiver selection.
        this.setRoomConnectionFragment(fragment);
        this.showRoomConnectionFragment();
    }//end onRoomConnectionBegin

    @Override
    public void onRoomConnectionEnd(RoomConnectionFragment fragment) {
        // Store only.
        this.setRoomConnectionFragment(fragment);
    }//end onRoomConnectionEnd

    @Override
    public void onShareScreenBegin(ShareScreenFragment fragment) {
        // Same store-then-show pattern as receiver selection.
        this.setShareScreenFragment(fragment);
        this.showShareScreenFragment();
    }//end onShareScreenBegin

    @Override
    public void onShareScreenEnd(ShareScreenFragment fragment) {
        // Store only.
        this.setShareScreenFragment(fragment);
    }//end onShareScreenEnd

    @Override
    public void onStartStreamingClicked(ShareScreenFragment fragment) {
        // Called from the share screen with a fragment and from the permission and consent
        // callbacks with null. Example on SDK 34, first tap with nothing granted: request
        // RECORD_AUDIO, the grant re-enters here, consent is requested, onActivityResult stores
        // the data and requests foreground permission, that grant re-enters with canForeground
        // true, and the service is finally bound or started.
        boolean shouldReconnect;
        boolean stopBlocked;
        MediaProjectionManager projectionManager;
        Intent projectionData;
        int projectionResultCode;

        try {
            // Only logs whether the foreground permission is currently held.
            if(!this.canForeground.get()) {
                Logger.w(TAG, "Cannot Permit Foreground Media Projector Service");
            }//end if
            else {
                Logger.w(TAG, "Can Permit Foreground Media Projector Service");
            }//end else

            // stop?
            shouldReconnect = false;
            // A running foreground service is stopped first. On SDK 33 and below, and after a tap
            // on the sharing button, the method returns after the stop, so restarting takes a
            // second call. Otherwise above 33 it falls through and reconnects at once.
            if(this.getIsServiceRunning()) {
                shouldReconnect = true;

                // stopService clears the projection manager, data and result code, so they are
                // copied here and put back when the flow goes on.
                projectionManager = this.projectionManager;
                projectionData = this.projectionData;
                projectionResultCode = this.projectionResultCode;

                // Example: SDK 34 with fragment null gives stopBlocked false, so the service is
                // stopped and restarted in the same call; SDK 33 always blocks.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU || (fragment != null && fragment.getIsStoppingStream())) {
                    stopBlocked = true;
                }//end if
                else {
                    stopBlocked = false;
                }//end else

                this.stopService();

                if (stopBlocked) {
                    return;
                }//end if
                else {
                    Logger.w(TAG, "DO NOT STOP NOW");
                }//end else

                // Restores the consent saved before stopService so the restart below can reuse it
                // without asking again.
                this.projectionManager = projectionManager;
                this.projectionData = projectionData;
                this.projectionResultCode = projectionResultCode;
            }//end, if

            ShareScreenFragment shareScreenFragment;
            // Above SDK 33, on an active share screen that is neither streaming nor stopping and
            // lacks the foreground permission, the manager is cleared so the branch below asks for
            // consent again.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                if (this.checkActiveFragmentClass(ShareScreenFragment.class)) {
                    shareScreenFragment = (ShareScreenFragment) (this.getActiveFragment());
                    if (shareScreenFragment != null) {
                        if (!this.canForeground.get()) {
                            if (!shareScreenFragment.getIsStreaming()) {
                                if (!shareScreenFragment.getIsStoppingStream()) {
                                    Logger.w(TAG, "Null out projection manager when not already streaming!");
                                    this.projectionManager = null;
                                }//end if
                            }//end if
                        }//end if
                    }//end if
                }//end if
            }//end if

            // Having no manager and no foreground permission means consent is still needed; every
            // other combination goes to the connect branch.
            if (this.projectionManager == null && !this.canForeground.get()) {
                Logger.w(TAG, "Permissions required...");
                // SDK 29 and up also need RECORD_AUDIO first, whose answer returns through
                // onRequestPermissionsResult; older SDKs go straight to the consent screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(this.getDittoActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this.getDittoActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, Constants.AUDIO_RECORD_CODE);
                    }//end if
                    else {
                        // The manager is stored before the consent request, which is how
                        // onActivityResult knows this class started it.
                        this.projectionManager = (MediaProjectionManager) this.getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        if (this.getDittoActivity() != null) {
                            this.getDittoActivity().startActivityForResult(this.projectionManager.createScreenCaptureIntent(), Constants.REQUEST_MEDIA_PROJECTION_CODE);
                        }//end if
                    }//end else
                }//end if
                else {
                    this.projectionManager = (MediaProjectionManager) this.getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    if (this.getDittoActivity() != null) {
                        this.getDittoActivity().startActivityForResult(this.projectionManager.createScreenCaptureIntent(), Constants.REQUEST_MEDIA_PROJECTION_CODE);
                    }//end if
                }//end else
            }//end if
            else {
                DittoWrapper ditto;

                // set local.
                ditto = Ditto.getInstance().getDittoWrapper();
                // Nothing happens when the singleton has no wrapper yet.
                if (ditto != null) {
                    // allow new connections unless still waiting for all receivers of a group connect.
                    int streams = ditto.getNumberOfConnectedDevices();


                    // Example: query on with 2 receiver addresses and 1 connected device shows the
                    // wait message; with 2 connected, or with query off, the old connection is
                    // dropped and the service is bound.
                    if (!ditto.getQuery() || streams >= ditto.getReceiverAddresses().size()) {
                        // The old session is disconnected and query is turned off before binding.
                        ditto.doDisconnect(true);
                        ditto.setQuery(false);

                        this.bindOrStartService();

                        // reconnect after a restart?
                        if (shouldReconnect) {
                            // yes it is.

                            if (this.getDittoService() != null) {
                                if (!this.getDittoService().connect()) {
                                    Logger.e(TAG, "Service Capture Connection Failure!");
                                }//end if
                            }//end if
                            //else wait for service.
                        }//end if
                        //else wait for more.
                    }//end if
                    else {
                        // stop.
                        DittoApplication application = Ditto.getInstance().getDittoApplication();
                        // The application may be missing from Ditto, and then no message is shown.
                        if (application != null) {
                            application.showMessage(this.getString(R.string.wait_status));
                        }//end if
                    }//end else
                }//end if
            }//end else
        }//end try
        catch(Exception error) {
            error.printStackTrace();
        }//end catch
    }//end onStartStreamingClicked



    //** methods **
    private void setReceiverSelectionFragment(ReceiverSelectionFragment fragment) {
        // Same instance means nothing changes; a new non-null fragment is given this activity as
        // its listener.
        if(this.receiverSelectionFragment == fragment) {
            // done.
            return;
        }//end if

        Logger.v(TAG,"Changing receiver selection fragment...");
        Logger.v(TAG,"Old receiver selection fragment: "+ Utilities.getIdentifier(this.receiverSelectionFragment));
        this.receiverSelectionFragment = fragment;
        Logger.v(TAG,"New receiver selection fragment: "+Utilities.getIdentifier(this.receiverSelectionFragment));
        Logger.v(TAG,"Changed receiver selection fragment!");

        if(this.receiverSelectionFragment != null) {
            this.receiverSelectionFragment.setListener(this);
        }//end if
    }//end setReceiverSelectionFragment

    private void setRoomConnectionFragment(RoomConnectionFragment fragment) {
        // Same pattern as the receiver-selection setter.
        if(this.roomConnectionFragment == fragment) {
            // done.
            return;
        }//end if

        Logger.v(TAG,"Changing room connection fragment...");
        Logger.v(TAG,"Old room connection fragment: "+Utilities.getIdentifier(this.roomConnectionFragment));
        this.roomConnectionFragment = fragment;
        Logger.v(TAG,"New room connection fragment: "+Utilities.getIdentifier(this.roomConnectionFragment));
        Logger.v(TAG,"Changed room connection fragment!");

        if(this.roomConnectionFragment != null) {
            this.roomConnectionFragment.setListener(this);
        }//end if
    }//end setRoomConnectionFragment

    private void setShareScreenFragment(ShareScreenFragment fragment) {
        // Same pattern as the receiver-selection setter.
        if(this.shareScreenFragment == fragment) {
            // done.
            return;
        }//end if

        Logger.v(TAG,"Changing share screen fragment...");
        Logger.v(TAG,"Old share screen fragment: "+Utilities.getIdentifier(this.shareScreenFragment));
        this.shareScreenFragment = fragment;
        Logger.v(TAG,"New share screen fragment: "+Utilities.getIdentifier(this.shareScreenFragment));
        Logger.v(TAG,"Changed share screen fragment!");

        if(this.shareScreenFragment != null) {
            this.shareScreenFragment.setListener(this);
        }//end if
    }//end setShareScreenFragment

    //** is fragment shower override **
    @Override
    public boolean showShareScreenFragment() {
        // The interface version never forces, so an active ShareScreenFragment is kept.
        return this.showShareScreenFragment(false);
    }//end showShareScreenFragment
    /**
     * With force true a new instance replaces even a fragment of the same class; the return value
     * only says whether a swap was posted.
     */
    public boolean showShareScreenFragment(boolean force) {
        if (!force) {
            if (this.checkActiveFragmentClass(ShareScreenFragment.class)) {
                // done.
                return false;
            }//end if
        }//end if

        // start with or without the shareScreen fragment here.
        this.showFragment(ShareScreenFragment.getNew());
        // True means the swap was posted, not that it has happened.
        return true;
    }//end showShareScreenFragment
    @Override
    public boolean showRoomConnectionFragment() {
        // Non-forcing, like the share-screen version.
        return this.showRoomConnectionFragment(false);
    }//end showRoomConnectionFragment
    public boolean showRoomConnectionFragment(boolean force) {
        if (!force) {
            if (this.checkActiveFragmentClass(RoomConnectionFragment.class)) {
                // done.
                return false;
            }//end if
        }//end if

        // start with or without the roomConnection fragment here.
        this.showFragment(RoomConnectionFragment.getNew());
        // True means the swap was posted, not that it has happened.
        return true;
    }//end showRoomConnectionFragment
    @Override
    public boolean showReceiverSelectionFragment() {
        // Non-forcing, like the share-screen version.
        return this.showReceiverSelectionFragment(false);
    }//end showReceiverSelectionFragment
    public boolean showReceiverSelectionFragment(boolean force) {
        if (!force) {
            if (this.checkActiveFragmentClass(ReceiverSelectionFragment.class)) {
                // done.
                return false;
            }//end if
        }//end if

        // start with or without the receiverSelection fragment here.
        this.showFragment(ReceiverSelectionFragment.getNew());
        // True means the swap was posted, not that it has happened.
        return true;
    }//end showReceiverSelectionFragment

    //** class check **
    public boolean checkActiveFragmentClass(Class<?> className) {
        // Compares the class reported by getDittoHandlerClass, not getClass, through
        // Utilities.checkCompatibility; with no active fragment it returns false.
        Class<?> activeClass;
        DittoFragmentInterface activeFragment;


        // set local.
        activeFragment = this.activeFragment;

        // valid?
        if(activeFragment == null) {
            // fail.
            return false;
        }//end if

        // load and check.
        activeClass = activeFragment.getDittoHandlerClass();
        return Utilities.checkCompatibility(activeClass,className);
    }//end checkActiveFragmentClass

    //** is fragment shower override **
    public boolean showFragment(DittoFragmentInterface nextFragment) {
        boolean success;


        // The fragment is recorded as next before the swap is posted, so getNextFragment shows it
        // at once while the transaction is still queued.
        if(nextFragment != null) {
            // set stored.
            this.nextFragment = nextFragment;

            // swap fragments on the next loop pass.
            new DittoFragmentShower(this,nextFragment).post();

            success = true;
        }//end if
        else {
            // fail.
            success = false;
        }//end else

        return success;
    }//end showFragment

    //** dtApplication initialization **
    public boolean setDittoApplication() {
        // Returns true when the Application is not a DittoApplication, leaving the field null;
        // otherwise it returns whatever setDittoActivity reports.
        boolean success;
        Application application;


        // set local.
        application = this.getApplication();
        this.dittoApplication = null;
        success = true;
        if(application instanceof DittoApplication) {
            this.dittoApplication = ((DittoApplication)application);
            success = this.dittoApplication.setDittoActivity(this);
        }//end if

        return success;
    }//end setDittoApplication

    /**
     * Stores the given application even when setDittoActivity refuses this activity, and returns
     * that refusal as false.
     */
    public boolean setDittoApplication(DittoApplication application) {
        // set local.
        this.dittoApplication = application;
        if(!this.dittoApplication.setDittoActivity(this)) {
            return false;
        }//end if

        return true;
    }//end setDittoApplication

    //** finish **
    @Override
    public void finish() {
        // end runs before super.finish, so trackers and the window wrapper are released right away
        // rather than at onDestroy.
        Logger.d(TAG,"!!! FINISH !!!");

        this.end();
        super.finish();
    }//end finish


    //** resume **
    @Override
    protected void onResume() {
        // The focused flag goes up first; the fragment retries and onPause's saving depend on it.
        super.onResume();

        this.getDittoApplication().setIsActivityFocused(true);

        // Reapplies the custom background on every resume.
        this.getDittoWrapper().applyCustomBackground();

        // show the last saved fragment if none is active.
        if (this.activeFragment == null) {
            // onPause saves the type as an enum name. An empty or missing value, or the default
            // case, shows the room-connection fragment.
            final String activeFragment = this.getDittoApplication().getPreferences().getActiveFragment();
            if(activeFragment != null && !activeFragment.isEmpty()) {
                switch(DittoFragmentType.valueOf(activeFragment)) {
                    case ROOM_CONNECTION: {
                        showRoomConnectionFragment();
                        break;
                    }//end case
                    case SHARE_SCREEN: {
                        showShareScreenFragment();
                        break;
                    }//end case
                    case RECEIVER_SELECTION: {
                        showReceiverSelectionFragment();
                        break;
                    }//end case
                    default: {
                        showRoomConnectionFragment();
                        break;
                    }//end case
                }//end switch
            }//end if
            else {
                showRoomConnectionFragment();
            }//end else
        }//end if


        // start any existent services.
        if (this.getIsServiceRunning()) {
            // onPause unbinds on every pause, so a still-running service is bound again here.
            this.bindOrStartService();

            // show the share screen while the service runs.
            if(activeFragment != null) {
                // This activeFragment is the field, since the saved-name String is scoped to the
                // block above. On a first resume the field is still null, because showFragment
                // only posts the swap, so the share-screen switch is skipped then.
                if (!Utilities.checkCompatibility(activeFragment.getDittoHandlerClass(), ShareScreenFragment.class)) {
                    this.showShareScreenFragment();
                }//end if
            }//end if
        }//end if


        // check again.
        if(this.networkStatus != null) {
            // Rechecks the network after the pause, since changes made while away may not have
            // been reported.
            this.networkStatus.update();
        }//end if


        // Set last, after the fragment and service work.
        this.isForeground.set(true);
    }//end onResume


    //** lost on resume **
    @Override
    protected void onUserLeaveHint() {
        // The user chose to leave, for example with Home, so the activity is no longer treated as
        // foreground even before onPause.
        Logger.i(TAG,"!!! LEAVE !!!");

        // no longer in the foreground.
        this.isForeground.set(false);

        super.onUserLeaveHint();
    }//end onUserLeaveHint


    //** pause **
    @Override
    protected void onPause() {
        // no longer in the foreground.
        this.isForeground.set(false);

        // The type is saved only while still marked focused and then the flag drops, so a second
        // pause without a resume does not overwrite it; relaunch clears the flag so that its
        // ROOM_CONNECTION choice is kept.
        if(this.getDittoApplication().getIsActivityFocused() && this.activeFragment != null) {
            // save active fragment.
            this.getDittoApplication().getPreferences().setActiveFragment(this.activeFragment.getDittoFragmentType().name());
        }//end if

        // we are away.
        this.getDittoApplication().setIsActivityFocused(false);

        // unbind service.
        if(!this.unbindService()) {
            // The binding ends on every pause while the started service can keep running; onResume
            // binds again when it is still running.
            Logger.e(TAG,"Failed to unbind service on pause!");
        }//end if

        super.onPause();
    }//end onPause


    //** lost on pause / activity **
    @Override
    public void onBackPressed() {
        // An open about alert takes back presses first: it is dismissed and the toolbar timer
        // restarts.
        if(this.about != null) {
            this.getDittoWrapper().startToolbarTimer(Constants.TOOLBAR_TIMER_DURATION);
            this.about.dismiss();
            this.about = null;
        }//end if
        else {
            // The stored room code is cleared on every other back press, before the fragment gets
            // a chance to consume it.
            this.getDittoApplication().getPreferences().setRoomCode("");

            if (this.listener != null) {
                // A fragment returning true consumes the press completely.
                if (this.listener.onBackPressed()) {
                    // done.
                    return;
                }//end if
            }//end if
            if(this.activeFragment != null) {
                // On the share screen, back first stops a running service and stays; the next
                // back, with no service running, goes to room connection.
                if(Utilities.checkCompatibility(this.activeFragment.getDittoHandlerClass(), ShareScreenFragment.class)) {
                    // we are block leaving share screen fragment.
                    if(this.getIsServiceRunning()) {
                        // end.
                        this.stopService();
                    }//end if
                    else {
                        this.showRoomConnectionFragment();
                    }//end else
                }//end if
                else if(Utilities.checkCompatibility(this.activeFragment.getDittoHandlerClass(),RoomConnectionFragment.class)) {
                    // Back on room connection finishes the activity and runs end.
                    this.finish();
                }//end elif
                else {
                    // allow.
                    super.onBackPressed();
                }//end else
            }//end if
            else {
                // allow.
                super.onBackPressed();
            }//end else
        }//end else
    }//end onBackPressed


    //** service methods **
    public boolean getIsServiceRunning() {
        // Finds this app's DittoService among running services and counts it only when it runs in
        // the foreground. Since SDK 26, getRunningServices still returns the caller's own
        // services.
        ActivityManager manager;
        List<ActivityManager.RunningServiceInfo> services;
        boolean running;
        String serviceName;
        String dittoName;


        // init.
        manager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        services = manager.getRunningServices(Integer.MAX_VALUE);

        // in theory.
        running = false;

        // get name.
        dittoName = DittoService.class.getName();

        // locate a foreground ditto service.
        for(ActivityManager.RunningServiceInfo service : services) {
            serviceName = service.service.getClassName();
            if(serviceName.equals(dittoName) && service.foreground) {
                running = true;
                break;
            }//end if
        }//end for

        return running;
    }//end getIsServiceRunning

    /**
     * Returns false when there is no connection to unbind, or when the framework unbind throws, in
     * which case the connection is dropped. The bound flag is cleared in both of the cases that
     * had a connection.
     */
    public boolean unbindService() {
        boolean success;

        if (this.serviceConnection == null) {
            // done.
            success = false;
            Logger.w(TAG,"Null service connection...");
        }//end if
        else {
            // unbind?
            Logger.i(TAG,"Unbinding service...");
            try {
                // This calls the framework Context.unbindService(ServiceConnection), not this
                // no-argument method.
                unbindService(this.serviceConnection);
                success = true;
            } catch (Exception error) {
                Logger.e(TAG,"Service unbind failure...");
                error.printStackTrace();
                this.serviceConnection = null;
                success = false;
            }//end catch
            this.setIsServiceBound(false);

            // Above SDK 33 the connector is dropped after every unbind, so bindOrStartService
            // creates a new one.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                Logger.w(TAG,"Nulling out service connection...");
                this.serviceConnection = null;
            }//end if
        }//end else

        return success;
    }//end unbindService

    /**
     * Example traces: not connected gives an intent, a start if no foreground service is found,
     * then a bind. Connected and bound with a service running gives no intent, so no start and no
     * bind. Connected with no service running returns on SDK 33 and below, or on newer SDKs
     * without projection data; with data it starts and binds again.
     */
    public void bindOrStartService() {
        try {
            boolean alreadyConnected;
            Intent serviceIntent;


            // A live connection only counts when the service is also bound, so an unbound service
            // is always bound again.
            alreadyConnected = this.getDittoWrapper().checkConnection();
            if(!this.getIsServiceBound()) {
                Logger.w(TAG,"Permissible rebind when connection is still active but service is unbound?");
                alreadyConnected = false;
            }//end if
            serviceIntent = null;


            // Note the difference between binding and starting a service.
            if(alreadyConnected) {
                Logger.w(TAG,"Cannot start service while connection is still active...");
            }//end else
            else {
                // The connector is reused when one exists, so repeated binds share it on SDK 33
                // and below.
                serviceIntent = new Intent(this, DittoService.class);
                if (this.serviceConnection == null) {
                    this.serviceConnection = new DittoServiceConnector(this);
                }//end if
            }//end ifelse


            // Start the service if not already running.
            if (!this.getIsServiceRunning()) {
                // Only reachable with a live connection and no running foreground service.
                if (alreadyConnected) {
                    // rebind case.
                    Logger.w(TAG, "Should not rebind service while connection is still active...");


                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                        // done.
                        return;
                    }//end if


                    // Above SDK 33 a restart needs the stored consent data; without it nothing is
                    // started or bound.
                    if(this.projectionData == null) {
                        Logger.w(TAG, "Cannot rebind service while connection is still active...");
                        return;
                    }//end if

                    // OVERRIDE
                    Logger.w(TAG, "Rebinding service...");
                    serviceIntent = new Intent(this, DittoService.class);
                    if (this.serviceConnection == null) {
                        this.serviceConnection = new DittoServiceConnector(this);
                    }//end if
                }//end if
                if (serviceIntent != null) {
                    Logger.i(TAG, "Starting service...");
                    startService(serviceIntent); // Needed to have the service run independent of the activity binding
                } else {
                    Logger.w(TAG, "No service intent...");
                }//end else
            }//end if
            else {
                Logger.i(TAG,"Service already running!");
            }//end else
            // Binding needs both an intent and a connector; with a live, bound connection the
            // intent stays null and nothing is bound.
            if (serviceIntent != null && this.serviceConnection != null) {
                // Binding the service makes this activity aware of the service so the object instance returned from onBind can be used in this activity.
                // This allows this activity to talk directly to the service by calling public methods in the service.
                Logger.i(TAG, "Binding service...");
                // BIND_AUTO_CREATE creates the service if it is not running, so binding alone can
                // bring it up even when startService was skipped.
                bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }//end if
            else {
                Logger.w(TAG,"No service intent or connection...");
            }//end else
        }//end try
        catch(Exception e) {
            e.printStackTrace();
        }//end catch
    }//end bindOrStartService

    /**
     * Returns what Context.stopService reports: true only if a matching running service was
     * stopped, so calling this with no service running returns false and logs a failure.
     */
    public boolean stopService() {
        Intent serviceIntent = new Intent(this, DittoService.class);
        boolean success = false;


        // Projection state is cleared first; onStartStreamingClicked copies it beforehand when it
        // needs to keep it.
        this.projectionManager = null;
        this.projectionData = null;
        this.projectionResultCode = 0;

        // Above SDK 33 the foreground permission must be seen again before the next start.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            Logger.w(TAG, "Foreground Media Projector Service Permission Needed Upon Stop Service");
            this.canForeground.set(false);
        }//end if

        // unbind service.
        if(!this.unbindService()) {
            Logger.e(TAG,"Failed to unbind service on stop!");
        }//end if

        Logger.i(TAG,"Stopping service...");
        try {
            success = stopService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }//end catch
        if (!success) {
            Logger.e(TAG,"Service stop failure!");
        }//end if

        return success;
    }//end stopService

    //** is service listener override **
    @Override
    public boolean getIsServiceBound() {
        // Both accessors create the flag on first use, so it reads false until something sets it.
        if (this.isServiceBound == null) {
            this.isServiceBound = new AtomicBoolean(false);
        }//end if
        return this.isServiceBound.get();
    }//end getIsServiceBound
    @Override
    public void setIsServiceBound(boolean isBound) {
        if (this.isServiceBound == null) {
            this.isServiceBound = new AtomicBoolean(false);
        }//end if
        this.isServiceBound.set(isBound);
    }//end setIsServiceBound

    //** is dittoService listener override **
    @Override
    public void onServiceBound() {
        // The service reports binding itself; this activity becomes its listener and marks the
        // binding.
        this.getDittoService().setListener(this);
        this.setIsServiceBound(true);
    }//end onServiceBound
    @Override
    public void onServiceUnbound() {
        // The service may already have left Ditto when it is being stopped.
        DittoService service = this.getDittoService();
        if(service != null) {
            service.setListener(null);
        }//end if
        this.setIsServiceBound(false);
    }//end onServiceUnbound


    //** is connector override **
    @Override
    public void onGotConfigForRoomCode() {
        // This and the following relays pass each service event on to the active fragment's
        // listener and drop it while no fragment is active.
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.gotConfigForRoomCode();
    }//end onGotConfigForRoomCode
    @Override
    public void onGettingConfigForRoomCode() {
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.gettingConfigForRoomCode();
    }//end onGettingConfigForRoomCode
    @Override
    public void onRoomCodeConfigError(RoomError error) {
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.roomCodeConfigError(error);
    }//end onRoomCodeConfigError
    @Override
    public void onBadIPAddress(DirectConnectError error) {
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.badIPAddress(error);
    }//end onBadIPAddress
    @Override
    public void onBadQuickConnectCode(DirectConnectError error) {
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.badQuickConnectCode(error);
    }//end onBadQuickConnectCode
    @Override
    public void onBadQRCode(DirectConnectError error) {
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.badQRCode(error);
    }//end onBadQRCode
    @Override
    public void onFailsSSPNegotiation(DirectConnectError error) {
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.failsSSPNegotiation(error);
    }//end onFailsSSPNegotiation
    @Override
    public void onCacheLimitError(DirectConnectError error) {
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.cacheLimitError(error);
    }//end onCacheLimitError

    //** is handler listener override **
    @Override
    public void onDidStop() {
        // The only relay that logs a dropped event.
        Logger.i(TAG,"Did Stop");

        if(this.listener == null) {
            // done.
            Logger.w(TAG,"Did Stop Without Listener");
            return;
        }//end if
        this.listener.didStop();
    }//end onDidStop
    @Override
    public void onDidConnect() {
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.didConnect();
    }//endd onDidConnect
    @Override
    public void onDidNotConnect() {
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.didNotConnect();
    }//end onDidNotConnect
    @Override
    public void onLastActivity(long timeSince) {
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.lastActivity(timeSince);
    }//end onLastActivity

    //** is update listener override **
    @Override
    public void onUpdateRequirement(String configureInfo) {
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.updateRequirement(configureInfo);
    }//end onUpdateRequirement

    //** is notification listener override **
    @Override
    public void onShowNotification(DittoNotification notification) {
        if(notification == null) {
            // done.
            return;
        }//end if
        // Notifications show against this activity directly and need no active fragment.
        notification.show(this);
    }//end onShowNotification

    //** is screen listener override **
    @Override
    public void onTurnOffScreen() {
        if(this.listener == null) {
            // done.
            return;
        }//end if
        this.listener.turnOffScreen();
    }//end onTurnOffScreen
    @Override
    public void onTurnOnScreen() {
        // The wrapper turns the screen on even when no fragment listens.
        this.getDittoWrapper().turnOnScreen();

        if(this.listener == null) {
            // done.
            return;
        }//end if

        this.listener.turnOnScreen();
    }//end onTurnOnScreen

    //** is capture listener override _ _
    @Override
    public void captureBegin() {
        // Only logs whether the foreground permission is held when capture starts.
        Logger.i(TAG,"CAPTURE BEGIN");
        if(!this.canForeground.get()) {
            Logger.w(TAG, "Cannot Permit Foreground Media Projector Service Upon Capture");
        }//end if
        else {
            Logger.w(TAG, "Can Permit Foreground Media Projector Service Upon Capture");
        }//end else
    }//end onCaptureBegin
    @Override
    public void captureEnd() {
        Logger.i(TAG,"CAPTURE END");

        // Capture ended, so the consent is used up; above SDK 33 the foreground permission must
        // also be seen again.
        this.projectionManager = null;
        this.projectionData = null;
        this.projectionResultCode = 0;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            Logger.w(TAG, "Foreground Media Projector Service Permission Needed Upon Capture End");
            this.canForeground.set(false);
        }//end if
    }//end onCaptureEnd
    @Override
    public void captureError() {
        Logger.i(TAG,"CAPTURE ERROR");

        // Same reset as captureEnd.
        this.projectionManager = null;
        this.projectionData = null;
        this.projectionResultCode = 0;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            Logger.w(TAG, "Foreground Media Projector Service Permission Needed Upon Capture Error");
            this.canForeground.set(false);
        }//end if

        // After a capture error the app restarts from LaunchActivity.
        this.relaunch();
    }//end onCaptureError


    //** is network status listener override **
    @Override
    public void updateNetworkStatus(boolean hasEthernet) {
        // The ethernet flag is always stored. Up to SDK 21 nothing more happens, and newer SDKs
        // pass the tracker's status on as the Wi-Fi flag.
        this.ethernet.set(hasEthernet);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            // done.
            return;
        }//end if

        this.updateNetworkStatusChange(this.networkStatus.getStatus(),hasEthernet);
    }//end updateNetworkStatus

    @Override
    public void updateNetworkStatusChange(boolean hasWifi, boolean hasEthernet) {
        // Only a lost Wi-Fi state is handled; regaining it does nothing here.
        if(!hasWifi) {
            try {
                // clear room code.
                this.getDittoApplication().getPreferences().setRoomCode("");

                // While focused the user gets one dialog and the room-connection screen; while
                // away a running service is simply stopped.
                if(this.getDittoApplication().getIsActivityFocused()) {
                    // really?
                    if (DittoActivity.this.dialog_count == 0 && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1)
                    {
                        // yes.
                        ++DittoActivity.this.dialog_count;
                        // Shown only when no dialog is open and the SDK is not 22 (LOLLIPOP_MR1);
                        // the count goes up before showing and down on OK.
                        SimpleAlert alert = new SimpleAlert(this);
                        alert.setTitle("Network Error");
                        alert.setMessage(this.getString(R.string.network_disconnected, this.getDittoApplication().getName(DittoRole.Sender)));
                        alert.setButton(DialogInterface.BUTTON_NEUTRAL, this.getString(R.string.okay),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        --DittoActivity.this.dialog_count;
                                    }
                                });
                        alert.show();
                        // runOnUiThread runs this at once when already on the UI thread, otherwise
                        // it posts it.
                        this.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        showRoomConnectionFragment();
                                    }
                                }
                        );
                    }//end if
                }//end if
                else {
                    // no.
                    if(this.getIsServiceRunning()) {
                        // end.
                        this.stopService();
                    }//end if
                }//end else
            }//end try
            catch(Exception error) {
                error.printStackTrace();
            }//end catch
        }//end if
    }//end updateNetworkStatusChange

    /**
     * Asks the tracker to recheck, which reports back through updateNetworkStatus; up to SDK 21,
     * or once end has released the tracker, it does nothing.
     */
    public void didNetworkChange() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            // done.
            return;
        }//end if

        if(this.networkStatus == null) {
            // done.
            return;
        }//end if

        this.networkStatus.update();
    }//didNetworkChange

    public boolean getEthernet() {
        // Last value stored by updateNetworkStatus.
        return this.ethernet.get();
    }//end getEthernet

    public void cacheAlert(AlertShower alert) {
        // lock.
        this.alerts.lock();

        // capture.
        try {
            // The alert is queued under the lock and shown on the next focus gain; a null entry is
            // allowed and skipped then.
            this.alerts.add(alert);
        } catch(Exception error) {
            error.printStackTrace();
        } finally{
            // unlock.
            this.alerts.unlock();
        }//end finally
    }//end cacheAlert


    //** statics **
    public static Intent getBarcodeReaderLaunch(
            Context context,
            boolean autoFocus,
            boolean useFlash
    ) {
        // Picks the scanner activity: when Utilities reports scan-kit support, that reader is
        // launched without extras; otherwise BarcodeReader gets the autofocus and flash flags.
        Intent launcher;


        if (Utilities.checkHuaweiScankitSupport()) {
            // Huawei scan kit reader.
            launcher = new Intent(context, HuaweiBarcodeReader.class);
        } else {
            // default reader.
            launcher = new Intent(context, BarcodeReader.class);
            launcher.putExtra(BarcodeReader.getAutoFocusIdentifier(), autoFocus);
            launcher.putExtra(BarcodeReader.getUseFlashIdentifier(), useFlash);
        }//end else

        return launcher;
    }//end getBarcodeReaderLaunch

    public static Intent getReportGraphLaunch(
            Context context,
            ArrayList<StatsCaptureReport> localReports,
            ArrayList<StatsCaptureReport> remoteReports
    ) {
        // Builds the ReportGraph launch with both report lists and two fixed label lists, five
        // local and seven remote, passed in this order.
        ArrayList<String> localReportLabels;
        ArrayList<String> remoteReportLabels;
        Intent launcher;


        localReportLabels = new ArrayList<>();
        remoteReportLabels = new ArrayList<>();
        launcher = new Intent(context, ReportGraph.class);

        localReportLabels.add("Send Bytes Per Second");
        localReportLabels.add("Send Frames Per Second");
        localReportLabels.add("Encrypt");
        localReportLabels.add("Transmit");
        localReportLabels.add("Grab Screen To Transmit");

        remoteReportLabels.add("Receive Bytes Per Second");
        remoteReportLabels.add("Receive Frames Per Second");
        remoteReportLabels.add("Announced Frames Per Second");
        remoteReportLabels.add("Decodes Per Second");
        remoteReportLabels.add("Decrypt");
        remoteReportLabels.add("Decode");
        remoteReportLabels.add("Decrypt To Decode");

        launcher.putParcelableArrayListExtra(ReportGraph.getLocalReportsIdentifier(),localReports);
        launcher.putParcelableArrayListExtra(ReportGraph.getRemoteReportsIdentifier(),remoteReports);
        launcher.putStringArrayListExtra(ReportGraph.getLocalReportLabelsIdentifier(),localReportLabels);
        launcher.putStringArrayListExtra(ReportGraph.getRemoteReportLabelsIdentifier(),remoteReportLabels);

        return launcher;
    }//end getReportGraphLaunch


    //** private toolbar methods **
    public void toolbarTimer() {
        // Both steps run on the UI thread. toolbarHide runs right after the fade starts, not when
        // it ends, so the action bar and window wrapper change while the toolbar is still fading.
        this.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    toolbarAnimate();
                    toolbarHide();
                }
            }
        );
    }//end toolbarTimer

    public Toolbar getToolbar() {
        // Looks up R.id.toolbar in the subclass layout each time.
        return ((Toolbar)this.findViewById(R.id.toolbar));
    }//end getToolbar

    private void toolbarHide() {
        try {
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                setActionBar(fakeToolbar);
            }//end if
            else {
                setActionBar(null);
            }//end else

            // The callback current at this moment is saved as the one to restore.
            this.androidWindowCallback = this.getWindow().getCallback();
            this.dittoWindowCallback = new DittoWindowCallback(this);
            this.dittoWindowCallback.setListener(this);
            this.getWindow().setCallback(this.dittoWindowCallback);
        }//end try
        catch(Exception e) {
            e.printStackTrace();
        }//end catch
    }//end toolbarHide

    /**
     * Removes the window wrapper so the toolbar gets touches normally, stops the hide timer,
     * styles the toolbar from the customization colours or the default resources, and makes it the
     * action bar.
     */
    private void toolbarShow() {
        try {
            if(this.dittoWindowCallback != null) {
                this.getWindow().setCallback(this.androidWindowCallback);

                this.dittoWindowCallback.end();
                this.dittoWindowCallback = null;
                this.androidWindowCallback = null;
            }//end if

            this.getDittoWrapper().stopToolbarTimer();
            Toolbar toolbar = this.getToolbar();
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setEnabled(true);
            toolbar.setTitle(this.getDittoApplication().getName(DittoRole.Sender));
            DittoCustomization customization = this.getDittoWrapper().getCustomization();
            if(customization != null) {
                // The colour strings from customization are parsed through Utilities with this
                // activity as the Context.
                toolbar.setBackgroundColor(Utilities.parseColor(this.that, customization.getBrandingConnectButtonBackgroundColor()));
                toolbar.setTitleTextColor( Utilities.parseColor(this.that, customization.getBrandingConnectButtonTextColor()));
                toolbar.setSubtitleTextColor(Utilities.parseColor(this.that, customization.getBrandingConnectButtonTextColor()));
            }//end if
            else {
                toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.color_connect_button));
                toolbar.setTitleTextColor( ContextCompat.getColor(this,R.color.color_connect_button_text));
                toolbar.setSubtitleTextColor(ContextCompat.getColor(this,R.color.color_connect_button_text));
            }//end else

            // making sure it is fully visible again after a hide animation.
            toolbar.setAlpha(1.0f);

            // The menu-visibility listener is added after the toolbar becomes the action bar, so
            // menu open and close reach onMenuVisibilityChanged.
            this.setActionBar(toolbar);
            this.getActionBar().addOnMenuVisibilityListener(this);
        }//end try
        catch(Exception e) {
            e.printStackTrace();
        }//end catch
    }//end toolbarShow

    /**
     * Fades the toolbar to alpha 0 over 1000 / 2 = 500 ms and, when the fade ends, sets it GONE
     * and disabled; toolbarShow puts alpha back to 1.
     */
    private void toolbarAnimate() {
        try {
            this.getToolbar().animate().alpha(0.0f).setDuration(
                    TimeUnit.SECONDS.toMillis(1) / 2
            ).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The toolbar is looked up again when the fade ends rather than
                            // captured beforehand.
                            Toolbar toolbar = getToolbar();
                            toolbar.setVisibility(View.GONE);
                            toolbar.setEnabled(false);
                        }
                    }
            );
        }//end try
        catch(Exception e) {
            e.printStackTrace();
        }//end catch
    }//end toolbarAnimate


    //** getters **
    public boolean getIsForeground() {
        // True from the end of onResume until onUserLeaveHint or onPause.
        return this.isForeground.get();
    }//end getIsForeground

    public boolean getIsSoftMenuButtonAvailable() {
        // Returns ViewConfiguration's permanent-menu-key flag as is, after logging it.
        boolean hasPermanentMenuKey;

        hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        Logger.d(TAG,"Soft Menu Availability = "+hasPermanentMenuKey);
        return hasPermanentMenuKey;
    }//end getIsSoftMenuButtonAvailable


    //** fail safe **
    private void relaunch() {
        // Moves off the calling thread through Ditto.run, then back to the UI thread, resets
        // stored state, stops the service and starts LaunchActivity before finishing.
        Logger.i(TAG,"!!! RELAUNCH !!!");

        Ditto.getInstance().run(
                new Runnable() {
                    //** is runnable **
                    @Override
                    public void run() {
                        runOnUiThread(
                                new Runnable() {
                                    //** is runnable **
                                    @Override
                                    public void run() {
                                        Intent launchIntent;



                                        try {
                                            // Any failure in these steps is only printed, leaving
                                            // the steps after it undone.
                                            launchIntent = new Intent(that,LaunchActivity.class);

                                            // show the user that something happened.
                                            getDittoApplication().showMessage(getString(R.string.unexpected_restart,getDittoApplication().getName(DittoRole.Sender)));

                                            // forget room code, reset fragment, forget everything else.
                                            getDittoApplication().getPreferences().setRoomCode("");
                                            // Setting ROOM_CONNECTION and clearing the focused
                                            // flag before finish means the onPause that follows
                                            // skips its save and keeps this choice.
                                            getDittoApplication().getPreferences().setActiveFragment(DittoFragmentType.ROOM_CONNECTION.name());
                                            getDittoApplication().setIsActivityFocused(false);
                                            // Everything else held by the application is dropped
                                            // before the new launch.
                                            getDittoApplication().forgetEverything();

                                            stopService();

                                            // Launches the new activity before finishing this one.
                                            startActivity(launchIntent);
                                            finish();
                                        } catch(Exception error) {
                                            error.printStackTrace();
                                        }//end catch
                                    }//end run
                                }//end runnable
                        );
                    }//end run
                }//end runnable
        );
    }//end relaunch


    //** is interface tester **
    @Override
    public DittoActivity getDittoActivity() {
        // Satisfies the interface; the activity is its own handler object.
        return this;
    }//end getDittoActivity

    @Override
    public DittoApplication getDittoApplication() {
        // Null when the Application is not a DittoApplication.
        return this.dittoApplication;
    }//end getDittoApplication

    @Override
    public Class<?> getDittoHandlerClass() {
        // Always the base class, even in a subclass, so checks through getDittoHandlerClass see
        // DittoActivity.
        return DittoActivity.class;
    }//end getDittoHandlerClass


    //** getters **
    public boolean getIsCapturingStats() {
        // Set by start and stop gathering, and read by the menu code.
        return this.isCapturingStats;
    }//end getIsCapturingStats

    public NetworkStatus getNetworkStatus() {
        // Null between end and the next begin.
        return this.networkStatus;
    }//end getNetworkStatus

    public DittoFragmentInterface getNextFragment() {
        // Still set after the swap when a fragment of another type became active.
        return this.nextFragment;
    }//end getNextFragment


    public Intent getProjectionData() {
        // Consent data from the last screen-capture result; cleared by stopService, captureEnd and
        // captureError.
        return this.projectionData;
    }//end getProjectionData

    public MediaProjectionManager getProjectionManager() {
        // Non-null from the consent request until one of the clearing methods runs.
        return this.projectionManager;
    }//end getProjectionManager

    public int getProjectionResultCode() {
        // Result code saved with the consent data; 0 once cleared.
        return this.projectionResultCode;
    }//end getProjectionResultCode


    public DittoFragmentInterface getActiveFragment() {
        // May lag behind the requested fragment, because showFragment only posts the swap.
        return activeFragment;
    }//end getActiveFragment

    public FrameLayout getRoot() {
        // Null between end and the next begin.
        return root;
    }//end getRoot
}//end class
