/*
 * Wraps single Android calls that exist only from a given API level in static methods, so each
 * such call sits in its own small method; each one forwards its arguments unchanged to the
 * matching platform constructor or method and returns its result.
 */
package com.ixverix.dittosenderlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;

public final class ApiLevelCalls {
    public static void outlineMarkerOne() {
    }

    /**
     * foregroundServiceType is for the three-argument startForeground, which needs API
     * 29.
     */
    public static void startForegroundWithType(DittoService dittoService, int notificationId, Notification notification, int foregroundServiceType) {
        dittoService.startForeground(notificationId, notification, foregroundServiceType);
    }

    public static void outlineMarkerTwo() {
    }

    public static void outlineMarkerThree() {
    }

    /**
     * NotificationChannel exists only from API 26, so a caller must check the SDK level before
     * reaching this method.
     */
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The builder is bound to the given projection, whose app playback it will capture; this
     * builder class exists only from API 29.
     */
    public static AudioPlaybackCaptureConfiguration.Builder newAudioPlaybackCaptureConfigurationBuilder(MediaProjection mediaProjection) {
        return new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
    }

    /**
     * AudioRecord.Builder exists from API 23 onward.
     */
    public static AudioRecord.Builder newAudioRecordBuilder() {
        return new AudioRecord.Builder();
    }
}
