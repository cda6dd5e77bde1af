/*
 * Holds a high-performance Wi-Fi lock and a screen-bright wake lock while acquired. acquire() and
 * release() each try both locks separately and return the problems found. The result holds a WIFI
 * and/or POWER entry for each failed step, or a single NONE when nothing failed. The isAcquired
 * flag guards against a repeat acquisition, and every release() call clears it.
 */
package com.ixverix.dittosenderlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collection;

@SuppressLint("BatteryLife")
public class Permissions {
    public enum PermissionsError {
        NONE, WIFI, POWER
    }

    private static final String TAG = "DT-Permissions";
    /**
     * Set before the locks are taken and cleared again if either lock fails.
     */
    private boolean isAcquired = false;
    private Context context;

    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    public Permissions(Context context) {
        this.context = context;

        this.wifiManager = null;
        this.wifiLock = null;
        this.powerManager = null;
        this.wakeLock = null;
    }

    public Collection<PermissionsError> acquire() {
        Collection<PermissionsError> errorCollection = new ArrayList<>();

        boolean errors = false;

        // A repeat call only warns and keeps the locks it holds, so one release() frees them.
        if (isAcquired) {
            Logger.w(TAG, "Already acquired...");
            errorCollection.add(PermissionsError.NONE);
            return errorCollection;
        }

        isAcquired = true;

        try {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Ditto:Wifi");
            // With reference counting, each acquire on this lock must be matched by one release
            // before the lock is freed.
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure of either lock leaves the flag false, and the other lock is still
            // attempted.
            isAcquired = false;
            errorCollection.add(PermissionsError.WIFI);
            errors = true;
        }

        try {
            powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // The wake lock is acquired with no timeout, so it stays held until release().
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Ditto:Power");
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            isAcquired = false;
            errorCollection.add(PermissionsError.POWER);
            errors = true;
        }

        if (!errors) {
            Logger.i(TAG, "Permissions acquisition successful!");
            errorCollection.add(PermissionsError.NONE);
        } else {
            Logger.e(TAG, "Permissions acquisition failed!");
        }

        return errorCollection;
    }

    public Collection<PermissionsError> release() {
        Collection<PermissionsError> errorCollection = new ArrayList<>();

        boolean errors = false;

        // The release still runs when the flag is false. If the locks were never created, both
        // release calls throw and are caught, and the result is WIFI and POWER.
        if (!isAcquired) {
            Logger.w(TAG, "Already released...");
        }

        try {
            wifiLock.release();
        } catch (Exception e) {
            e.printStackTrace();
            errorCollection.add(PermissionsError.WIFI);
            errors = true;
        }

        try {
            wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
            errorCollection.add(PermissionsError.POWER);
            errors = true;
        }

        // Cleared even when a release failed, so a later acquire() starts fresh.
        isAcquired = false;

        if (!errors) {
            Logger.i(TAG, "Permissions release successful!");
            errorCollection.add(PermissionsError.NONE);
        } else {
            Logger.e(TAG, "Permissions release failed!");
        }

        return errorCollection;
    }

    public boolean getIsAcquired() {
        return isAcquired;
    }
}
