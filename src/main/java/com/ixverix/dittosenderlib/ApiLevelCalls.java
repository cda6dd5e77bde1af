package com.ixverix.dittosenderlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;

/**
 * Each helper wraps one platform call that exists only from a given API level. Callers must keep
 * them behind matching SDK checks.
 */
public final class ApiLevelCalls {
    public static void outlineMarkerOne() {
    }

    /**
     * i2 is the foreground service type for the three-argument startForeground, which needs API
     * 29.
     */
    public static void startForegroundWithType(DittoService dittoService, int i, Notification notification, int i2) {
        dittoService.startForeground(i, notification, i2);
    }

    public static /* synthetic */ void outlineMarkerTwo() {
    }

    public static /* synthetic */ void outlineMarkerThree() {
    }

    public static /* synthetic */ NotificationChannel newNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * Playback capture needs API 29 and an active MediaProjection.
     */
    public static /* synthetic */ AudioPlaybackCaptureConfiguration.Builder newAudioPlaybackCaptureConfigurationBuilder(MediaProjection mediaProjection) {
        return new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
    }

    public static /* synthetic */ AudioRecord.Builder newAudioRecordBuilder() {
        return new AudioRecord.Builder();
    }
}
