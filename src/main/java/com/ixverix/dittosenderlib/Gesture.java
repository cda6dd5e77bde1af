package com.ixverix.dittosenderlib;

/**
 * An enumeration of detectable gestures.
 */
enum Gesture {
    /**
     * A longer gesture with little movement that pauses.
     */
    LONG_PRESS,

    /**
     * A short, sharp gesture.
     */
    SHORT_PRESS
}
