package in.ralsalin.flames;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131492893;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131820574;
        public static int custom_url_scheme = 2131820636;
        public static int package_name = 2131820769;
        public static int title_activity_main = 2131820785;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131099775;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230909;
        public static int ic_launcher_foreground = 2131230910;
        public static int splash = 2131230997;

        private drawable() {}
    }

    public static final class id {
        public static int FirstFragment = 2131296261;
        public static int SecondFragment = 2131296269;
        public static int action_FirstFragment_to_SecondFragment = 2131296310;
        public static int action_SecondFragment_to_FirstFragment = 2131296311;
        public static int nav_graph = 2131296605;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {}
    }

    public static final class style {
        public static int AppTheme = 2131886089;
        public static int AppTheme_NoActionBar = 2131886091;
        public static int AppTheme_NoActionBarLaunch = 2131886092;

        private style() {}
    }

    public static final class xml {
        public static int config = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {}
    }
}
