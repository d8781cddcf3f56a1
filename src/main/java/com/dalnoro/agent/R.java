package com.dalnoro.agent;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f030000;

        private string() {}
    }

    public static final class xml {
        public static int device_admin = 0x7f020000;

        private xml() {}
    }
}
