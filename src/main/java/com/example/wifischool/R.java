package com.example.wifischool;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034206;
        public static int white = 2131034855;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int fab_margin = 2131099792;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;
    }

    public static final class id {
        private id() {
        }

        public static int FirstFragment = 2131230725;
        public static int SecondFragment = 2131230733;
        public static int action_FirstFragment_to_SecondFragment = 2131230773;
        public static int action_SecondFragment_to_FirstFragment = 2131230774;
        public static int action_settings = 2131230791;
        public static int clear_button = 2131230841;
        public static int nav_graph = 2131231028;
        public static int scroll_view = 2131231106;
        public static int start_button = 2131231154;
        public static int wifi_info_text = 2131231223;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class menu {
        private menu() {
        }

        public static int menu_main = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class navigation {
        private navigation() {
        }

        public static int nav_graph = 2131689472;
    }

    public static final class string {
        private string() {
        }

        public static int action_settings = 2131820571;
        public static int app_name = 2131820573;
        public static int fab = 2131820589;
        public static int first_fragment_label = 2131820592;
        public static int lorem_ipsum = 2131820596;
        public static int next = 2131820699;
        public static int previous = 2131820705;
        public static int second_fragment_label = 2131820710;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_WiFiSchool = 2131886200;
        public static int Theme_WiFiSchool = 2131886706;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
