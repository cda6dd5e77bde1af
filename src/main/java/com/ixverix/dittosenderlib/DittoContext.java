/*
 * A ContextWrapper that registers itself as a DittoHandler with the shared Ditto.getInstance()
 * singleton when constructed, and unregisters in end() or on finalization. Every getter delegates
 * to that singleton, so results reflect whatever the application has registered there. Subclasses
 * hook onBegin and onEnd, which run after registering and after unregistering.
 */
package com.ixverix.dittosenderlib;

import android.content.Context;
import android.content.ContextWrapper;

public class DittoContext extends ContextWrapper implements DittoHandler {
    private static final String TAG = "DT-Context";

    public DittoContext(Context base) {
        super(base);
        // begin() runs inside this constructor, so a subclass's onBegin override runs before that
        // subclass's own field initializers.
        this.begin();
    }

    @Override
    public DittoHandlerType getType() {
        return DittoHandlerType.DittoContext;
    }

    @Override
    public DittoActivity getDittoActivity() {
        return this.getDitto().getDittoActivity();
    }

    @Override
    public DittoCapture getDittoCapture() {
        return this.getDitto().getDittoCapture();
    }

    @Override
    public DittoApplication getDittoApplication() {
        return this.getDitto().getDittoApplication();
    }

    @Override
    public DittoService getDittoService() {
        return this.getDitto().getDittoService();
    }

    @Override
    public DittoWrapper getDittoWrapper() {
        return this.getDitto().getDittoWrapper();
    }

    @Override
    public Ditto getDitto() {
        return Ditto.getInstance();
    }

    @Override
    public void begin() {
        Logger.i(TAG, "!!! CONTEXT BEGIN !!!");
        this.getDitto().register(this);
        this.onBegin();
    }

    @Override
    public void end() {
        Logger.i(TAG, "!!! CONTEXT END !!!");
        this.getDitto().unregister(this);
        this.onEnd();
    }

    @Override
    protected void finalize() throws Throwable {
        // end() runs again at finalization even if it was already called, unregistering and
        // calling onEnd a second time.
        this.end();
        super.finalize();
    }

    @Override
    public Class<?> getDittoHandlerClass() {
        return DittoContext.class;
    }

    @Override
    public String toString() {
        return TAG;
    }

    public void onBegin() {
        // nop
    }

    public void onEnd() {
        // nop
    }
}
