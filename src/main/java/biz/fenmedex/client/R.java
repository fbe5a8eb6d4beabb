package biz.fenmedex.client;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090002;
        public static int ic_launcher_foreground = 0x7f090001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat = 0x7f05001c;
        public static int logo = 0x7f05001d;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f03000f;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0e0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_FenmeDex = 0x7f0c000a;
    }
}
