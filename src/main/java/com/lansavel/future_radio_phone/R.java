package com.lansavel.future_radio_phone;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background;

        static {
            ic_launcher_background = 2131034168;
        }

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground;
        public static int launch_background;

        static {
            launch_background = 2131165293;
            ic_launcher_foreground = 2131165292;
        }

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher;

        static {
            ic_launcher = 2131492864;
        }

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme;
        public static int NormalTheme;

        static {
            NormalTheme = 2131624099;
            LaunchTheme = 2131624098;
        }

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc;
        public static int file_paths;

        static {
            automotive_app_desc = 2131755008;
            file_paths = 2131755009;
        }

        private xml() {
        }
    }
}
