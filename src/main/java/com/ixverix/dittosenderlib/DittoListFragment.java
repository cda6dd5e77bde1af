/*
 * List-based twin of DittoFragment built on BasicListFragment, with the same register-then-onBegin
 * and unregister-then-onEnd flow against the Ditto singleton. It uses the same null-guarded
 * forwarding to the listener and the same show methods that swallow exceptions and return false.
 * It differs in three ways: the listener fallback is taken in the createView hook, the layout
 * comes through getLayout, which returns getRoot, and the list item callbacks are empty defaults.
 */
package com.ixverix.dittosenderlib;

import android.view.View;

public abstract class DittoListFragment extends BasicListFragment implements DittoFragmentInterface {
    private static final String TAG = "DT-ListFrag";

    /**
     * Stays null until setListener or createView sets it, and every forwarding getter returns null
     * in that state.
     */
    protected DittoFragmentListener listener = null;

    /**
     * Registers before onBegin so subclass start-up runs already registered. A null Ditto skips
     * registration but still calls onBegin.
     */
    @Override
    public void begin() {
        Logger.i( TAG, "!!! LIST FRAGMENT BEGIN !!!" );

        Ditto ditto = getDitto();
        if( ditto != null ) {
            ditto.register( this );
        }

        onBegin();
    }

    protected abstract void onBegin();

    /**
     * Unregisters before onEnd, so cleanup runs after this fragment has left Ditto's handler set.
     */
    @Override
    public void end() {
        Logger.i( TAG, "!!! LIST FRAGMENT END !!!" );

        Ditto ditto = getDitto();
        if( ditto != null ) {
            ditto.unregister( this );
        }

        onEnd();
    }

    protected abstract void onEnd();

    /**
     * Ditto sees the subclass's fragment class as the handler class.
     */
    @Override
    public Class<?> getDittoHandlerClass() {
        return getDittoFragmentClass();
    }

    @Override
    public DittoActivity getDittoActivity() {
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
        if( listener == null ) {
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

    public Ditto getDitto() { return Ditto.getInstance(); }

    /**
     * Reports the same handler type as the non-list base, so the type alone cannot tell the two
     * apart.
     */
    public DittoHandlerType getType() { return DittoHandlerType.DittoFragment; }

    @Override
    public void setListener( DittoFragmentListener listener ) {
        this.listener = listener;
    }
    /**
     * No affix is added to item labels unless a subclass overrides this.
     */
    @Override
    public boolean itemLabelAffix() {
        return false;
    }

    @Override
    public void itemAdded( View view, int position ) { }

    @Override
    public void itemAdded( String label, Object extra, int position ) { }

    @Override
    public void itemRemoved() { }

    /**
     * Turning the screen off is handled as a back press, as in the non-list base.
     */
    @Override
    public void turnOffScreen() {
        onBackPressed();
    }

    @Override
    public void turnOnScreen() {}

    @Override
    public void updateRequirement(String requirement) {}

    @Override
    public void lastActivity( long timeSince ) {}

    @Override
    public void needHelp() {}

    @Override
    public void didStop() {}

    @Override
    public void itemClick( View view, int position ) { }

    @Override
    public void createView( View view ) {
        // This is the only place the activity fallback is taken, and only when no listener was
        // injected.
        if( listener == null ) { listener = Ditto.getInstance().getDittoActivity(); }
    }

    @Override
    public void destroyView() { }

    /**
     * Sends the base class's layout request to the subclass's getRoot(), so each subclass declares
     * one layout id.
     */
    @Override
    public int getLayout() { return getRoot(); }

    @Override
    public boolean showRoomConnectionFragment() {
        // Stays false when there is no activity or the activity's call throws; the exception is
        // printed and not rethrown.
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

    @Override
    public void onRoomConnectionBegin( RoomConnectionFragment caller ) {}

    @Override
    public void onRoomConnectionEnd( RoomConnectionFragment caller ) {}

    @Override
    public void onShareScreenBegin( ShareScreenFragment caller ) {}

    @Override
    public void onShareScreenEnd( ShareScreenFragment caller ) {}

    @Override
    public void onStartStreamingClicked( ShareScreenFragment caller ) {}

    @Override
    public void roomCodeConfigError( RoomError error ) {}
}
