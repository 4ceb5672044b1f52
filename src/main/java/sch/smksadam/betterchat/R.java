package sch.smksadam.betterchat;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_betterchat = 0x7f040015;
        public static int ic_betterchat_school = 0x7f040016;

        private drawable() {
        }
    }

    public static final class color {
        public static int betterchat_dark = 0x7f020002;
        public static int betterchat_primary = 0x7f020003;
        public static int betterchat_surface = 0x7f020004;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        public static int IncomingCallTheme = 0x7f0a0001;

        private style() {
        }
    }

    public static final class xml {
        public static int betterchat_file_paths = 0x7f0c0000;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int app_subtitle = 0x7f090002;
        public static int gcm_defaultSenderId = 0x7f09001d;
        public static int google_api_key = 0x7f09001e;
        public static int google_app_id = 0x7f09001f;
        public static int google_crash_reporting_api_key = 0x7f090020;
        public static int google_storage_bucket = 0x7f090021;
        public static int portal_url = 0x7f090022;
        public static int project_id = 0x7f090023;

        private string() {
        }
    }
}
