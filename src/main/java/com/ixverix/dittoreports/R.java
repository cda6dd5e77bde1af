package com.ixverix.dittoreports;

public final class R {

    private R() {
        // Prevent instantiation.
    }

    public static final class string {
        public static int reports_label = 2131624038;

        private string() {
            // Prevent instantiation.
        }
    }
}
