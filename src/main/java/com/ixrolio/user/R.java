package com.ixrolio.user;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f010000;
        public static int ic_launcher_fg = 0x7f010001;
        public static int ic_launcher_foreground = 0x7f010002;
        public static int ic_launcher_legacy = 0x7f010003;
        public static int ic_notification = 0x7f010004;
        public static int ic_promo_coupon = 0x7f010005;
        public static int ic_qs_tile = 0x7f010006;
        public static int ic_telegram = 0x7f010007;
        public static int orbita_logo = 0x7f010008;
        public static int ox_dialog_bg = 0x7f010009;
        public static int ox_dialog_bg_light = 0x7f01000a;
        public static int tv_banner = 0x7f01000b;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int api_isrg_root_x1 = 0x7f030000;
        public static int i18n_en = 0x7f030001;
        public static int ox_api_ca = 0x7f030002;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int quick_settings_tile_label = 0x7f040001;

        private string() {
        }
    }

    public static final class style {
        public static int OxDialog = 0x7f050000;
        public static int OxDialogButton = 0x7f050001;
        public static int OxDialogButtonLight = 0x7f050002;
        public static int OxDialogLight = 0x7f050003;
        public static int OxTheme = 0x7f050004;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f060000;

        private xml() {
        }
    }
}
