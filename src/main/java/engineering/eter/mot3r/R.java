package engineering.eter.mot3r;

public final class R {
    private R() {}

    public static final class color {

        public static int ic_launcher_background;
        public static int mot3r_tlo;

        static {
            ic_launcher_background = 0x7f050038;
            mot3r_tlo = 0x7f050045;
        }

        private color() {}
    }

    public static final class drawable {

        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int splash;

        static {
            ic_launcher_background = 0x7f070060;
            ic_launcher_foreground = 0x7f070061;
            splash = 0x7f070071;
        }

        private drawable() {}
    }

    public static final class layout {

        public static int activity_main;

        static {
            activity_main = 0x7f0b001c;
        }

        private layout() {}
    }

    public static final class mipmap {

        public static int ic_launcher;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int ic_launcher_round;

        static {
            ic_launcher = 0x7f0c0000;
            ic_launcher_background = 0x7f0c0001;
            ic_launcher_foreground = 0x7f0c0002;
            ic_launcher_round = 0x7f0c0003;
        }

        private mipmap() {}
    }

    public static final class string {

        public static int app_name;
        public static int custom_url_scheme;
        public static int package_name;
        public static int title_activity_main;

        static {
            app_name = 0x7f0d001c;
            custom_url_scheme = 0x7f0d0024;
            package_name = 0x7f0d0026;
            title_activity_main = 0x7f0d0029;
        }

        private string() {}
    }

    public static final class style {

        public static int AppTheme;
        public static int AppTheme_NoActionBar;
        public static int AppTheme_NoActionBarLaunch;

        static {
            AppTheme = 0x7f0e0005;
            AppTheme_NoActionBar = 0x7f0e0006;
            AppTheme_NoActionBarLaunch = 0x7f0e0007;
        }

        private style() {}
    }

    public static final class xml {

        public static int config;
        public static int file_paths;
        public static int mot3r_data_extraction;
        public static int mot3r_pliki;

        static {
            config = 0x7f100000;
            file_paths = 0x7f100001;
            mot3r_data_extraction = 0x7f100002;
            mot3r_pliki = 0x7f100003;
        }

        private xml() {}
    }
}
