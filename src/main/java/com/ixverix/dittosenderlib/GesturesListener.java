package com.ixverix.dittosenderlib;

/**
 * Detects gestures.
 */
public interface GesturesListener {
    /**
     * Handle a gesture
     * @param detector Detector reporting.
     * @param gesture Gesture detected.
     * @return True if consumed.  False otherwise.
     */
    boolean onGesture(Gestures detector, Gesture gesture);
}
