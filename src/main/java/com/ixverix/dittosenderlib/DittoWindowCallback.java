/*
 * Installs itself as the activity window's Window.Callback and forwards the Window.Callback
 * methods to whichever callback the window held before. Key and touch dispatches are first
 * reported to an optional listener, but the value returned to the window always comes from the
 * saved callback. When no callback was saved, each method returns false or null, or does nothing.
 * Some methods return early on API levels that lack them, without reaching the saved callback. The
 * begin and end hooks only log.
 */
package com.ixverix.dittosenderlib;

import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

public class DittoWindowCallback extends DittoContext implements Window.Callback {
    /**
     * Private constants
     */
    private static final String TAG = "DT-WindowCallback";

    /**
     * Private variables
     */
    private Window.Callback callback;
    /**
     * May be null; only dispatchKeyEvent and dispatchTouchEvent consult it.
     */
    private DittoWindowCallbackListener listener;

    /**
     * Constructor
     * @param activity An activity.
     */
    public DittoWindowCallback(DittoActivity activity) {
        super(activity);
        // The window's current callback must be read before setCallback(this) replaces it; in the
        // other order the saved callback would be this object, and every forwarding call would
        // recurse into itself.
        Window window = activity.getWindow();
        // This can be null when the window had no callback, which is why every method checks it
        // before forwarding.
        this.callback = window.getCallback();
        window.setCallback(this);
        this.listener = null;
    }

    /**
     * DittoContext methods
     */
    @Override
    public void onBegin() {
        Logger.i(TAG, "!!! WINDOW CALLBACK BEGIN !!!");
    }

    @Override
    public void onEnd() {
        Logger.i(TAG, "!!! WINDOW CALLBACK END !!!");
    }

    /**
     * Window.Callback methods
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener sees each key event before the saved callback does, even one the saved
        // callback goes on to consume, and it has no effect on the returned value.
        if (listener != null) {
            listener.onKey(event);
        }
        // With no saved callback the event is reported as not handled.
        if (callback == null) return false;
        return callback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        if (callback == null) return false;
        return callback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only touch events dispatched here reach the listener; trackball and generic motion
        // events are forwarded without notifying it.
        if (listener != null) {
            listener.onTouch(event);
        }
        if (callback == null) return false;
        return callback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        if (callback == null) return false;
        return callback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (callback == null) return false;
        return callback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (callback == null) return false;
        return callback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        if (callback == null) return null;
        return callback.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (callback == null) return false;
        return callback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (callback == null) return false;
        return callback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (callback == null) return false;
        return callback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (callback == null) return false;
        return callback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attributes) {
        if (callback == null) return;
        callback.onWindowAttributesChanged(attributes);
    }

    @Override
    public void onContentChanged() {
        if (callback == null) return;
        callback.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (callback == null) return;
        callback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        if (callback == null) return;
        callback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (callback == null) return;
        callback.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (callback == null) return;
        callback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        if (callback == null) return false;
        return callback.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        // onSearchRequested(SearchEvent) exists only from API 23 (M), so earlier versions get
        // false and the saved callback is not called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (callback == null) return false;
        return callback.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // The parameter named callback shadows the field, so this.callback is required; an
        // unqualified name would null-check and call the ActionMode.Callback argument instead of
        // the saved window callback.
        if (this.callback == null) return null;
        return this.callback.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // The typed overload exists only from API 23, so earlier versions get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        if (this.callback == null) return null;
        return this.callback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // No parameter shadows the field here, so the unqualified check tests the same saved
        // callback that the next line calls.
        if (callback == null) return;
        this.callback.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (callback == null) return;
        this.callback.onActionModeFinished(mode);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        // Keyboard shortcut queries exist only from API 24 (N); on earlier versions data is left
        // untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        if (callback == null) return;
        this.callback.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        // Pointer capture callbacks exist only from API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (callback == null) return;
        this.callback.onPointerCaptureChanged(hasCapture);
    }

    /**
     * Overrides
     */
    /**
     * Converts this object to a human-understandable string for debugging.
     */
    @Override
    public String toString() {
        // Returns the fixed log tag, so log output shows the same name for every instance.
        return TAG;
    }

    /**
     * Getters / Setters
     */
    /**
     * Sets a listener for the window callback.
     * Unlike most listeners, this can have a value of null.
     * @param listener Listener.
     */
    public void setListener(DittoWindowCallbackListener listener) {
        // Passing null stops key and touch notifications from the next dispatch onward, while
        // forwarding continues unchanged.
        this.listener = listener;
    }
}
