package com.pririro.fensarel;

public final class R {
    private R() {}

    /** mipmap kaynakları */
    public static final class mipmap {
        public static int app_icon = 2131230720;
        public static int app_icon_round = 2131230721;
        public static int ic_launcher_background = 2131230722;
        public static int ic_launcher_foreground = 2131230723;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296261;

        private string() {}
    }
}
