package com.obnorix.staff;

/**
 * Shared resource IDs.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_help_outline = 0x7f04001b;
        public static int ic_launcher_foreground = 0x7f04001c;
        public static int ic_notification = 0x7f04001d;
        public static int rd_launcher_brand = 0x7f04002b;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {
        }

        public static int gcm_defaultSenderId = 0x7f0a001b;
        public static int google_api_key = 0x7f0a001c;
        public static int google_app_id = 0x7f0a001d;
        public static int google_crash_reporting_api_key = 0x7f0a001e;
        public static int google_storage_bucket = 0x7f0a001f;
        public static int project_id = 0x7f0a0020;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0d0000;
    }
}
