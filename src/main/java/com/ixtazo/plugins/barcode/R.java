package com.ixtazo.plugins.barcode;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int close = 2131165271;
        public static int flash_off = 2131165293;
        public static int flash_on = 2131165294;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_BarcodeScannerActivity = 2131624217;
    }
}
