package com.unity3d.player.lib;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int app_logo = 2131165269;
        public static final int collect_bonus_collapsed = 2131165280;
        public static final int collect_bonus_expanded = 2131165281;
        public static final int notification_icon = 2131165381;
    }

    public static final class id {
        private id() {}

        public static final int notification = 2131231087;
        public static final int notification_expanded_100 = 2131231089;
        public static final int notification_expanded_200 = 2131231090;
        public static final int notification_expanded_image_100 = 2131231091;
        public static final int notification_expanded_image_200 = 2131231092;
        public static final int notification_icon = 2131231093;
        public static final int notification_image = 2131231094;
    }

    public static final class layout {
        private layout() {}

        public static final int notification = 2131427433;
        public static final int notification_expanded_100 = 2131427436;
        public static final int notification_expanded_200 = 2131427437;
    }

    public static final class string {
        private string() {}

        public static final int PaymentStoreBuildType = 2131689477;
        public static final int app_id = 2131689506;
        public static final int default_web_client_id = 2131689557;
        public static final int fb_app_id = 2131689573;
        public static final int fb_app_client_token = 2131689571;
        public static final int fb_app_content_provider = 2131689572;
        public static final int firebase_database_url = 2131689575;
        public static final int gcm_defaultSenderId = 2131689577;
        public static final int google_api_key = 2131689578;
        public static final int google_app_id = 2131689579;
        public static final int google_crash_reporting_api_key = 2131689580;
        public static final int google_storage_bucket = 2131689581;
        public static final int project_id = 2131689662;
        public static final int pushNotifTitle = 2131689663;
    }

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 2131886083;
    }
}
