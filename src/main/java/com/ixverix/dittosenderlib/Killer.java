package com.ixverix.dittosenderlib;

/**
 * Kill DittoThreads with dispatch.
 */
public class Killer extends DittoThread {
    /**
     * Private constants
     */
    private static final String TAG = "DT-Killer";

    /**
     * Private variables
     */
    private DittoHandler handler;
    private DittoThread thread;
    private KillerListener listener;

    /**
     * Constructor
     * @param handler Handler to kill.
     */
    public Killer(DittoHandler handler) {
        // Each constructor sets exactly one target. run() ends whichever is non-null.
        this.handler = handler;
        this.thread = null;
        this.listener = null;
    }

    /**
     * Constructor
     * @param thread DittoThread to kill.
     */
    public Killer(DittoThread thread) {
        this.handler = null;
        this.thread = thread;
        this.listener = null;
    }

    /**
     * Kill the handler and thread, whichever is set.
     */
    @Override
    public void run() {
        // Both overloads are called. The unset target stops at its null check, so the order has no
        // effect.
        kill(handler);
        kill(thread);
    }

    /**
     * Kill a DittoHandler.
     * @param handler DittoHandler to kill.
     * @return true if it was killed.  false if there was nothing to kill.
     */
    private boolean kill(DittoHandler handler) {
        if (handler == null) return false;
        Logger.v(TAG, "Killing victim: " + Utilities.getIdentifier(handler));
        // The listener is read only after end() returns. It must be set before the killer runs to
        // hear about the kill.
        handler.end();
        Logger.v(TAG, "Victim (" + Utilities.getIdentifier(handler) + ") has been killed!");
        if (listener != null) {
            listener.onKill(handler);
        }
        return true;
    }

    /**
     * Kill a DittoThread.
     * @param thread DittoThread to kill.
     * @return true if it was killed.  false if there was nothing to kill.
     */
    private boolean kill(DittoThread thread) {
        // A null thread is a no-op and sends no notification.
        if (thread == null) return false;
        Logger.v(TAG, "Killing victim: " + Utilities.getIdentifier(thread));
        thread.end();
        Logger.v(TAG, "Victim (" + Utilities.getIdentifier(thread) + ") has been killed!");
        if (listener != null) {
            listener.onKill(thread);
        }
        return true;
    }

    /**
     * DittoThread overrides
     */
    @Override
    protected void onBegin() {

    }

    @Override
    protected void onEnd() {

    }

    /**
     * Getters / Setters
     */
    /**
     * Set the listener
     * @param listener Listening Listener.
     */
    public void setListener(KillerListener listener) {
        this.listener = listener;
    }
}
