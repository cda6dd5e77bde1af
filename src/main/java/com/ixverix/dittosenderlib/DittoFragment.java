/*
 * Abstract base fragment that plugs a screen into the shared Ditto singleton: begin() registers it
 * and then runs the subclass's onBegin(), and end() unregisters it and then runs onEnd(). The
 * accessors for activity, application, service, capture and wrapper forward to the listener and
 * return null while no listener is set. The listener comes from setListener or, if it is still
 * null, from the Ditto activity during view creation. The show methods forward to the activity and
 * turn any exception into false, and the remaining callbacks are empty defaults for subclasses to
 * override.
 */
package com.ixverix.dittosenderlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class DittoFragment extends Fragment implements DittoFragmentInterface {
    private static final String TAG = "DT-Frag";

    /**
     * Null until setListener runs or view creation fills it in; every forwarding getter checks it
     * first.
     */
    protected DittoFragmentListener listener = null;

    /**
     * Registration comes before onBegin, so subclass start-up code already runs as a registered
     * handler. If Ditto is null, registration is skipped but onBegin still runs.
     */
    public void begin() {
        Logger.i( TAG, "!!! FRAGMENT BEGIN !!!" );

        Ditto ditto = getDitto();
        if( ditto != null ) {
            ditto.register( this );
        }

        onBegin();
    }

    protected abstract void onBegin();

    /**
     * Unregistration comes before onEnd, so the subclass's cleanup runs after Ditto has stopped
     * tracking this fragment.
     */
    public void end()  {
        Logger.i( TAG, "!!! FRAGMENT END !!!" );
        Ditto ditto = getDitto();
        if( ditto != null ) {
            ditto.unregister( this );
        }

        onEnd();
    }

    protected abstract void onEnd();

    /**
     * The class reported to Ditto as the handler is whatever the subclass gives from
     * getDittoFragmentClass.
     */
    public Class<?> getDittoHandlerClass() {
        return getDittoFragmentClass();
    }

    @Override
    public DittoActivity getDittoActivity() {
        // With no listener there is nothing to ask, so callers must handle a null activity.
        if( listener == null ) {
            return null;
        }
        return listener.getDittoActivity();
    }

    @Override
    public DittoApplication getDittoApplication() {
        if( listener == null ) {
            return null;
        }
        return listener.getDittoApplication();
    }

    @Override
    public DittoService getDittoService() {
        if( listener == null ) {
            return null;
        }
        return listener.getDittoService();
    }

    @Override
    public DittoCapture getDittoCapture() {
        if (listener == null) {
            return null;
        }
        return listener.getDittoCapture();
    }

    @Override
    public DittoWrapper getDittoWrapper() {
        if( listener == null ) {
            return null;
        }
        return listener.getDittoWrapper();
    }

    /**
     * Always goes through the singleton; begin() and end() still guard against a null result.
     */
    public Ditto getDitto() { return Ditto.getInstance(); }

    public DittoHandlerType getType() { return DittoHandlerType.DittoFragment; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id comes from the subclass's getRoot(). attachToRoot is false because the
        // fragment system attaches the returned view itself.
        View view = inflater.inflate(getRoot(), container, false);
        // The activity is only a fallback, so a listener injected through setListener earlier is
        // kept.
        if( listener == null ) { listener = Ditto.getInstance().getDittoActivity(); }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Second chance to take the activity as listener in case it was still null when the view
        // was created.
        if( listener == null ) { listener = Ditto.getInstance().getDittoActivity(); }
    }

    @Override
    public void setListener(DittoFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void turnOffScreen() {
        // Turning the screen off is handled as a back press.
        onBackPressed();
    }

    @Override
    public void turnOnScreen() {}

    @Override
    public void updateRequirement(String requirement) {}

    @Override
    public void lastActivity(long timeSince) {}

    @Override
    public void needHelp() {}

    @Override
    public void didStop() {}

    @Override
    public boolean showRoomConnectionFragment() {
        // The result stays false when there is no activity or the call throws; the exception is
        // only printed.
        boolean success = false;
        try {
            if( getDittoActivity() != null ) {
                success = getDittoActivity().showRoomConnectionFragment();
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public boolean showShareScreenFragment() {
        boolean success = false;
        try {
            if( getDittoActivity() != null ) {
                success = getDittoActivity().showShareScreenFragment();
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public boolean showReceiverSelectionFragment() {
        boolean success = false;
        try {
            if( getDittoActivity() != null ) {
                success = getDittoActivity().showReceiverSelectionFragment();
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public void badIPAddress( DirectConnectError directConnectError ) {}

    @Override
    public void badQRCode( DirectConnectError directConnectError ) {}

    @Override
    public void badQuickConnectCode( DirectConnectError directConnectError ) {}

    @Override
    public void cacheLimitError( DirectConnectError directConnectError ) {}

    @Override
    public void didConnect() {}

    @Override
    public void didNotConnect() {}

    @Override
    public void failsSSPNegotiation( DirectConnectError directConnectError ) {}

    @Override
    public void gettingConfigForRoomCode() {}

    @Override
    public void gotConfigForRoomCode() {}

    @Override
    public void onNeedHelpClicked( ShareScreenFragment caller ) {}

    @Override
    public void onReceiverSelectionBegin( ReceiverSelectionFragment caller ) {}

    @Override
    public void onReceiverSelectionEnd( ReceiverSelectionFragment caller ) {}

    /**
     * True only means the runnable was handed to the activity. False means there was no activity
     * and the runnable was dropped.
     */
    public boolean runOnUiThread( Runnable runnable ) {
        DittoActivity activity = getDittoActivity();
        if( activity != null ) {
            activity.runOnUiThread( runnable );
            return true;
        }
        return false;
    }

    @Override
    public void onRoomConnectionBegin( RoomConnectionFragment caller ) {}

    @Override
    public void onRoomConnectionEnd( RoomConnectionFragment caller ) {}

    @Override
    public void onStartStreamingClicked( ShareScreenFragment caller ) {}

    @Override
    public void onShareScreenBegin( ShareScreenFragment caller ) {}

    @Override
    public void onShareScreenEnd( ShareScreenFragment caller ) {}

    @Override
    public void roomCodeConfigError( RoomError error ) {}
}
