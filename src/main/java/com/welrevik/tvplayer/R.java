package com.welrevik.tvplayer;

/** Resource IDs. */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int default_server = 0x7f030001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
    public static final class drawable {
        public static final int banner = 0x7f050000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
}
