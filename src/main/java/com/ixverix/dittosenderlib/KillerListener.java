package com.ixverix.dittosenderlib;

/**
 * Listen for kills.
 */
public interface KillerListener {
    /**
     * Notify the listener that someone was killed.
     * @param handler DittoHandler that was just killed.
     */
    void onKill(DittoHandler handler);

    /**
     * Notify the listener that someone was killed.
     * @param thread DittoThread that was just killed.
     */
    void onKill(DittoThread thread);
}
