/*
 * Runs the screen-share page, where a start button and a "sharing" button swap places as a stream
 * starts and stops, alongside status text, help and receiver-selection entries. updateUI maps a
 * connection state and a streaming flag onto those widgets, while onClick starts or stops a stream
 * through listener.onStartStreamingClicked. After a stop press, a polling AsyncTask started in the
 * constructor allows starting again once STREAM_STOP_DURATION has passed, and onEnd ends that loop
 * by clearing its field. The atomic flags are shared between the UI thread, the timer thread and
 * Ditto.run background work. The Lock methods all delegate to one DittoLock.
 */
package com.ixverix.dittosenderlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixverix.dittosenderlib.ui.Alert;
import com.ixverix.dittosenderlib.ui.AlertShower;
import com.ixverix.dittosenderlib.ui.AlertShowerListener;
import com.ixverix.dittosenderlib.ui.DittoColorFilter;
import com.ixverix.dittosenderlib.ui.ImageDrawable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;

/**
 * Serves as click listener for every view it registers in onViewCreated, and as
 * AlertShowerListener for the room-name alert it opens with itself as listener.
 */
public class ShareScreenFragment extends DittoFragment implements View.OnClickListener, Lock, AlertShowerListener {

    /**
     * Lets anonymous Runnables and tasks hand the fragment itself to the listener or read its
     * fields, where this would mean the inner object.
     */
    private ShareScreenFragment that = this;

    /**
     * Last state applied by updateUI, null until the first pass that gets through. updateUI
     * compares it with the incoming state to detect a transition, both for the automatic retry and
     * for the drop back to room connection.
     */
    private ConnectionState connectionState = null;
    /**
     * Streaming flag as last applied by updateUI; the cancel button, onBackPressed and the
     * receiver-selection entry read it.
     */
    private AtomicBoolean isStreaming = new AtomicBoolean(false);
    /**
     * Set by a stop press and cleared by the timer task; while true, onClick refuses new starts
     * and showRoomConnectionFragment is blocked.
     */
    private AtomicBoolean isStoppingStream = new AtomicBoolean(false);
    private DittoLock lock = new DittoLock();
    private AtomicLong activity = null;
    /**
     * Wall-clock milliseconds of the last stop press; 0 means no stop is pending.
     */
    private AtomicLong streamStop = new AtomicLong(0);
    /**
     * Set by a start press and cleared at the end of each updateUI pass that gets through.
     * Together with a hidden start button and a DISCONNECTED state, it marks a failed start for
     * the automatic retry.
     */
    private AtomicBoolean streamPress = new AtomicBoolean(false);
    private AtomicBoolean close = new AtomicBoolean(false);
    /**
     * Stays true until getIsFirst is first called; while true, a non-streaming updateUI restores
     * the start button.
     */
    private AtomicBoolean first = new AtomicBoolean(true);

    private ImageButton streamButton;
    private ImageButton streamButtonSharing;

    private TextView organizationNameText;
    private TextView needHelpText;
    private TextView selectScreensText;
    private TextView shareScreenStatusText;
    private TextView shareScreenInstructionsText;
    private TextView roomNameText;
    private ImageDrawable needHelpImage;

    private LinearLayout needHelpLayout;
    private LinearLayout selectScreensLayout;
    private LinearLayout roomNameLayout;

    private ImageDrawable logo;
    private ImageDrawable cancel;
    /**
     * Volatile because onEnd writes it on the UI thread while the task's own thread rereads it on
     * every loop pass.
     */
    private volatile AsyncTask<Void, Void, Void> streamStopTimer;

    public ShareScreenFragment() {

        super();

        streamStopTimer = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                // The loop runs while the field still refers to this task, so setting it to null
                // (onEnd) or to another task ends it after the current sleep.
                while (streamStopTimer == this) {
                    Utilities.sleep(Constants.TIMER_SLEEP_DURATION);
                    final long streamStopTime = that.streamStop.get();
                    // Fires on the first poll once a stop press is older than
                    // STREAM_STOP_DURATION. For a press at time T, this is the first check after T
                    // + STREAM_STOP_DURATION. Math.abs makes a clock set back far enough trigger
                    // it as well.
                    if (streamStopTime != 0 && that.isStoppingStream.get() && Math.abs((new Date()).getTime() - streamStopTime) > Constants.STREAM_STOP_DURATION) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Logger.w(getTitle(), "Allow streams to be started again!");
                                // Flags are reset before the fragment checks, so starting is
                                // allowed again even when this fragment is no longer on screen.
                                that.isStoppingStream.set(false);
                                that.streamStop.set(0);
                                if (getDittoActivity() == null) {
                                    return;
                                }
                                // Leaves the buttons alone when another fragment is active,
                                // because only this fragment's page shows them.
                                if (getDittoActivity().getActiveFragment() != that) {
                                    Logger.w(getTitle(), "Do not allow streams to be stopped after leaving sharing fragment!");
                                    return;
                                }
                                streamButtonSharing.setVisibility(View.INVISIBLE);
                                streamButtonSharing.setEnabled(false);
                                streamButtonSharing.setClickable(false);
                                streamButton.setVisibility(View.VISIBLE);
                                streamButton.setEnabled(true);
                                streamButton.setClickable(true);
                                shareScreenStatusText.setText(getString(R.string.share_screen));
                                shareScreenInstructionsText.setText(getString(R.string.screen_share_instructions));
                            }
                        });
                    }
                }
                return null;
            }
        };
        // Started only once the field holds the task, and on the thread pool, as its loop runs
        // until onEnd and would hold up the serial executor's other tasks.
        streamStopTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static ShareScreenFragment getNew() {

        return new ShareScreenFragment();
    }

    @Override
    public int getRoot() {

        return R.layout.fragment_share_screen;
    }

    @Override
    public DittoFragmentType getDittoFragmentType() {

        return DittoFragmentType.SHARE_SCREEN;
    }

    @Override
    public void onNeedHelpClicked(ShareScreenFragment dittoShareScreenFragment) {

        // With a customization, help either opens its help URL in a browser or shows a message
        // with the product name and URL. Without one, the wrapper's showHelp is tried first, and
        // the default message with the app name and address is shown only when that returns false.
        DittoCustomization customization = getDittoWrapper().getCustomization();
        if (customization != null) {
            if (customization.getInfoButtonOpensHelpURL()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(customization.getHelpURL()));
                startActivity(browserIntent);
            } else {
                getDittoApplication().showMessage(getString(R.string.help_custom, customization.getProductDisplayName(), customization.getHelpURL()));
            }
        } else if (!getDittoWrapper().showHelp()) {
            getDittoApplication().showMessage(getString(R.string.help_default, getDittoApplication().getName(), getDittoApplication().getAddress()));
        }
    }

    @Override
    public void needHelp() {

        onNeedHelpClicked(this);
    }

    /**
     * Applies a state to the page. A null state is ignored. Otherwise the update goes through when
     * tryToStream is true, or when the wrapper is missing or has no query running; turnOnScreen
     * and didStop pass false, so they are skipped during a query.
     */
    public void updateUI(final ConnectionState connectionState, boolean isStreaming, boolean tryToStream) {
        Logger.d(getTitle(), "State change: [\"" + Utilities.getIdentifier(this.connectionState) + "\" -> \"" + Utilities.getIdentifier(connectionState) + "\"]");
        if (connectionState == null) {
            return;
        }
        else if (tryToStream || !(Ditto.getInstance().getDittoWrapper() != null && Ditto.getInstance().getDittoWrapper().getQuery())) {
            // Refuses to show CONNECTED without both a service and a capture. Returning here
            // leaves connectionState and streamPress untouched.
            if ((Ditto.getInstance().getDittoService() == null || Ditto.getInstance().getDittoCapture() == null) && connectionState.equals(ConnectionState.CONNECTED)) {
                Logger.e(getTitle(), "Cannot become connected without a service or capture!");
                return;
            }
            try {
                // CONNECTING and WAITING_ON_AUTH disable the start button, while CONNECTED and
                // DISCONNECTED enable it; any other state, such as UNKNOWN, leaves it as it is.
                switch (connectionState) {
                    case CONNECTED:
                        streamButton.setEnabled(true);
                        streamButton.setClickable(true);
                        break;
                    case CONNECTING:
                    case WAITING_ON_AUTH:
                        streamButton.setEnabled(false);
                        streamButton.setClickable(false);
                        break;
                    case DISCONNECTED:
                        streamButton.setEnabled(true);
                        streamButton.setClickable(true);
                        break;
                }
                // If streaming
                if (isStreaming) {
                    // this.isStreaming still holds the previous value here (it is updated below),
                    // so under QA_USAGE the version-agreement alert appears only on a transition
                    // into streaming.
                    if (Constants.QA_USAGE && isStreaming != this.isStreaming.get()) {
                        Ditto.getInstance().run(new Runnable() {
                            public void run() {
                                runOnUiThread(new AlertShower(getFragmentManager(), "VERSIONS", getString(R.string.version_agreements), Ditto.getInstance().getDittoWrapper().getAgreedVersions(getDittoActivity()), getString(R.string.okay), "", false));
                            }
                        });
                    }
                    streamButton.setVisibility(View.INVISIBLE);
                    streamButton.setEnabled(false);
                    streamButton.setClickable(false);
                    streamButtonSharing.setVisibility(View.VISIBLE);
                    streamButtonSharing.setEnabled(true);
                    streamButtonSharing.setClickable(true);
                    shareScreenStatusText.setText(getString(R.string.sharing_screen));
                    shareScreenInstructionsText.setText(getString(R.string.screen_share_stop_instructions));
                    getDittoWrapper().stopShareTimer();
                }
                // If not streaming...
                else {
                    // A failed start is detected from the start button still hidden by onClick, a
                    // DISCONNECTED state and a pending press. The retry runs only when the
                    // previous state was not already DISCONNECTED, so repeated DISCONNECTED
                    // updates do not retry again. The button stays disabled meanwhile.
                    if (streamButton.getVisibility() == View.INVISIBLE && connectionState.equals(ConnectionState.DISCONNECTED) && streamPress.get()) {
                        streamButton.setEnabled(false);
                        streamButton.setClickable(false);
                        if (!connectionState.equals(this.connectionState)) {
                            // Try the stream again automatically after a failure.
                            Ditto.getInstance().run(new Runnable() {
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onStartStreamingClicked(that);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                    else if (first.get()) {
                        streamButtonSharing.setVisibility(View.INVISIBLE);
                        streamButtonSharing.setEnabled(false);
                        streamButtonSharing.setClickable(false);
                        streamButton.setVisibility(View.VISIBLE);
                        streamButton.setEnabled(true);
                        streamButton.setClickable(true);
                    }
                    shareScreenStatusText.setText(getString(R.string.share_screen));
                    shareScreenInstructionsText.setText(getString(R.string.screen_share_instructions));
                }
                this.isStreaming.set(isStreaming);
                // Returns to room connection on an unexpected drop: the new state is DISCONNECTED,
                // the wrapper expects no disconnection, and the previous state was known and
                // neither DISCONNECTED nor UNKNOWN. For example, CONNECTED to DISCONNECTED
                // triggers it, but UNKNOWN to DISCONNECTED does not. This check must come before
                // connectionState is overwritten.
                if (connectionState.equals(ConnectionState.DISCONNECTED) && !Ditto.getInstance().getDittoWrapper().getDisconnectionExpecation() && this.connectionState != null && !this.connectionState.equals(ConnectionState.DISCONNECTED) && !this.connectionState.equals(ConnectionState.UNKNOWN)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Ditto.getInstance().getDittoActivity().showRoomConnectionFragment(true);
                        }
                    });
                }
                this.connectionState = connectionState;
                // Cleared only on a pass that gets this far, so a press survives the early returns
                // above. An exception in the try block leaves both connectionState and streamPress
                // unchanged.
                streamPress.set(false);
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Always applies the state, since tryToStream is true and the query gate is bypassed. It also
     * hides the select-screens entry when the API server is not used.
     */
    public void updateUI(final ConnectionState connectionState) {
        updateUI(connectionState, false, true);
        try {
            if (!Constants.API_SERVER_USAGE) {
                selectScreensLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public void turnOffScreen() {

        // Hands the wrapper SCREEN_TIMER_DURATION as the delay.
        getDittoWrapper().turnOffScreen(Constants.SCREEN_TIMER_DURATION);
    }

    @Override
    public void turnOnScreen() {

        // Resyncs the page with the wrapper's state and whether the activity's service runs,
        // hopping to a background thread and then back to the UI thread. Because tryToStream is
        // false, this is skipped while a query runs.
        getDitto().run(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI(getDittoWrapper().getState(), getDittoActivity().getIsServiceRunning(), false);
                    }
                });
            }
        });
    }

    @Override
    public void disable() {

    }

    @Override
    public void enable() {

    }

    @Override
    public Drawable getButton() {

        return null;
    }

    @Override
    public Class<?> getDittoFragmentClass() {

        return ShareScreenFragment.class;
    }

    @Override
    public String getTitle() {

        return "DT-ShareFrag";
    }

    @Override
    public boolean onConfirm(Alert alert) {

        return true;
    }

    @Override
    public boolean onDeny(Alert alert) {

        return true;
    }

    @Override
    public boolean onBack(Alert alert) {

        return false;
    }

    @Override
    public void onDismiss(Alert alert) {

    }

    /**
     * Restyles alerts shown with this fragment as listener, such as the room-name alert: the
     * positive, negative and single buttons get the empty drawable as background and blue text,
     * and both header icons are hidden.
     */
    @Override
    public void onShow(Alert alert) {

        ((Button) alert.getBody().findViewById(R.id.positive)).setBackground(ContextCompat.getDrawable(getDittoApplication(), R.drawable.empty));
        ((Button) alert.getBody().findViewById(R.id.positive)).setTextColor(ContextCompat.getColor(getDittoApplication(), R.color.color_ditto_blue));
        ((Button) alert.getBody().findViewById(R.id.negative)).setBackground(ContextCompat.getDrawable(getDittoApplication(), R.drawable.empty));
        ((Button) alert.getBody().findViewById(R.id.negative)).setTextColor(ContextCompat.getColor(getDittoApplication(), R.color.color_ditto_blue));
        ((Button) alert.getBody().findViewById(R.id.singular)).setBackground(ContextCompat.getDrawable(getDittoApplication(), R.drawable.empty));
        ((Button) alert.getBody().findViewById(R.id.singular)).setTextColor(ContextCompat.getColor(getDittoApplication(), R.color.color_ditto_blue));
        alert.getHeader().findViewById(R.id.alert_header_icon).setVisibility(View.GONE);
        alert.getHeader().findViewById(R.id.alert_header_icon_fake).setVisibility(View.GONE);
    }

    @Override
    public void lastActivity(long timeSinceLastActivity) {

    }

    private boolean timeout() {

        return false;
    }

    /**
     * Binds and styles the views and sets the room label. It then registers clicks and applies an
     * initial DISCONNECTED update. Under API_SERVER_USAGE, it also moves the current room code to
     * the front of the stored list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bitmap decodedLogo = getDittoWrapper().getDecodedLogo();

        cancel = (ImageDrawable) view.findViewById(R.id.cancelShareScreen);
        // The cancel view is hidden, but it is still tinted and listened to below.
        cancel.setVisibility(View.GONE);
        logo = (ImageDrawable) view.findViewById(R.id.dittoLogoShareScreen);

        if (cancel != null) {
            getDittoActivity().getIsSoftMenuButtonAvailable();
            // Tint is the error color multiplied by the inverse of the theme's window background
            // color.
            int color = Utilities.multiplyColors(ContextCompat.getColor(getDittoActivity(), R.color.color_error), Utilities.getInverseColor(getDittoActivity(), Utilities.getThemeWindowBackgroundColor(getDittoActivity())));
            cancel.setDrawableColorFilter(new DittoColorFilter(color));
            cancel.setOnClickListener(this);
        }

        if (logo != null) {
            // Prefers the wrapper's decoded logo bitmap and falls back to the application's logo
            // drawable.
            if (decodedLogo != null) {
                logo.setImageBitmap(decodedLogo);
            }
            else {
                logo.setImageDrawable(getDittoApplication().getLogo());
            }
        }

        organizationNameText = (TextView) view.findViewById(R.id.organizationTextView);
        roomNameLayout  = (LinearLayout) view.findViewById(R.id.roomNameLayout);
        roomNameText = (TextView) view.findViewById(R.id.roomNameTextView);
        needHelpText = (TextView) view.findViewById(R.id.needHelpTextView);
        selectScreensText = (TextView) view.findViewById(R.id.selectScreensTextView);

        organizationNameText.setText(this.getDittoWrapper().getOrganizationName());
        roomNameText.setText(getString(R.string.sharing_to, getDittoWrapper().getConnectionLabel()));
        // If formatting with the connection label gives the same trimmed text as formatting with
        // an empty string, the label added nothing, so the receiver name is tried instead, and the
        // room name text is hidden when that is null or empty.
        if (getString(R.string.sharing_to, "").trim().equals(roomNameText.getText().toString().trim())) {
            final String toLabel = getDittoApplication().getName(DittoRole.Receiver);
            // Fall back to the receiver name
            if (toLabel != null && !toLabel.isEmpty()) {
                roomNameText.setText(getString(R.string.sharing_to, toLabel));
            }
            // We still have no name
            else {
                roomNameText.setVisibility(View.GONE);
            }
        }
        shareScreenStatusText = (TextView) view.findViewById(R.id.shareScreenTextView);
        shareScreenInstructionsText = (TextView) view.findViewById(R.id.screenShareInstructionsTextView);

        needHelpImage = (ImageDrawable) view.findViewById(R.id.needHelpImageDrawable);

        needHelpLayout = (LinearLayout) view.findViewById(R.id.needHelpLinearLayout);
        selectScreensLayout = (LinearLayout) view.findViewById(R.id.selectScreensLinearLayout);

        streamButton = (ImageButton) view.findViewById(R.id.screenShareButton);
        streamButtonSharing = (ImageButton) view.findViewById(R.id.screenShareButtonSharing);

        // Shown and enabled before the first update; with first still true, updateUI keeps it that
        // way.
        streamButton.setVisibility(View.VISIBLE);
        streamButton.setEnabled(true);
        streamButton.setClickable(true);

        streamButton.setOnClickListener(this);

        streamButtonSharing.setOnClickListener(this);

        needHelpLayout.setOnClickListener(this);
        selectScreensLayout.setOnClickListener(this);

        updateUI(ConnectionState.DISCONNECTED);
        if (Constants.API_SERVER_USAGE) {
            Ditto ditto = getDitto();
            if (ditto != null) {
                // Reorders stored room codes on a background thread under the wrapper's lock. The
                // current code goes first with index 0, then stored entries with a different code
                // (compared ignoring case) follow, each indexed by its position. For example,
                // current B and stored [A, B, C] with a limit of 3 become [B0, A1, C2]; with a
                // limit of 2 they become [B0, A1]. Nothing is written when no code is set or
                // nothing is stored.
                ditto.run(new Runnable() {
                    public void run() {
                        DittoWrapper dittoWrapper = getDittoWrapper();
                        if (dittoWrapper != null) {
                            dittoWrapper.lock();
                            try {
                                String code = getDittoApplication().getPreferences().getRoomCode();
                                if (code != null && !code.isEmpty()) {
                                    String storedRoomCodes = dittoWrapper.readFromKeystore(Constants.ROOM_CODES_KEY);
                                    if (storedRoomCodes != null) {
                                        JSONArray roomCodesJSON = new JSONArray(storedRoomCodes);
                                        List<String> roomCodes = new ArrayList<>();
                                        // Create first room code...
                                        DittoRoom dittoRoom = new DittoRoom(code, 0);
                                        roomCodes.add(dittoRoom.toString());
                                        for (int i = 0; i < roomCodesJSON.length(); i++) {
                                            // Checked before each addition, so the list, including
                                            // the current code, never exceeds
                                            // ROOM_CODES_SIZE_LIMIT.
                                            if (roomCodes.size() >= Constants.ROOM_CODES_SIZE_LIMIT) {
                                                break;
                                            }
                                            dittoRoom = new DittoRoom(roomCodesJSON.getString(i));
                                            if (!code.equalsIgnoreCase(dittoRoom.getCode())) {
                                                dittoRoom.setIndex(roomCodes.size());
                                                roomCodes.add(dittoRoom.toString());
                                            }
                                        }
                                        // Keep unique by removing and re-adding
                                        dittoWrapper.writeToKeystore(Constants.ROOM_CODES_KEY, new JSONArray(roomCodes).toString());
                                    }
                                }
                            }
                            // If anything goes wrong, delete all room codes.
                            catch (Exception ex) {
                                // Any failure while parsing or writing resets the stored codes to
                                // ROOM_CODES_VALUE_DEFAULT.
                                ex.printStackTrace();
                                try {
                                    dittoWrapper.writeToKeystore(Constants.ROOM_CODES_KEY, Constants.ROOM_CODES_VALUE_DEFAULT);
                                }
                                catch (Exception exc) { exc.printStackTrace(); }
                            }
                            finally {
                                // In finally, so the wrapper's lock is released even when the
                                // reset above also fails.
                                dittoWrapper.unlock();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        // While streaming, cancel goes through onBackPressed's confirmation dialog. Otherwise, it
        // returns to room connection only when the activity has focus.
        if (view == cancel) {
            if (isStreaming.get()) {
                onBackPressed();
            } else if (getDittoApplication().getIsActivityFocused()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getDittoActivity().showRoomConnectionFragment(true);
                    }
                });
            }
        }
        else if (view == streamButton) {
            // A start is refused while the network is down (the activity's network status display
            // is updated instead), without a listener, or while a stop is pending.
            if (!Ditto.getInstance().getDittoActivity().getNetworkStatus().getStatus()) {
                Logger.w(getTitle(), "Cannot start a stream while network status is down!");
                Ditto.getInstance().getDittoActivity().updateNetworkStatusChange(false, Ditto.getInstance().getDittoActivity().getEthernet());
            }
            else if (listener == null) {
                Logger.w(getTitle(), "Cannot start a stream without a listener!");
            }
            else if (isStoppingStream.get()) {
                Logger.w(getTitle(), "Do not start a stream while stopping it!");
            }
            else {
                streamPress.set(true);
                // The button is hidden only when checkConnection is true; that hidden button is
                // what lets updateUI later recognise a failed start.
                if (getDittoWrapper().checkConnection()) {
                    streamButton.setVisibility(View.INVISIBLE);
                    streamButton.setEnabled(false);
                    streamButton.setClickable(false);
                }
                listener.onStartStreamingClicked(that);
            }
        }
        else if (view == streamButtonSharing) {
            // Stopping swaps the buttons at once and records the press time. The start button
            // comes back enabled, but onClick ignores it until the timer task clears
            // isStoppingStream.
            streamStop.set((new Date()).getTime());
            isStoppingStream.set(true);
            streamButtonSharing.setVisibility(View.INVISIBLE);
            streamButtonSharing.setEnabled(false);
            streamButtonSharing.setClickable(false);
            streamButton.setVisibility(View.VISIBLE);
            streamButton.setEnabled(true);
            streamButton.setClickable(true);
            if (listener != null) {
                // Stopping also goes through onStartStreamingClicked, and isStoppingStream is
                // already true when it runs, readable through getIsStoppingStream.
                listener.onStartStreamingClicked(that);
            }
        }
        else if (view == needHelpLayout) {
            if (listener != null) {
                listener.onNeedHelpClicked(that);
            }
        }
        else if (view == selectScreensLayout) {
            // Without the API server, shows an alert listing the connection labels with a close
            // button and this fragment as listener. With it, opens receiver selection unless a
            // stream runs while the activity has focus, in which case a message is shown instead.
            getDitto().run(new Runnable() {
                public void run() {
                    if (!Constants.API_SERVER_USAGE) {
                        runOnUiThread(new AlertShower(getFragmentManager(), "ROOM_NAME", "", ("" + getDittoWrapper().getConnectionLabels()).trim(), getString(R.string.close), "", false, that));
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isStreaming.get() || !getDittoApplication().getIsActivityFocused()) {
                                    getDittoActivity().showReceiverSelectionFragment(true);
                                } else {
                                    getDittoApplication().showMessage(getString(R.string.disallow_receiver_selection));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Stops the wrapper's discovery timer on a background thread; under DEBUG_USAGE, it also logs
     * the stored receiver selection and room codes.
     */
    @Override
    public void onShow() {

        Ditto ditto = getDitto();
        if (ditto != null) {
            ditto.run(new Runnable() {
                public void run() {
                    DittoWrapper dittoWrapper = getDittoWrapper();
                    if (dittoWrapper != null) {
                        dittoWrapper.stopDiscoveryTimer();
                        if (Constants.DEBUG_USAGE) {
                            String receiverSelection = getDittoWrapper().readFromKeystore(Constants.RECEIVER_SELECTION_KEY);
                            String roomCodes = getDittoWrapper().readFromKeystore(Constants.ROOM_CODES_KEY);
                            Logger.d(getTitle(), "RecvSel:\n\"" + receiverSelection + "\"");
                            Logger.d(getTitle(), "RoomCodes:\n\"" + roomCodes + "\"");
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onBegin() {

        // The listener is optional here; without one, beginning is a no-op.
        if (listener == null) {
            return;
        }
        listener.onShareScreenBegin(this);
    }

    @Override
    protected void onEnd() {

        final DittoActivity dittoActivity = getDittoActivity();
        // Clearing the field ends the timer loop after its current sleep.
        streamStopTimer = null;
        if (dittoActivity != null) {
            final DittoFragmentInterface dittoFragmentInterface = dittoActivity.getNextFragment();
            // There's always a chance that we showed the receiver selection fragment...
            if (dittoFragmentInterface != null && !DittoFragmentType.RECEIVER_SELECTION.equals(dittoFragmentInterface.getDittoFragmentType())) {
                getDitto().run(new Runnable() {
                    public void run() {
                        Logger.i(getTitle(), "Forget Everything");
                        getDittoApplication().forgetEverything();
                    }
                });
            }
        }
        if (listener == null) {
            return;
        }
        listener.onShareScreenEnd(null);
    }

    /**
     * While a query runs, the wrapper disconnects and the query ends once at least one device is
     * connected and the count reaches the number of receiver addresses. For example, with 2
     * addresses, 1 connected device waits and 2 trigger it; with no addresses, the first
     * connection triggers it.
     */
    @Override
    public void didConnect() {

        Logger.i(getTitle(), "Did Connect");
        DittoWrapper dittoWrapper = Ditto.getInstance().getDittoWrapper();
        if (dittoWrapper != null && dittoWrapper.getQuery()) {
            int count = dittoWrapper.getNumberOfConnectedDevices();
            if (count > 0 && count >= dittoWrapper.getReceiverAddresses().size()) {
                dittoWrapper.doDisconnect(true);
                dittoWrapper.setQuery(false);
            }
        }
    }

    @Override
    public void didStop() {

        // Ignored during a query. Otherwise, on the UI thread, the page is reset to disconnected,
        // the service is disconnected and the activity's service is stopped, each step guarded by
        // a null check.
        Logger.i(getTitle(), "Did Stop");
        DittoWrapper dittoWrapper = Ditto.getInstance().getDittoWrapper();
        if (dittoWrapper != null && dittoWrapper.getQuery()) {
            return;
        }
        try {
            Ditto.getInstance().getDittoActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        updateUI(ConnectionState.DISCONNECTED, false, false);
                        if (Ditto.getInstance().getDittoService() != null) {
                            Ditto.getInstance().getDittoService().disconnect(false);
                        }
                        if (Ditto.getInstance().getDittoActivity() != null) {
                            Ditto.getInstance().getDittoActivity().stopService();
                        }
                    }
                    catch (Exception ex) { ex.printStackTrace(); }
                }
            });
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public boolean showRoomConnectionFragment() {

        // Returns false without switching while a stop press is pending, which also applies to the
        // switch requested from the back-press dialog.
        if (isStoppingStream.get()) {
            Logger.w(getTitle(), "Block show room connection invokation due to stream button not having shown back up yet!");
            return false;
        }
        return super.showRoomConnectionFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after the base teardown, so the wrapper is told to disconnect whenever this
        // fragment is destroyed.
        getDittoWrapper().doDisconnect(true);
    }

    @Override
    public boolean onBackPressed() {

        // Back is consumed (returns true) only while streaming with the activity focused, by
        // asking for confirmation with the receiver's name. Yes stops the service and then returns
        // to room connection; no just closes the dialog.
        if (isStreaming.get() && getDittoApplication().getIsActivityFocused()) {
            AlertDialog dialog = new AlertDialog.Builder(getDittoActivity()).create();
            dialog.setTitle(getString(R.string.disconnect));
            dialog.setMessage(getString(R.string.disconnection, getDittoApplication().getName(DittoRole.Receiver)));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getDittoActivity().stopService();
                            showRoomConnectionFragment();
                        }
                    });
                    dialog.dismiss();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return true;
        }

        return false;
    }

    @Override
    public void cacheLimitError(DirectConnectError directConnectError) {
        // A null error is ignored, and only FRAME_BUFFER_ERROR is handled.
        if (directConnectError == null) {
            return;
        }

        switch (directConnectError) {
            case FRAME_BUFFER_ERROR: {
                getDitto().run(new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Shows the cache-limit message, stops the service and returns
                                    // to room connection on the UI thread, printing any exception
                                    // instead of throwing it.
                                    getDittoApplication().showMessage(getString(R.string.frame_cache_limit));
                                    getDittoActivity().stopService();
                                    showRoomConnectionFragment();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
                break;
            }
        }
    }

    @Override
    public void lock() {

        // Each Lock method forwards to the DittoLock field, so holding this fragment's lock means
        // holding that one.
        lock.lock();
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {

        lock.lockInterruptibly();
    }

    @Override
    public boolean tryLock() {

        return lock.tryLock();
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {

        return lock.tryLock(time, unit);
    }

    @Override
    public void unlock() {

        lock.unlock();
    }

    @Override
    public Condition newCondition() {

        return lock.newCondition();
    }

    /**
     * The first call returns true and every later call false; after the first call, updateUI stops
     * resetting the buttons in its non-streaming branch.
     */
    public boolean getIsFirst() {

        boolean isFirst = first.get();
        first.set(false);
        return isFirst;
    }

    public boolean getIsStoppingStream() {

        return this.isStoppingStream.get();
    }

    public boolean getIsStreaming() {

        return this.isStreaming.get();
    }
}
