package com.ixverix.mousetouchback;

public final class R {

    public static final class string {
        public static int mouse_label = 0x7f0e0046;

        private string() {}
    }

    private R() {}
}
