package com.seltevex.talv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_notification = 2131165300;
        public static int launch_background = 2131165301;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131689635;
        public static int NormalTheme = 2131689636;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820546;
        public static int image_share_file_paths = 2131820550;
        public static int network_security_config = 2131820552;
        private xml() {}
    }
}
