package com.garnorex.driver;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int first_ambulance_icon = 2130968576;
        public static int first_ambulance_logo = 2130968577;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131296256;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131427328;
    }
}
