/*
 * Stores a few app settings (room code, active fragment, renderer version and string, UUID history
 * and a first-run flag) in a private SharedPreferences file named by TAG. Each getter returns a
 * fixed default when its key is missing. Each setter logs the key and value at debug level and
 * then writes synchronously. Changes to the file are forwarded to the DittoApplication when the
 * constructor receives one as its context.
 */
package com.ixverix.dittosenderlib;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences implements PreferencesListener {
    private static final String TAG = "DT-Preferences";
    private static final String NULL = "NULL";

    public static final String ROOM_CODE_KEY = "Room Code";
    private static final String ROOM_CODE_DEFAULT = "";

    public static final String ACTIVE_FRAGMENT_KEY = "Active Fragment";
    private static final String ACTIVE_FRAGMENT_DEFAULT = "";

    public static final String RENDERER_VERSION_KEY = "Renderer Version";
    private static final int RENDERER_VERSION_DEFAULT = 0;

    public static final String RENDERER_STRING_KEY = "Renderer String";
    private static final String RENDERER_STRING_DEFAULT = "Unknown GPU";

    public static final String UUID_HISTORY_KEY = "UUID History";
    private static final String UUID_HISTORY_DEFAULT = "";

    public static final String FIRST_RUN_KEY = "First Run";
    private static final boolean FIRST_RUN_DEFAULT = true;

    private SharedPreferences preferences;
    private DittoApplication owner;
    /**
     * The same object as owner, or null, in which case change notifications stop here.
     */
    private PreferencesListener listener;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Registering itself lets this class pass every change to the listener, including changes
        // from its own commits.
        preferences.registerOnSharedPreferenceChangeListener(this);

        if (context instanceof DittoApplication) {
            // Both fields get the application only when the context is a DittoApplication; any
            // other context leaves them null.
            listener = owner = (DittoApplication) context;
        } else {
            owner = null;
        }
    }

    public String getRoomCode() {
        return preferences.getString(ROOM_CODE_KEY, ROOM_CODE_DEFAULT);
    }

    public boolean setRoomCode(String roomCode) {
        return putString(ROOM_CODE_KEY, roomCode);
    }

    public String getActiveFragment() {
        return preferences.getString(ACTIVE_FRAGMENT_KEY, ACTIVE_FRAGMENT_DEFAULT);
    }

    public boolean setActiveFragment(String activeFragment) {
        return putString(ACTIVE_FRAGMENT_KEY, activeFragment);
    }

    public int getRendererVersion() {
        // Returns 0 until a renderer version is stored.
        return preferences.getInt(RENDERER_VERSION_KEY, RENDERER_VERSION_DEFAULT);
    }

    public boolean setRendererVersion(int rendererVersion) {
        return putInteger(RENDERER_VERSION_KEY, rendererVersion);
    }

    public String getRendererString() {
        return preferences.getString(RENDERER_STRING_KEY, RENDERER_STRING_DEFAULT);
    }

    public boolean setRendererString(String rendererString) {
        return putString(RENDERER_STRING_KEY, rendererString);
    }

    public String getUUIDHistory() {
        return preferences.getString(UUID_HISTORY_KEY, UUID_HISTORY_DEFAULT);
    }

    public boolean setUUIDHistory(String uuidHistory) {
        return putString(UUID_HISTORY_KEY, uuidHistory);
    }

    public boolean getFirstRun() {
        // True until setFirstRun(false) is committed.
        return preferences.getBoolean(FIRST_RUN_KEY, FIRST_RUN_DEFAULT);
    }

    public boolean setFirstRun(boolean firstRun) {
        return putBoolean(FIRST_RUN_KEY, firstRun);
    }

    private boolean putString(String key, String value) {
        Logger.d(TAG, "\"" + Utilities.getIdentifier(key) + "\" = \"" + Utilities.getIdentifier(value) + "\"");
        // commit() writes synchronously and returns false when the write to storage fails; the
        // setters pass that result back.
        return preferences.edit().putString(key, value).commit();
    }

    private boolean putInteger(String key, int value) {
        // The int is boxed so that getIdentifier receives an object, as it does for strings.
        Logger.d(TAG, "\"" + Utilities.getIdentifier(key) + "\" = \"" + Utilities.getIdentifier(new Integer(value)) + "\"");
        return preferences.edit().putInt(key, value).commit();
    }

    private boolean putBoolean(String key, boolean value) {
        Logger.d(TAG, "\"" + Utilities.getIdentifier(key) + "\" = \"" + Utilities.getIdentifier(new Boolean(value)) + "\"");
        return preferences.edit().putBoolean(key, value).commit();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // With no listener, the change is dropped.
        if (listener != null) {
            listener.onSharedPreferenceChanged(preferences, key);
        }
    }
}
