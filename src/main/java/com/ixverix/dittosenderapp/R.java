package com.ixverix.dittosenderapp;

public final class R {

    private R() {
        // Prevent instantiation.
    }

    public static final class color {
        public static int ic_launcher_background = 2131034202;

        private color() {
            // Prevent instantiation.
        }
    }

    public static final class drawable {
        public static int ditto_notification_icon = 2131165305;
        public static int ic_ditto_logo = 2131165312;

        public static int ic_launcher_foreground = 2131165317;

        private drawable() {
            // Prevent instantiation.
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
            // Prevent instantiation.
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
            // Prevent instantiation.
        }
    }

    public static final class string {
        public static int app_name = 2131623968;

        public static int disconnected_receiver_header = 2131623989;
        public static int invalid_receiver_header = 2131624003;
        public static int stopped_receiver_header = 2131624063;

        public static int support_address = 2131624064;

        private string() {
            // Prevent instantiation.
        }
    }

    public static final class style {
        public static int AppTheme = 2131689478;

        private style() {
            // Prevent instantiation.
        }
    }
}
