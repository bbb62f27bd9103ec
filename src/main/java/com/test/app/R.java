package com.test.app;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int default_web_client_id = 2131492946;
        public static final int firebase_database_url = 2131492948;
        public static final int gcm_defaultSenderId = 2131492950;
        public static final int google_api_key = 2131492951;
        public static final int google_app_id = 2131492952;
        public static final int google_crash_reporting_api_key = 2131492953;
        public static final int google_storage_bucket = 2131492954;
        public static final int project_id = 2131492959;

        private string() {
        }
    }
}
