package ai.jaldemex.mirasim;

/**
 * Resource IDs referenced by this package.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int splash = 0x7f070086;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class xml {
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050047;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int title_activity_main = 0x7f0d009d;
        public static int package_name = 0x7f0d0090;
        public static int custom_url_scheme = 0x7f0d003a;
        public static int notify_channel_name = 0x7f0d008b;
        public static int notify_channel_desc = 0x7f0d008a;
        public static int notify_done = 0x7f0d008c;
        public static int notify_failed = 0x7f0d008d;
        public static int notify_stalled = 0x7f0d008e;
        public static int notify_waiting = 0x7f0d008f;
        public static int keepalive_channel_name = 0x7f0d0043;
        public static int keepalive_interrupted = 0x7f0d0044;

        private string() {}
    }

    public static final class style {
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme = 0x7f0e0005;

        private style() {}
    }
}
