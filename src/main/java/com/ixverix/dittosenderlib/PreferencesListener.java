/*
 * Type that Preferences forwards SharedPreferences change events to; it adds no methods.
 */
package com.ixverix.dittosenderlib;

import android.content.SharedPreferences;

public interface PreferencesListener extends SharedPreferences.OnSharedPreferenceChangeListener {
}
