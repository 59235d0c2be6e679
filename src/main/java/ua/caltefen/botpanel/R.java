package ua.caltefen.botpanel;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int gcm_defaultSenderId = 0x7f0a0014;
        public static int google_api_key = 0x7f0a0015;
        public static int google_app_id = 0x7f0a0016;
        public static int google_crash_reporting_api_key = 0x7f0a0017;
        public static int google_storage_bucket = 0x7f0a0018;
        public static int project_id = 0x7f0a0019;

        private string() {}
    }

    public static final class drawable {
        public static int ic_fg = 0x7f040015;
        public static int ic_stat = 0x7f040016;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_bg = 0x7f02000b;

        private color() {}
    }
}
