/*
 * Bridges native code and the Android app: most connection, configuration, branding, keystore and
 * media-sending work is done by native methods, while private Java methods such as
 * gotConfigForRoomCode, didDisconnect and the stats-report hooks pass results on to a
 * DittoWrapperListener and the current DittoActivity. setListener has to come before setup, which
 * registers the wrapper with the Ditto singleton through begin, starts native state with device
 * details and seeds the keystore; end undoes the registration. One ReentrantLock, also exposed
 * through the Lock interface, guards the lazily decoded banner and logo and the
 * disconnectionExpectation flag. That flag lets an intended disconnect skip the error alert that
 * didDisconnect would otherwise show.
 */
package com.ixverix.dittosenderlib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.ixverix.dittosenderlib.ui.Alert;
import com.ixverix.dittosenderlib.ui.AlertListener;
import com.ixverix.dittosenderlib.ui.AlertShower;
import com.ixverix.dittosenderlib.ui.AlertShowerListenerWrapper;
import com.ixverix.javautilities.StatsCaptureReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DittoWrapper implements DittoHandler, Lock, AlertListener {
    /**
     * Holds this, so anonymous inner classes and the package's Touchback listeners can reach
     * native methods such as enterPassword, touchbackConfirm and touchbackDeny; the constructor
     * sets it.
     */
    DittoWrapper that;
    private static final String TAG = "DT-Wrapper";
    private DittoWrapperListener listener;
    private Context context;
    private ConnectionState state;
    /**
     * Opaque value written by setPointer and returned by getPointer; nothing in this class reads
     * or interprets it.
     */
    private long pointer;
    /**
     * Guards banner, logo and disconnectionExpectation; lock() and unlock() below also expose it
     * to callers.
     */
    private ReentrantLock lock;
    private Bitmap banner;
    private Bitmap logo;
    /**
     * True means the next disconnect was asked for, so didDisconnect returns without an alert.
     * disconnect(boolean) and the bad* callbacks set it; didConnect and didNotConnect clear it,
     * and getDisconnectionExpecation clears it as it reads it.
     */
    private boolean disconnectionExpectation;
    /**
     * Token from a successful report submission; the Copy action in onDeny puts it on the
     * clipboard and onConfirm clears it.
     */
    private String webSubmissionUUID;
    /**
     * Set while a password dialog is pending, so repeated wantsPassword calls do not stack
     * dialogs; cleared by a valid entry or by doDisconnect.
     */
    private AtomicBoolean isPassword;
    private AtomicBoolean touchback;
    /**
     * Filled only when both QA_USAGE and STATS_CAPTURE_USAGE are on; clearReports empties both
     * lists.
     */
    private ArrayList<StatsCaptureReport> localStatsCaptureReports;
    private ArrayList<StatsCaptureReport> remoteStatsCaptureReports;

    /**
     * Touches no native code; the wrapper stays DISCONNECTED and unregistered until setup runs.
     */
    public DittoWrapper(Context context) {
        this.context = context;
        this.state = ConnectionState.DISCONNECTED;
        this.lock = new ReentrantLock();
        this.banner = null;
        this.logo = null;
        this.disconnectionExpectation = false;
        this.webSubmissionUUID = null;
        this.that = this;
        this.isPassword = new AtomicBoolean(false);
        this.touchback = new AtomicBoolean(false);
        this.localStatsCaptureReports = new ArrayList<>();
        this.remoteStatsCaptureReports = new ArrayList<>();
    }

    /**
     * Reads /proc/cpuinfo line by line and splits each line at ':'. The key is trimmed and its
     * inner spaces become underscores, and the trimmed value of the first "Hardware" key is
     * returned. For example "Hardware\t: X" gives key "Hardware" and returns "X". If no line
     * matches, the result is "Unknown CPU".
     */
    private static String getCPUModelString() throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            HashMap<String, String> map = new HashMap<>();
            String line;
            while ((line = br.readLine()) != null) {
                String[] split = line.split(":");
                // Lines with no colon, or nothing after it, give one element and are skipped.
                if (split.length > 1) {
                    String key = split[0];
                    String value = split[1];
                    key = key.trim().replace(" ", "_");
                    if (key.equals("Hardware")) {
                        return value.trim();
                    }
                }
            }
            return "Unknown CPU";
        }
    }

    public void setup() {
        String sender_ver = getDitto().getDittoApplication().getVersion() + "." + Constants.BUILD_CODE;
        String sender_brand = Build.BRAND;
        String sender_model = Build.MODEL;
        String sender_android = Build.VERSION.RELEASE;
        // Package name and version are joined with '|' into the string passed to native setup.
        String sender_version = context.getPackageName() + "|" + sender_ver;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Total RAM is rounded up to whole GiB: a totalMem of 3.7 GiB gives ceil(3.7) = 4,
        // reported as "4 GB".
        long sender_mem_long = (long) Math.ceil(memoryInfo.totalMem / (1024.0 * 1024.0 * 1024.0));
        String sender_mem = sender_mem_long + " GB";
        // Stays null if /proc/cpuinfo cannot be read, and that null is passed to registerInstance.
        String sender_cpu = null;
        try {
            sender_cpu = getCPUModelString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String sender_device = sender_brand + " " + sender_model;
        String sender_render = Ditto.getInstance().getDittoApplication().getPreferences().getRendererString();
        // Registers with the Ditto singleton before the native setup and registerInstance calls
        // below.
        begin();
        setup(context, sender_version, getDittoApplication().getApplicationInfo().dataDir);
        // Native code gets a WeakReference to this wrapper, not a strong reference; the final
        // false is the connecting argument.
        registerInstance(new WeakReference<>(this),
                Utilities.getDeviceName(context),
                getDittoApplication().getApplicationInfo().dataDir,
                sender_ver,
                sender_device,
                sender_android,
                sender_mem,
                sender_cpu,
                sender_render,
                false);

        // Receiver selection goes back to its default on every setup, not only on first run.
        writeToKeystore(Constants.RECEIVER_SELECTION_KEY, Constants.RECEIVER_SELECTION_VALUE_DEFAULT);

        // The first-run flag is cleared before the room codes are overwritten, so the default
        // codes are written only once.
        if (getDittoApplication().getPreferences().getFirstRun()) {
            // Overwrite
            getDittoApplication().getPreferences().setFirstRun(false);
            writeToKeystore(Constants.ROOM_CODES_KEY, Constants.ROOM_CODES_VALUE_DEFAULT);
        }

        applyCustomBackground();
        DittoCustomization customization = getCustomization();
        if (customization != null) {
            // A negative compareTo means the built version is below the minimum. The two checks
            // are separate, so both errors can be set in turn.
            if (customization.getVersionDTSSP().compareTo(customization.getMinimumVersionDTSSP()) < 0) {
                setError("DT-SSP Version Build Mismatch!");
            }
            if (customization.getVersionSSP().compareTo(customization.getMinimumVersionSSP()) < 0) {
                setError("SSP Version Build Mismatch!");
            }
        }
    }

    /**
     * Drops both cached bitmaps, so the next getDecodedBanner or getDecodedLogo decodes again from
     * the native data.
     */
    private void setBranding() {
        setDecodedBanner();
        setDecodedLogo();
    }

    /**
     * Returns null when the application reports no customization. Otherwise it builds a new object
     * on each call from the native getters, so callers get fresh values but pay one native call
     * per field.
     */
    public DittoCustomization getCustomization() {
        if (!getDitto().getDittoApplication().getCustomization()) {
            Logger.w(TAG, "No customization!");
            return null;
        }

        DittoCustomization customization = new DittoCustomization();
        customization.setBrandingBackgroundColorBegin(getCustomBrandingBackgroundColorBegin());
        customization.setBrandingBackgroundColorEnd(getCustomBrandingBackgroundColorEnd());
        customization.setBrandingConnectButtonBackgroundColor(getCustomBrandingConnectButtonBackgroundColor());
        customization.setBrandingConnectButtonTextColor(getCustomBrandingConnectButtonTextColor());
        customization.setBrandingConnectText(getCustomBrandingConnectText());
        customization.setBrandingConnectTextColor(getCustomBrandingConnectTextColor());
        customization.setBrandingHighlightColor(getCustomBrandingHighlightColor());
        customization.setCompanyDisplayName(getCustomCompanyDisplayName());
        customization.setCompanyLongName(getCustomCompanyLongName());
        customization.setCompanyShortName(getCustomCompanyShortName());
        customization.setProductDisplayName(getCustomProductDisplayName());
        customization.setProductShortName(getCustomProductShortName());
        customization.setHelpURL(getCustomHelpURL());
        customization.setMarketingURL(getCustomMarketingURL());
        customization.setInfoButtonOpensHelpURL(getCustomInfoButtonOpensHelpURL());
        customization.setBrandingBackgroundColorOffset(getCustomBrandingBackgroundColorOffset());

        // Version strings are wrapped in typed DittoVersion objects so setup and updateRequirement
        // can order them with compareTo.
        customization.setVersionDTSSP(new DittoVersion(getCustomVersionDTSSP(), DittoVersionType.DT_SSP));
        customization.setVersionSSP(new DittoVersion(getCustomVersionSSP(), DittoVersionType.SSP));
        customization.setMinimumVersionDTSSP(new DittoVersion(getCustomMinimumVersionDTSSP(), DittoVersionType.DT_SSP));
        customization.setMinimumVersionSSP(new DittoVersion(getCustomMinimumVersionSSP(), DittoVersionType.SSP));

        customization.setCustomBrandingConnectCodeTerm(getCustomBrandingConnectCodeTerm());
        customization.setSupportEmail(getCustomSupportEmail());

        // Sentinel and key are copied only in QA builds and are left unset otherwise.
        if (Constants.QA_USAGE) {
            customization.setSentinel(getCustomSentinel());
            customization.setKey(getCustomKey());
        }

        return customization;
    }

    /**
     * Decodes the native Base64 banner once, under the lock, and caches it until setBranding
     * clears it. An empty or null encoding leaves it null. A decode failure also leaves it null,
     * whether Base64.decode throws (caught below) or BitmapFactory returns null.
     */
    public Bitmap getDecodedBanner() {
        lock();
        try {
            if (banner == null) {
                String encoded = getEncodedBanner();
                if (encoded != null && !encoded.isEmpty()) {
                    byte[] imageAsBytes = Base64.decode(encoded.getBytes(), 0, encoded.length(), Base64.DEFAULT);
                    banner = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
        // The cached reference is read after the lock is released.
        return banner;
    }

    private void setDecodedBanner() {
        lock();
        try {
            banner = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
    }

    /**
     * Same lazy, lock-guarded decode and cache as getDecodedBanner, applied to the native logo.
     */
    public Bitmap getDecodedLogo() {
        lock();
        try {
            if (logo == null) {
                String encoded = getEncodedLogo();
                if (encoded != null && !encoded.isEmpty()) {
                    byte[] imageAsBytes = Base64.decode(encoded.getBytes(), 0, encoded.length(), Base64.DEFAULT);
                    logo = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
        return logo;
    }

    private void setDecodedLogo() {
        lock();
        try {
            logo = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
    }

    /**
     * The stop, the native disconnect and the password-flag reset are queued through Ditto.run
     * rather than run on the caller's thread.
     */
    public void doDisconnect() {
        getDitto().run(new Runnable() {
            @Override
            public void run() {
                touchbackStop();
                disconnect();
                isPassword.set(false);
            }
        });
    }

    /**
     * Sets the expectation flag first, through disconnect(boolean), and then queues the
     * disconnect.
     */
    public void doDisconnect(boolean disconnectionExpectation) {
        disconnect(disconnectionExpectation);
    }

    /**
     * The flag is written under the lock before the disconnect is queued, so the didDisconnect
     * that follows already sees it.
     */
    public void disconnect(boolean disconnectionExpectation) {
        lock();
        try {
            this.disconnectionExpectation = disconnectionExpectation;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
        doDisconnect();
    }

    /**
     * Returns early only when old, new and the current state are all equal. For example, with
     * state CONNECTED, changedState(CONNECTED, CONNECTED) does nothing, but
     * changedState(DISCONNECTED, CONNECTED) still notifies. The listener runs before the field
     * changes, so getState inside the callback still returns the old state.
     */
    public void changedState(final ConnectionState old_state, final ConnectionState new_state) {
        Logger.d(TAG, "State change: [\"" + Utilities.getIdentifier(old_state) + "\" -> \"" + Utilities.getIdentifier(new_state) + "\"]");
        if ((this.state == old_state) && (this.state == new_state)) {
            return;
        }
        if (listener != null) {
            listener.wrapperChangedState(this, old_state, new_state);
        }
        this.state = new_state;
    }

    public void begin() {
        Logger.i(TAG, "!!! WRAPPER BEGIN !!!");
        Ditto ditto = getDitto();
        if (ditto != null) {
            ditto.register(this);
        }
    }

    /**
     * Unregisters from Ditto and then drops the native instance registration made in setup.
     */
    public void end() {
        Logger.i(TAG, "!!! WRAPPER END !!!");
        Ditto ditto = getDitto();
        if (ditto != null) {
            ditto.unregister(this);
        }
        unregisterInstance();
    }

    public void setListener(DittoWrapperListener listener) {
        this.listener = listener;
    }

    public Context getDittoWrapperContext() {
        return context;
    }

    /**
     * This and the three getters below return null when no listener is set, so callers must check.
     */
    public DittoActivity getDittoActivity() {
        if (listener == null) {
            return null;
        } else {
            return listener.getDittoActivity();
        }
    }

    public DittoApplication getDittoApplication() {
        if (listener == null) {
            return null;
        } else {
            return listener.getDittoApplication();
        }
    }

    public DittoService getDittoService() {
        if (listener == null) {
            return null;
        } else {
            return listener.getDittoService();
        }
    }

    public DittoCapture getDittoCapture() {
        if (listener == null) {
            return null;
        } else {
            return listener.getDittoCapture();
        }
    }

    public Ditto getDitto() {
        return Ditto.getInstance();
    }

    @Override
    public Class<?> getDittoHandlerClass() {
        return DittoWrapper.class;
    }

    @Override
    public DittoWrapper getDittoWrapper() {
        return this;
    }

    public ConnectionState getState() {
        return state;
    }

    public DittoHandlerType getType() {
        return DittoHandlerType.DittoWrapper;
    }

    public long getPointer() {
        return pointer;
    }

    public void setPointer(long pointer) {
        this.pointer = pointer;
    }

    /**
     * level must match a LogLevel constant name exactly, or valueOf throws
     * IllegalArgumentException.
     */
    private void appendLog(String level, String tag, String message) {
        Logger.logThere(LogLevel.valueOf(level), tag, message);
    }

    /**
     * Compares our DTSSP and SSP versions with the peer's to decide who must update, then sends a
     * localized message to the listener. When a customization exists, our versions must equal its
     * configured versions or the method logs and returns. Minimums come from the customization, or
     * from a default DittoVersion when there is none.
     */
    private void updateRequirement(String this_dtssp, String that_dtssp, String this_ssp, String that_ssp) {
        DittoCustomization customization = getCustomization();
        DittoVersion this_version_dtssp = new DittoVersion(this_dtssp, DittoVersionType.DT_SSP);
        DittoVersion that_version_dtssp = new DittoVersion(that_dtssp, DittoVersionType.DT_SSP);
        DittoVersion this_version_ssp = new DittoVersion(this_ssp, DittoVersionType.SSP);
        DittoVersion that_version_ssp = new DittoVersion(that_ssp, DittoVersionType.SSP);
        int dtssp_comp = this_version_dtssp.compareTo(that_version_dtssp);
        int ssp_comp = this_version_ssp.compareTo(that_version_ssp);
        DittoVersion min_dtssp = null;
        DittoVersion min_ssp = null;
        if (customization != null) {
            min_dtssp = customization.getMinimumVersionDTSSP();
            min_ssp = customization.getMinimumVersionSSP();
            if ((this_version_dtssp.compareTo(customization.getVersionDTSSP()) == 0) && (this_version_ssp.compareTo(customization.getVersionSSP()) == 0)) {
                // Do nothing
            } else {
                Logger.e(TAG, "Our versions have discrepancies with those provided in the disagreement callback!");
                return;
            }
        }
        // Without a customization, the minimums fall back to a default-constructed DittoVersion.
        if (min_dtssp == null) min_dtssp = new DittoVersion();
        if (min_ssp == null) min_ssp = new DittoVersion();
        boolean this_dtssp_update_req = false;
        boolean that_dtssp_update_req = false;
        boolean this_ssp_update_req = false;
        boolean that_ssp_update_req = false;
        // Equal versions on both sides should never trigger this callback, so it logs and returns.
        if ((dtssp_comp == 0) && (ssp_comp == 0)) {
            // VALID LOGIC CHECK - ERROR if problem
            Logger.e(TAG, "Update requirement signaled without appropriate version comparisons!");
            return;
        }
        // This is different so answer the big question - who has updating to do?
        if ((dtssp_comp > 0) != (ssp_comp > 0)) {
            // Our SSP is newer here: we must update DTSSP, and the peer updates SSP only if its
            // SSP is below the minimum.
            if (dtssp_comp <= 0) {
                Logger.w(TAG, "Our SSP version is greater but our DTSSP version is lesser!");
                this_ssp_update_req = false;
                if (that_version_ssp.compareTo(min_ssp) < 0) {
                    that_ssp_update_req = true;
                } else {
                    that_ssp_update_req = false;
                }
                that_dtssp_update_req = false;
                this_dtssp_update_req = true;
            } else {
                // Our DTSSP is newer here: we must update SSP, and the peer updates DTSSP only if
                // its DTSSP is below the minimum.
                Logger.w(TAG, "Our DTSSP version is greater but our SSP version is lesser!");
                if (that_version_dtssp.compareTo(min_dtssp) < 0) {
                    that_dtssp_update_req = true;
                } else {
                    that_dtssp_update_req = false;
                }
                this_ssp_update_req = true;
                that_ssp_update_req = false;
                this_dtssp_update_req = false;
            }
        } else if (dtssp_comp > 0) {
            Logger.w(TAG, "Our versions are greater!");
            this_dtssp_update_req = false;
            if (that_version_dtssp.compareTo(min_dtssp) < 0) {
                that_dtssp_update_req = true;
            } else {
                that_dtssp_update_req = false;
            }
            this_ssp_update_req = false;
            if (that_version_ssp.compareTo(min_ssp) < 0) {
                that_ssp_update_req = true;
            } else {
                that_ssp_update_req = false;
            }
        } else {
            // Reached when neither comparison is greater, including one equal and one lesser.
            // Example: DTSSP equal and SSP older lands here and flags both of our components.
            Logger.w(TAG, "Our versions are lesser!");
            that_dtssp_update_req = false;
            this_ssp_update_req = true;
            that_ssp_update_req = false;
            this_dtssp_update_req = true;
        }
        Logger.w(TAG, "This DTSSP Update = " + this_dtssp_update_req + " | That DTSSP Update = " + that_dtssp_update_req + " | This SSP Update = " + this_ssp_update_req + " | That SSP Update = " + that_ssp_update_req);
        String message = null;
        // Any peer update wins, so the receiver message is chosen even if we also need updating.
        // Only the Sender role picks a message; for Receiver, message stays null and the method
        // returns below.
        if (that_dtssp_update_req || that_ssp_update_req) {
            switch (getDittoApplication().getRole()) {
                case Receiver: {
                    break;
                }
                case Sender: {
                    message = getDittoActivity().getString(R.string.update_receiver);
                    break;
                }
            }
        } else {
            switch (getDittoApplication().getRole()) {
                case Receiver: {
                    break;
                }
                case Sender: {
                    message = getDittoActivity().getString(R.string.update_sender);
                    break;
                }
            }
        }
        if (message == null) {
            Logger.e(TAG, "Null update requirement message!");
            return;
        }
        if (listener != null) {
            listener.onUpdateRequirement(message);
        }
    }

    /************************************ C++ Invoked *************************************/

    private void gotConfigForRoomCode(String roomCode, RoomError error) {
        // A real error, a null room code and a blank room code all take the same route: clear
        // branding and report roomCodeConfigError. For the last two cases the error passed on may
        // be null or NONE.
        if ((error != null) && !error.equals(RoomError.NONE)) {
            setBranding();
            if (listener != null) {
                listener.roomCodeConfigError(error);
            }
            return;
        }

        if (roomCode == null) {
            setBranding();
            if (listener != null) {
                listener.roomCodeConfigError(error);
            }
            return;
        }

        if (roomCode.trim().isEmpty()) {
            setBranding();
            if (listener != null) {
                listener.roomCodeConfigError(error);
            }
            return;
        }

        // Decodes the new room's banner and logo into the cache before the listener is told the
        // config arrived.
        getDecodedBanner();
        getDecodedLogo();

        if (listener != null) {
            listener.gotConfigForRoomCode(roomCode);
        }
    }

    private void gettingConfigForRoomCode(String roomCode) {
        // Clears cached images before the new config is fetched, so the getDecoded methods cannot
        // return the previous room's bitmaps.
        setBranding();
        if (listener == null) return;
        listener.gettingConfigForRoomCode(roomCode);
    }

    /**
     * Marks the coming disconnect as expected so didDisconnect shows no alert, tells the listener,
     * and then has native code forget everything. badQuickConnectCode and badQRCode follow the
     * same order.
     */
    private void badIPAddress(DirectConnectError error) {
        lock();
        try {
            this.disconnectionExpectation = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
        if (listener != null) {
            listener.badIPAddress(error);
        }
        forgetEverything();

    }

    private void badQuickConnectCode(DirectConnectError error) {
        lock();
        try {
            this.disconnectionExpectation = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
        if (listener != null) {
            listener.badQuickConnectCode(error);
        }
        forgetEverything();
    }

    private void badQRCode(DirectConnectError error) {
        lock();
        try {
            this.disconnectionExpectation = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
        if (listener != null) {
            listener.badQRCode(error);
        }
        forgetEverything();
    }

    /**
     * Unlike the bad* callbacks, this and cacheLimitError only forward the error; they neither set
     * the expectation flag nor call forgetEverything.
     */
    private void failsSSPNegotiation(DirectConnectError error) {
        if (listener != null) {
            listener.failsSSPNegotiation(error);
        }
    }

    private void cacheLimitError(DirectConnectError error) {
        if (listener != null) {
            listener.cacheLimitError(error);
        }
    }

    private void showMessage(String message) {
        if (getDittoApplication() != null) {
            getDittoApplication().showMessage(message);
        }
    }

    /**
     * Clears any leftover expectation, so a later drop of this connection is treated as
     * unexpected.
     */
    public void didConnect() {
        lock();
        try {
            this.disconnectionExpectation = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
        if (listener == null) return;
        listener.didConnect();
    }

    /**
     * Ignored while the state is CONNECTED; the return inside try still releases the lock in
     * finally.
     */
    public void didNotConnect() {
        boolean proceed;
        lock();
        try {
            proceed = !ConnectionState.CONNECTED.equals(state);
            if (!proceed) {
                return;
            }
            this.disconnectionExpectation = false;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            unlock();
        }
        if (listener == null) return;
        listener.didNotConnect();
    }

    public void didStop() {
        Logger.i(TAG, "Did Stop");
        if (listener == null) {
            Logger.w(TAG, "Did Stop Without Listener");
            return;
        }
        listener.didStop();
    }

    /**
     * Reads the expectation flag without clearing it, then sets the state to DISCONNECTED
     * directly, so no changedState notification happens here. An expected drop returns before
     * branding is reset. A drop during WAITING_ON_AUTH resets branding but shows no alert.
     */
    public void didDisconnect() {
        boolean expectation;
        lock();
        try {
            expectation = this.disconnectionExpectation;
        } catch (Exception e) {
            e.printStackTrace();
            expectation = false;
        } finally {
            unlock();
        }
        ConnectionState old_state = state;
        state = ConnectionState.DISCONNECTED;
        if (expectation) {
            Logger.w(TAG, "We expected this disconnection event to occur, so there is no need to forcibly return to room connection screen with an error message prompt right now");
            return;
        }
        setBranding();
        if ((old_state != null) && (old_state.equals(ConnectionState.WAITING_ON_AUTH))) {
            Logger.w(TAG, "A disconnection event occurred during the authentication process, which is expected and so we do not respond with any user alert");
            return;
        }
        // The alert path runs only when native getQuery is false and at least one device is still
        // counted as connected.
        if (!getQuery() && (getNumberOfConnectedDevices() != 0)) {
            if (getDittoApplication() == null) {
                return;
            }
            if (getDittoActivity() == null) {
                return;
            }
            final AlertShower alert = new AlertShower(
                    getDittoActivity().getSupportFragmentManager(),
                    "RECEIVER_DISCONNECT",
                    getDittoApplication().getDisconnectedReceiver(),
                    getDittoActivity().getString(R.string.disconnected_receiver_body),
                    ContextCompat.getColor(getDittoActivity(), R.color.color_error),
                    null,
                    getDittoActivity().getString(R.string.okay),
                    "",
                    false
            );
            // The service is stopped right away. The alert is posted only if the active fragment's
            // showRoomConnectionFragment returns true on the UI thread.
            getDittoActivity().stopService();
            getDittoActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getDittoActivity() == null) return;
                    if (getDittoActivity().getActiveFragment() == null) return;
                    if (getDittoActivity().getActiveFragment().showRoomConnectionFragment()) {
                        getDittoActivity().runOnUiThread(alert);
                    }
                }
            });
        }
    }

    private void didNetworkChange() {
        if (listener == null) return;
        listener.didNetworkChange();
    }

    /**
     * Delegates the Lock interface to the internal ReentrantLock. External holders therefore block
     * the banner, logo and expectation-flag sections, and re-entry by the same thread does not
     * deadlock.
     */
    public void lock() {
        lock.lock();
    }

    public void lockInterruptibly() throws InterruptedException {
        lock.lockInterruptibly();
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        return lock.tryLock(time, unit);
    }

    public void unlock() {
        lock.unlock();
    }

    public Condition newCondition() {
        return lock.newCondition();
    }

    /**
     * Read-and-clear: after disconnect(true), the first call returns true and later calls return
     * false until the flag is set again.
     */
    public boolean getDisconnectionExpecation() {
        boolean expectation = false;
        lock();
        try {
            expectation = this.disconnectionExpectation;
            if (expectation) {
                this.disconnectionExpectation = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            unlock();
        }
        return expectation;
    }

    public void wantsPassword() {
        // A dialog is already pending, so this request is dropped.
        if (isPassword.get()) return;

        isPassword.set(true);

        if (getDittoActivity() == null) return;

        getDittoActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getDittoActivity());
                builder.setTitle(getDittoActivity().getString(R.string.password_title));
                final EditText input = new EditText(getDittoActivity());
                // Numeric keypad with the digits masked.
                input.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                builder.setView(input);
                builder.setNeutralButton(getDittoActivity().getString(R.string.password_enter),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String text = input.getText().toString();
                                // Only an entry of exactly PASSWORD_LENGTH characters is sent to
                                // native enterPassword. Any other length shows a message and ends
                                // the attempt, as cancelling does.
                                if (text.length() == Constants.PASSWORD_LENGTH) {
                                    isPassword.set(false);
                                    that.enterPassword(text);
                                    dialog.dismiss();
                                    if (listener != null) {
                                        listener.onEnterPassword();
                                    }
                                } else {
                                    if (getDittoActivity() == null) return;
                                    DittoFragmentInterface df = getDittoActivity().getActiveFragment();
                                    if (getDittoApplication() != null) {
                                        getDittoApplication().showMessage(getDittoActivity().getString(R.string.password_length, getDittoApplication().getName(DittoRole.Receiver)));
                                    }
                                    if (df != null) {
                                        // On the share screen the whole session is killed.
                                        // Elsewhere the disconnect is marked as expected and
                                        // didNotConnect reports the failed attempt.
                                        if (Utilities.checkCompatibility(df.getDittoHandlerClass(), ShareScreenFragment.class)) {
                                            kill();
                                        } else {
                                            doDisconnect(true);
                                            didNotConnect();
                                        }
                                    }
                                }
                            }
                        });
                // Back or an outside tap tears down the same way as a wrong-length entry, but
                // without the message.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (getDittoActivity() == null) return;
                        DittoFragmentInterface df = getDittoActivity().getActiveFragment();
                        if (df != null) {
                            if (Utilities.checkCompatibility(df.getDittoHandlerClass(), ShareScreenFragment.class)) {
                                kill();
                            } else {
                                doDisconnect(true);
                                didNotConnect();
                            }
                        }
                    }
                });

                builder.show();
            }
        });

        // The listener is told right after the dialog is posted, not after it is shown or
        // answered.
        if (listener == null) return;
        listener.onWantPassword();
    }

    /**
     * Acts only if the share screen is active. It kills the session, then checks again on the UI
     * thread that the share screen is still active before showing the alert and switching it to
     * DISCONNECTED.
     */
    public void didNotShare() {
        Logger.e(TAG, "Share Timeout!");
        getDitto().run(new Runnable() {
            @Override
            public void run() {
                if (getDittoApplication() == null) return;
                if (getDittoActivity() == null) return;
                DittoFragmentInterface df = getDittoActivity().getActiveFragment();
                Logger.d(TAG, Utilities.getIdentifier(df));
                if (df != null) {
                    if (!Utilities.checkCompatibility(df.getDittoHandlerClass(), ShareScreenFragment.class)) {
                        return;
                    }
                    kill();
                    getDittoActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getDittoActivity() == null) return;
                            // Fetched again because the active fragment may have changed between
                            // Ditto.run and the UI thread.
                            DittoFragmentInterface df = getDittoActivity().getActiveFragment();
                            Logger.d(TAG, Utilities.getIdentifier(df));
                            if (df != null) {
                                if (!Utilities.checkCompatibility(df.getDittoHandlerClass(), ShareScreenFragment.class)) {
                                    return;
                                }
                                getDittoActivity().runOnUiThread(new AlertShower(
                                                getDittoActivity().getSupportFragmentManager(),
                                                "RECEIVER_DISCONNECT",
                                                getDittoApplication().getDisconnectedReceiver(),
                                                getDittoActivity().getString(R.string.disconnected_receiver_body),
                                                ContextCompat.getColor(getDittoActivity(), R.color.color_error),
                                                null,
                                                getDittoActivity().getString(R.string.okay),
                                                "",
                                                false
                                        )
                                );
                                ((ShareScreenFragment) df).updateUI(ConnectionState.DISCONNECTED);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same two-step check as didNotShare, but for RoomConnectionFragment, which also has its own
     * forgetEverything called before the alert.
     */
    public void didTimeoutDiscovery() {
        Logger.e(TAG, "Discovery Timeout!");
        getDitto().run(new Runnable() {
            @Override
            public void run() {
                if (getDittoApplication() == null) return;
                if (getDittoActivity() == null) return;
                DittoFragmentInterface df = getDittoActivity().getActiveFragment();
                Logger.d(TAG, Utilities.getIdentifier(df));
                if (df != null) {
                    if (!Utilities.checkCompatibility(df.getDittoHandlerClass(), RoomConnectionFragment.class)) {
                        return;
                    }
                    kill();
                    getDittoActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getDittoActivity() == null) return;
                            DittoFragmentInterface df = getDittoActivity().getActiveFragment();
                            Logger.d(TAG, Utilities.getIdentifier(df));
                            if (df != null) {
                                if (!Utilities.checkCompatibility(df.getDittoHandlerClass(), RoomConnectionFragment.class)) {
                                    return;
                                }
                                RoomConnectionFragment rcf = (RoomConnectionFragment) df;
                                rcf.forgetEverything();
                                getDittoActivity().runOnUiThread(new AlertShower(
                                                getDittoActivity().getSupportFragmentManager(),
                                                "RECEIVER_DISCONNECT",
                                                getDittoApplication().getDisconnectedReceiver(),
                                                getDittoActivity().getString(R.string.disconnected_receiver_body),
                                                ContextCompat.getColor(getDittoActivity(), R.color.color_error),
                                                null,
                                                getDittoActivity().getString(R.string.okay),
                                                "",
                                                false
                                        )
                                );
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Kills the session only when the application reports the screen as turned off, then updates a
     * visible share screen with both extra flags false.
     */
    public void didTurnOffScreen() {
        getDitto().run(new Runnable() {
            @Override
            public void run() {
                if (getDittoApplication() == null) return;
                if (getDittoApplication().getIsScreenTurnedOff()) {
                    if (getDittoActivity() == null) return;
                    kill();
                    getDittoActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getDittoActivity() == null) return;
                            DittoFragmentInterface df = getDittoActivity().getActiveFragment();
                            Logger.d(TAG, Utilities.getIdentifier(df));
                            if (df != null) {
                                if (!Utilities.checkCompatibility(df.getDittoHandlerClass(), ShareScreenFragment.class)) {
                                    return;
                                }
                                ShareScreenFragment ssf = (ShareScreenFragment)df;
                                ssf.updateUI(ConnectionState.DISCONNECTED, false, false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs through Ditto.run and then the UI thread. A top-to-bottom gradient is used only when
     * both the begin and end colours are non-empty, and it also hides the root_gradient view.
     */
    public void applyCustomBackground() {
        getDitto().run(new Runnable() {
            @Override
            public void run() {
                Utilities.preventThreadLock();
                if (getDitto() == null) return;
                if (getDitto().getDittoActivity() == null) return;
                getDitto().getDittoActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Read on the UI thread, so each native customization getter is called
                        // there.
                        DittoCustomization c = getCustomization();
                        if (c == null) {
                            Logger.w(TAG, "Null customization!");
                            return;
                        }

                        if ((c.getBrandingBackgroundColorBegin().length() != 0) &&
                                (c.getBrandingBackgroundColorEnd().length() != 0)) {
                            final int[] colors = new int[]{
                                    Utilities.parseColor(getDitto().getDittoActivity(), c.getBrandingBackgroundColorBegin()),
                                    Utilities.parseColor(getDitto().getDittoActivity(), c.getBrandingBackgroundColorEnd())};
                            Logger.d(TAG, "Custom background gradient: " + Utilities.getIntegerArrayString(colors));
                            final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                            getDitto().getDittoActivity().getRoot().setBackground(gradientDrawable);
                            getDitto().getDittoActivity().getRoot().findViewById(R.id.root_gradient).setVisibility(View.INVISIBLE);
                        } else {
                            Logger.w(TAG, "Null custom background gradient!");
                        }
                    }
                });
            }
        });
    }

    private void lastActivity(long last) {
        if (listener == null) return;
        listener.onLastActivity(last);
    }

    public native boolean getQuery();

    public native void setQuery(boolean query);

    public native void reset(String rc, String un, String version, String cc, String sent, String kee, String cet);

    public native boolean connect();

    public native boolean checkConnection();

    public native boolean reconnect();

    public native boolean disconnect();

    public native String getEndpointAddress();

    public native String getRoomCode();

    public native String getRoomName();

    public native String getOrganizationName();

    private native String getCustomSentinel();

    public native String getCustomSupportEmail();

    public native String getCustomBrandingConnectCodeTerm();

    private native String getCustomCompanyDisplayName();

    private native String getCustomCompanyLongName();

    private native String getCustomCompanyShortName();

    private native String getCustomKey();

    private native String getCustomProductDisplayName();

    private native String getCustomProductShortName();

    private native String getCustomVersionDTSSP();

    private native String getCustomVersionSSP();

    private native String getCustomMinimumVersionDTSSP();

    private native String getCustomMinimumVersionSSP();

    public native String getAgreedVersionDTSSP();

    public native String getAgreedVersionSSP();

    /**
     * Builds a two-line string that starts with a newline. With DTSSP "1.2" and SSP "3.4" it gives
     * "\n<dtssp label>: \"1.2\"\n<ssp label>: \"3.4\"". A null native value appears as the text
     * "null", and a null context returns "".
     */
    public String getAgreedVersions(Context context) {
        if (context == null) return "";
        String dtssp = getAgreedVersionDTSSP();
        String ssp = getAgreedVersionSSP();
        String version = "";
        version += ("\n" + context.getString(R.string.version_dtssp));
        version += (": ");
        version += ("\"");
        version += dtssp;
        version += ("\"");
        version += ("\n");
        version += context.getString(R.string.version_ssp);
        version += (": ");
        version += ("\"");
        version += ssp;
        version += ("\"");
        return version;
    }

    private native String getCustomBrandingConnectButtonTextColor();

    private native String getCustomBrandingConnectButtonBackgroundColor();

    private native String getCustomBrandingConnectTextColor();

    private native String getCustomBrandingConnectText();

    private native String getCustomBrandingBackgroundColorBegin();

    private native String getCustomBrandingBackgroundColorEnd();

    private native String getCustomBrandingHighlightColor();

    private native double getCustomBrandingBackgroundColorOffset();

    private native String getCustomHelpURL();

    private native String getCustomMarketingURL();

    private native boolean getCustomInfoButtonOpensHelpURL();

    private native String getEncodedBanner();

    private native String getEncodedLogo();

    private native void registerInstance(WeakReference<DittoWrapper> dwr,
                                         String displayName, String temporaryPath, String senderVersion,
                                         String senderDevice, String senderAndroid, String senderMemory, String senderCPU, String senderRender, boolean connecting);

    private native void setup(Context context, String version, String path);

    private native void enterPassword(String pass);

    public native void setNotificationResponse(int priority, DittoNotificationResponse dnr);

    public native void clearLogCollectionResponse();

    public native boolean getLogCollectionResponse();

    public native void startDiscoveryTimer(double seconds);

    public native void stopDiscoveryTimer();

    public native void startToolbarTimer(double seconds);

    public native void stopToolbarTimer();

    public native void startShareTimer(double seconds);

    public native void stopShareTimer();

    public native boolean showHelp();

    public native void share();

    public native void unshare();

    public native void refresh();

    public native void turnOffScreen(double seconds);

    public native void turnOnScreen();

    public native void startStats();

    public native void stopStats();

    public native void forgetEverything();

    public native boolean getConfigWithRoomCode(String roomCode);

    public native boolean getConfigWithQR(String shaltPart);

    public native boolean getConfigWithEndpointAddress(String endpointAddress);

    public native int getNumberOfConnectedDevices();

    public native String getConnectionLabels();

    public native String getConnectionLabel();

    public native String getUUIDs();

    public native boolean setSpecificConnect(String uuid, boolean connect);

    public native void prepare();

    public native void captureTimestampStat(int type, int now);

    public native void captureCountStat(int type, int amount);

    public native ArrayList<String> getReceiverNames();

    public native ArrayList<String> getReceiverAddresses();

    private native void setError(String error);

    public native ByteBuffer allocate(int capacity);

    public native boolean sendAudioData(byte[] audio, long presentationTimeUS, int sampleRate,
                                        int channels, int bitsPerSample, boolean codecConfig, boolean wasSyntheticallySilent);

    public native boolean sendVideoData(byte[] video, long presentationTimeUS, int width,
                                        int height, byte[] format, boolean keyFrame, boolean codecConfig);

    private void toolbarTimer() {
        if (getDittoActivity() != null) {
            getDittoActivity().toolbarTimer();
        }
    }

    public native String getResponseTime(int iterations);

    private void touchbackShow() { }

    private void touchbackTouch(float f, float f1) { }

    private void touchbackHide() { }

    private void touchbackStart() { }

    private void touchbackStop() { }

    final native void touchbackConfirm();

    final native void touchbackDeny();

    private native void unregisterInstance();

    public native void writeToKeystore(String key, String value);

    public native String readFromKeystore(String key);

    /**
     * Needs both compile-time flags on. When an activity exists, reports are kept only while it is
     * capturing stats; with no activity, the report is still added.
     */
    private void hasLocalStatsCaptureReport(HashMap<String, Object> stats, boolean hasPTP, long ptpDrift, long ptpTransitTime) {
        if (Constants.QA_USAGE && Constants.STATS_CAPTURE_USAGE) {
            if (getDittoActivity() != null) {
                if (!getDittoActivity().getIsCapturingStats()) return;
            }
            // Each call adds one entry and nothing here removes any, so the list grows until
            // clearReports.
            localStatsCaptureReports.add(new StatsCaptureReport(stats, hasPTP, ptpDrift, ptpTransitTime));
        }
    }

    private void hasRemoteStatsCaptureReport(HashMap<String, Object> stats, boolean hasPTP, long ptpDrift, long ptpTransitTime) {
        if (Constants.QA_USAGE && Constants.STATS_CAPTURE_USAGE) {
            if (getDittoActivity() != null) {
                if (!getDittoActivity().getIsCapturingStats()) return;
            }
            remoteStatsCaptureReports.add(new StatsCaptureReport(stats, hasPTP, ptpDrift, ptpTransitTime));
        }
    }

    /**
     * A non-empty error takes priority and shows the failure alert. Otherwise a non-empty uuid is
     * stored and shown with Okay and Copy buttons handled by this wrapper. If both are empty,
     * nothing is shown.
     */
    private void didCompleteGatheringReports(String message, String uuid, final String error) {
        if (!Constants.STATS_CAPTURE_USAGE) return;
        Logger.i(TAG, "REPORT COMPLETION \"" + message + "\" \"" + uuid + "\" \"" + error + "\"");
        if ((error != null) && !error.isEmpty()) {
            getDittoActivity().runOnUiThread(new AlertShower(
                            getDittoActivity().getSupportFragmentManager(),
                            "GATHERING_REPORTS_COMPLETION_FAILURE",
                            getDittoActivity().getString(R.string.stats_done),
                            Utilities.getHTML(getDittoActivity().getString(R.string.report_submission_problem, error)),
                            ContextCompat.getColor(getDittoActivity(), R.color.color_error),
                            null,
                            getDittoActivity().getString(R.string.okay),
                            "",
                            false
                    )
            );
        } else if ((uuid != null) && !uuid.isEmpty()) {
            webSubmissionUUID = uuid;
            getDittoActivity().runOnUiThread(new AlertShower(
                            getDittoActivity().getSupportFragmentManager(),
                            "GATHERING_REPORTS_COMPLETION_SUCCESS",
                            getDittoActivity().getString(R.string.stats_refer),
                            Utilities.getHTML(getDittoActivity().getString(R.string.web_report_token, uuid)),
                            null,
                            null,
                            getDittoActivity().getString(R.string.okay),
                            getDittoActivity().getString(R.string.copy),
                            false,
                            new AlertShowerListenerWrapper(that)
                    )
            );
        }
    }

    /**
     * Copies the stored report token to the clipboard and shows a success or failure message;
     * without a token or an application it reports a copy error.
     */
    public boolean onDeny(Alert as) {
        DittoApplication da = getDittoApplication();
        if (webSubmissionUUID == null) {
            if (da != null) {
                da.showMessage(da.getString(R.string.copy_error));
            } else {
                Logger.e(TAG, "Copy error!");
            }
        } else {
            if (da != null) {
                if (Utilities.clipboard(da, da.getString(R.string.web_report_token_label), webSubmissionUUID)) {
                    da.showMessage(da.getString(R.string.web_report_token_copy));
                } else {
                    da.showMessage(da.getString(R.string.copy_error));
                }
            } else {
                Logger.e(TAG, "Copy error!");
            }
        }
        return false;
    }

    public void clearReports() {
        localStatsCaptureReports.clear();
        remoteStatsCaptureReports.clear();
    }

    /**
     * Returns the live list, so changes by callers affect the wrapper's own reports; the same
     * holds for the remote list below.
     */
    public ArrayList<StatsCaptureReport> getLocalStatsCaptureReports() {
        return localStatsCaptureReports;
    }

    public ArrayList<StatsCaptureReport> getRemoteStatsCaptureReports() {
        return remoteStatsCaptureReports;
    }

    public native boolean startGatheringReports(String notes);

    public native boolean stopGatheringReports();

    private void reportGatheringTimer() {
        if (getDittoApplication() != null) {
            getDittoApplication().showMessage(getDittoApplication().getString(R.string.report_gathering_timer));
        }
    }

    @Override
    public boolean onBack(Alert as) {
        as.dismiss();
        return true;
    }

    /**
     * Marks the disconnect as expected and queues it, then notifies the listener of DISCONNECTED
     * and stops a running service. getDittoActivity must be non-null here.
     */
    public boolean kill() {
        Logger.i(TAG, "Kill");
        doDisconnect(true);
        changedState(state, ConnectionState.DISCONNECTED);
        if (getDittoActivity().getIsServiceRunning()) {
            getDittoActivity().stopService();
        }
        return true;
    }

    public boolean onConfirm(Alert as) {
        webSubmissionUUID = null;
        return true;
    }

    public void onDismiss(Alert as) { }

    /**
     * The icon views are hidden only for the report-success alert, matched by tag regardless of
     * case.
     */
    public void onShow(Alert as) {
        if (as.getTag().equalsIgnoreCase("GATHERING_REPORTS_COMPLETION_SUCCESS")) {
            as.getHeader().findViewById(R.id.alert_header_icon).setVisibility(View.GONE);
            as.getHeader().findViewById(R.id.alert_header_icon_fake).setVisibility(View.GONE);
        }
    }

    private String read(String path) {
        if (path == null) return null;
        return Utilities.read(path);
    }

    /**
     * String.split drops trailing empty strings, so "a\nb\n" is written as the two lines "a" and
     * "b"; a null path or null data returns false.
     */
    private boolean write(String path, String data) {
        if ((path == null) || (data == null)) return false;
        ArrayList<String> lines = new ArrayList<>();
        String[] spl = data.split("\n");
        for (int i = 0; i != spl.length; i++) {
            lines.add(spl[i]);
        }
        return Utilities.write(path, lines);
    }

    /**
     * Returns false when no capture is available; otherwise it returns whatever the capture's
     * forceKeyFrame returns.
     */
    public boolean forceKeyFrame() {
        Logger.i(TAG, "Force Key Frame");
        DittoCapture dc = getDittoCapture();
        if (dc != null) {
            return dc.forceKeyFrame();
        }
        return false;
    }

    /**
     * Nothing is shown when getNotification returns null or no listener is set.
     */
    public void showNotification(String title, String message, int priority, int id) {
        DittoNotification dn = DittoNotification.getNotification(title, message, priority, id);
        if (dn == null) return;
        if (listener != null) {
            listener.onShowNotification(dn);
        }
    }

    public boolean checkEquality(Object one, Object two) {
        return Utilities.checkEquality(one, two);
    }
}
