/*
 * A FragmentActivity that publishes four fixed string keys for remote and local reports and their
 * labels through static getters, so callers can use the same names without an instance.
 */
package com.ixverix.dittoreports;

import androidx.fragment.app.FragmentActivity;

public final class ReportGraph extends FragmentActivity {
    private static final String TAG = "DT-ReportGraph";

    public static String getRemoteReportsIdentifier() {
        return REMOTE_REPORTS_IDENTIFIER;
    }

    public static String getLocalReportsIdentifier() {
        return LOCAL_REPORTS_IDENTIFIER;
    }

    public static String getRemoteReportLabelsIdentifier() {
        return REMOTE_LABELS_IDENTIFIER;
    }

    public static String getLocalReportLabelsIdentifier() {
        return LOCAL_LABELS_IDENTIFIER;
    }

    /**
     * These are compile-time constants, so the getters above can return them even though they are
     * declared later in the class.
     */
    private static final String REMOTE_REPORTS_IDENTIFIER = "REMOTE_REPORTS";
    private static final String LOCAL_REPORTS_IDENTIFIER = "LOCAL_REPORTS";
    private static final String REMOTE_LABELS_IDENTIFIER = "REMOTE_LABELS";
    private static final String LOCAL_LABELS_IDENTIFIER = "LOCAL_LABELS";
}
