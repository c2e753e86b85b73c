package com.pelnedor.mobilekassev2;

public final class R {

    private R() {}

    public static final class drawable {
        public static int android12splash = 2131165263;
        public static int background = 2131165264;
        public static int launch_background = 2131165301;
        public static int splash = 2131165316;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int logo_weiss = 2131492865;
        public static int x3000_symbol = 2131492866;

        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131689636;
        public static int NormalTheme = 2131689637;

        private style() {}
    }

    public static final class xml {
        public static int device_filter = 2131820544;
        public static int filepaths = 2131820545;
        public static int network_security_config = 2131820548;
        public static int nfc_tech_filter = 2131820549;
        public static int policies = 2131820550;

        private xml() {}
    }
}
