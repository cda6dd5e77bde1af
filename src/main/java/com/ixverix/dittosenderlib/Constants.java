/*
 * Shared compile-time and startup settings for the sender library, grouped loosely by purpose:
 * timer and timeout durations, activity and permission request codes, feature switches, preference
 * keys with their JSON-shaped defaults, and the layout of color components and color matrices.
 * Implementing classes read these as plain constants. Fields that call methods or parse
 * BuildConfig strings are evaluated once, in textual order, when the interface is first
 * initialized.
 */
package com.ixverix.dittosenderlib;

import android.app.Notification;
import android.graphics.ColorMatrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

public interface Constants {
    String NULL = "NULL";

    String STOP_ACTION = "STOP_DITTO_SENDER";
    boolean ALLOW_RELAUNCH_RECOVERY = true;

    int REQUEST_CODE = 0, SERVICE_CODE = 1;

    boolean ALLOW_CUSTOM_TOAST = true;
    Point NULL_POINT = new Point(0, 0);
    Rect NULL_RECT = new Rect(0, 0, 0, 0);
    double SCREEN_TIMER_DURATION = 0.1, TOOLBAR_TIMER_DURATION = 5, SHARE_TIMER_DURATION = 30;
    /**
     * All three values are milliseconds; the stop delay works out to 3000 / 2 = 1500 ms.
     */
    long STREAM_STOP_DURATION = TimeUnit.SECONDS.toMillis(3) / 2,
            TIMER_SLEEP_DURATION = TimeUnit.SECONDS.toMillis(1),
            TIMEOUT_THRESHOLD = TimeUnit.SECONDS.toMillis(5);

    int PASSWORD_LENGTH = 4, FAILURE_THRESHOLD = 10, NETWORK_VERSION_THRESHOLD = Build.VERSION_CODES.LOLLIPOP, MESSAGE_DURATION = Toast.LENGTH_LONG, BARCODE_READER_CODE = 4, WIFI_CODE = 3, NOTIFICATION_PRIORITY = Notification.PRIORITY_LOW;

    String ABOUT = "About/Acknowledgments.html", NOTIFICATION_CHANNEL = " Notifications";
    boolean ALLOW_TIMEOUT = false, ALLOW_CANCEL = false, FORCE_CANCEL_BUTTON_VISIBILITY = true, IS_SERVICE_BOUND_DEFAULT = false,
            IS_ACTIVITY_FOCUSED_DEFAULT = false, SHOW_NOTIFICATIONS = true, FORCE_HUAWEI_QR = false, NETWORK_CONNECTIVITY_DETECTION = true, SINGULAR_NOTIFICATION_CHANNEL = true,
            SSP_VERSION_CHECK = true, SSP_VERSION_FORCE_FAULT = false;
    int AUDIO_RECORD_CODE = 5, REQUEST_MEDIA_PROJECTION_CODE = 6, READ_CODE = 8, WRITE_CODE = 7, REQUEST_MEDIA_PROJECTION_FOREGROUND_CODE = 10, ADDRESS_LENGTH_MIN = 3, ROOM_CODES_SIZE_LIMIT = 5, ROOM_CODE_LENGTH_MAX = 25, ROOM_CODE_LENGTH_MIN = 6;
    double DISCOVERY_TIMER_DURATION = 30;

    String NEW_LINE = "\n", REPORT_PATH = "Ditto";

    /**
     * Seven days is 604,800,000 ms, well inside long range.
     */
    long NOTIFICATION_RESPONSE_EXPIRATION = TimeUnit.DAYS.toMillis(7);
    /**
     * At these defaults one frame holds 48000 × 20 / 1000 = 960 samples.
     */
    double DEFAULT_FRAME_DURATION_MS = 20, DEFAULT_SAMPLE_RATE_HZ = 48000;

    String RECEIVER_SELECTION_KEY = "RecvSel", RECEIVER_SELECTION_VALUE_DEFAULT = "{}", ROOM_CODES_KEY = "RoomCodes", ROOM_CODES_VALUE_DEFAULT = "[]";

    /**
     * Integer.parseInt throws NumberFormatException on a non-numeric build value, which makes
     * initialization of the whole interface fail.
     */
    int BUILD_CODE = Integer.parseInt(BuildConfig.DITTO_BUILD);

    String DEFAULT_LOG_LEVEL = LogLevel.V.name(), BUFFER_FLUSH_TRIGGER = "\n";
    /**
     * Boolean.valueOf(String) yields true only for "true" in any letter case; any other text, or
     * null, gives false.
     */
    boolean DEBUG_USAGE = getDebugUsage(),
            AUDIO_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_AUDIO),
            VIDEO_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_VIDEO),
            ADDRESS_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_DIRECT_CONNECTION),
            API_SERVER_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_API_SERVER),
            QR_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_QR),
            CUSTOMIZATION_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_CUSTOMIZATION),
            STATS_CAPTURE_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_STATS_CAPTURE),
            REPORTS_USAGE = Boolean.valueOf(BuildConfig.DITTO_ENABLE_REPORTS),
            INTERNAL_USAGE = Boolean.valueOf(BuildConfig.DITTO_INTERNAL),
            QA_USAGE = Boolean.valueOf(BuildConfig.DITTO_QA);

    static boolean getDebugUsage() {
        return false;
    }

    /**
     * Integer.MAX_VALUE is 0x7FFFFFFF, whose alpha byte is 0x7F, so it never equals a fully opaque
     * ARGB color.
     */
    int DEFAULT_COLOR = Integer.MAX_VALUE;
    /**
     * With Byte.SIZE = 8, each component spans 256 values from 0 to 255, and the red, green, blue
     * and alpha indices run 0 through 3, giving a count of 4.
     */
    int REPORT_GRAPH_CODE = 9, COLOR_COMPONENT_VALUE_MINIMUM = 0, COLOR_COMPONENT_VALUE_MAXIMUM = (1 << Byte.SIZE) - 1,
            COLOR_COMPONENT_INDEX_RED = 0, COLOR_COMPONENT_INDEX_GREEN = COLOR_COMPONENT_INDEX_RED + 1, COLOR_COMPONENT_INDEX_BLUE = COLOR_COMPONENT_INDEX_GREEN + 1,
            COLOR_COMPONENT_INDEX_ALPHA = COLOR_COMPONENT_INDEX_BLUE + 1, COLOR_COMPONENT_SIZE = 1 << Byte.SIZE,
            COLOR_COMPONENT_COUNT = COLOR_COMPONENT_INDEX_ALPHA + 1, SCROLL_DURATION_PER_LINE = 500;

    /**
     * An Android ColorMatrix is a 4×5 array of 20 floats, so the stride is 20 / 4 = 5 entries per
     * row.
     */
    int COLOR_COMPONENT_BITS = (int) Utilities.getLogarithm(COLOR_COMPONENT_SIZE, 2),
            COLOR_MATRIX_LENGTH = new ColorMatrix().getArray().length, COLOR_MATRIX_STRIDE = COLOR_MATRIX_LENGTH / COLOR_COMPONENT_COUNT,
            TRANSFORMATION_MATRIX_LENGTH = 16,
            REJECTION_CODE = 2, THREAD_LOCK_PREVENTION = 250;
}
