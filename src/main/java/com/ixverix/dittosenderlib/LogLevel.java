package com.ixverix.dittosenderlib;

import android.util.Log;

/**
 * Log levels
 */
public enum LogLevel {
    /**
     * For general non-debugging operations.
     */
    E {
        // Constants are declared from most to least severe, so ordinal rises as Log priority
        // falls.
        @Override
        public int getPriority() {
            return Log.ERROR;
        }
    },

    /**
     * For high-level debugging.
     */
    W {
        @Override
        public int getPriority() {
            return Log.WARN;
        }
    },

    /**
     * A lower level of debugging than W.
     */
    I {
        @Override
        public int getPriority() {
            return Log.INFO;
        }
    },

    /**
     * A lower level of debugging than I.
     */
    D {
        @Override
        public int getPriority() {
            return Log.DEBUG;
        }
    },

    /**
     * For packet-level debugging.
     */
    V {
        // V maps to Log.VERBOSE, the lowest android.util.Log priority.
        @Override
        public int getPriority() {
            return Log.VERBOSE;
        }
    };

    /**
     * Method for each log level to return the priority running the shared code.
     */
    public abstract int getPriority();
}
