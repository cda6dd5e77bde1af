package com.ixverix.dittobarcodes;

public final class R {

    private R() {
        // Prevent instantiation.
    }

    public static final class string {
        public static int qr_label = 2131624028;

        private string() {
            // Prevent instantiation.
        }
    }
}
