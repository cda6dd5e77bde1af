package com.ixverix.dittosenderlib;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Listen for events for the window.
 */
public interface DittoWindowCallbackListener {
        /**
         * Called when a touch event occurs.
         * @param event Touch MotionEvent.
         */
        void onTouch(MotionEvent event);

        /**
         * Called when a key event occurs.
         * @param event KeyEvent.
         */
        void onKey(KeyEvent event);
}
