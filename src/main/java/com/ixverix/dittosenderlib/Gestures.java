package com.ixverix.dittosenderlib;

import android.app.Activity;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detect specific kinds of gestures.
 */
public class Gestures extends GestureDetector.SimpleOnGestureListener implements Ownable<Activity> {
    /**
     * Private constants
     */
    private static final String TAG = "DT-Gestures";

    /**
     * Private variables
     */
    private Activity owner;
    private GestureDetector detector;
    private GesturesListener listener;

    /**
     * Constructor
     * @param owner Owner for the detector, required for some APIs.
     * @param listener Handler of detected gestures.
     */
    public Gestures(Activity owner, GesturesListener listener) {
        this.owner = owner;
        this.listener = listener;
        this.detector = null;
        if (owner != null) {
            // The detector posts its timing messages on the owner's main looper. With no owner
            // there is no detector, and onTouchEvent returns false.
            this.detector = new GestureDetector(owner, this, new Handler(owner.getMainLooper()));
        }
    }

    /**
     * GestureDetector.SimpleOnGestureListener methods
     */
    @Override
    public boolean onDown(MotionEvent event) {
        return super.onDown(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // A single tap is reported as SHORT_PRESS. If the listener consumes it, true is returned;
        // otherwise the default result is used.
        if (consumeDetectedGesture(Gesture.SHORT_PRESS)) return true;
        return super.onSingleTapUp(event);
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return super.onScroll(event1, event2, distanceX, distanceY);
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public void onLongPress(MotionEvent event) {
        // onLongPress has no return value, so the listener's result is ignored here.
        consumeDetectedGesture(Gesture.LONG_PRESS);
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return super.onFling(event1, event2, velocityX, velocityY);
    }

    /**
     * Intercepts touch events.
     * @param event Touch event.
     * @return true if a detector is present.  false otherwise.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (detector == null) return false;
        // Exceptions from the detector are printed and swallowed. The method still returns true,
        // meaning only that a detector exists, not that a gesture was found.
        try {
            detector.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Pass a detected gesture to the listener, if any.
     * @param detected Detected gesture.
     * @return true if consumed.  false otherwise.
     */
    private boolean consumeDetectedGesture(Gesture detected) {
        // With no listener, every gesture counts as not consumed.
        if (listener == null) return false;
        return listener.onGesture(this, detected);
    }

    /**
     * Getters / Setters
     */
    /**
     * @return the detector
     */
    public GestureDetector getDetector() {
        return detector;
    }

    /**
     * @return the listener
     */
    public GesturesListener getListener() {
        return listener;
    }

    /**
     * Implementation of Ownable<Activity>
     * @return owner.
     */
    @Override
    public Activity getOwner() {
        return owner;
    }
}
