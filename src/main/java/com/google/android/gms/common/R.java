package com.google.android.gms.common;

public final class R {
    private R() {}

    public static final class string {
        public static int common_google_play_services_unknown_issue = 2131492909;

        private string() {}
    }

    public static final class integer {
        public static int google_play_services_version = 2131296260;

        private integer() {}
    }

}
