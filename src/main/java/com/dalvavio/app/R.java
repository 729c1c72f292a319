package com.dalvavio.app;

/** Auto-generated resource IDs. DO NOT EDIT. */
public final class R {

    private R() {}

    public static final class id {
        public static int web_view            = 0x7f090205;
        public static int layout_offline      = 0x7f0900f7;
        public static int layout_error        = 0x7f0900f6;
        public static int progress_bar        = 0x7f090174;
        public static int loading_overlay     = 0x7f090101;
        public static int loading_logo        = 0x7f090100;
        public static int dot1                = 0x7f0900a2;
        public static int dot2                = 0x7f0900a3;
        public static int dot3                = 0x7f0900a4;
        public static int swipe_refresh       = 0x7f0901c3;
        public static int btn_retry           = 0x7f090064;
        public static int btn_retry_offline   = 0x7f090065;
        public static int btn_open_settings   = 0x7f090063;
        public static int tv_error_message    = 0x7f0901f5;
        public static int tv_error_code       = 0x7f0901f3;
        public static int tv_error_desc       = 0x7f0901f4;
        public static int tv_error_technical  = 0x7f0901f6;
        public static int tv_connection_type  = 0x7f0901f2;

        private id() {}
    }

    public static final class layout {
        public static int activity_main       = 0x7f0c001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round      = 0x7f0e0002;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_error            = 0x7f080093;
        public static int ic_no_internet      = 0x7f08009c;
        public static int ic_notification     = 0x7f08009d;
        public static int loading_dot         = 0x7f0800a0;

        private drawable() {}
    }

    public static final class color {
        public static int accent              = 0x7f060019;
        public static int background          = 0x7f06001e;
        public static int background_secondary = 0x7f060023;
        public static int background_splash   = 0x7f060024;
        public static int card_background     = 0x7f060030;
        public static int divider             = 0x7f06005f;
        public static int error               = 0x7f060060;
        public static int ic_launcher_background = 0x7f060067;
        public static int info                = 0x7f060068;
        public static int notification_color  = 0x7f0602f5;
        public static int primary             = 0x7f0602f7;
        public static int primary_dark        = 0x7f0602f8;
        public static int primary_light       = 0x7f0602fb;
        public static int primary_surface     = 0x7f0602fe;
        public static int ripple              = 0x7f060303;
        public static int secondary           = 0x7f060306;
        public static int success             = 0x7f06030b;
        public static int surface             = 0x7f06030c;
        public static int surface_elevated    = 0x7f06030d;
        public static int text_disabled       = 0x7f060314;
        public static int text_hint           = 0x7f060315;
        public static int text_primary        = 0x7f060316;
        public static int text_secondary      = 0x7f060317;
        public static int transparent         = 0x7f06031a;
        public static int warning             = 0x7f06031b;
        public static int white               = 0x7f06031c;
        public static int white_10            = 0x7f06031d;
        public static int white_30            = 0x7f06031e;
        public static int white_40            = 0x7f06031f;
        public static int white_60            = 0x7f060320;
        public static int white_90            = 0x7f060321;

        private color() {}
    }

    public static final class string {
        public static int app_name            = 0x7f10001c;
        public static int app_tagline         = 0x7f10001d;
        public static int app_url             = 0x7f10001e;
        public static int app_version         = 0x7f10001f;
        public static int biometric_cancel    = 0x7f100021;
        public static int biometric_subtitle  = 0x7f100022;
        public static int biometric_title     = 0x7f100023;
        public static int btn_exit            = 0x7f10002a;
        public static int btn_retry           = 0x7f10002b;
        public static int btn_settings        = 0x7f10002c;
        public static int default_notification_channel_id = 0x7f10003a;
        public static int error_generic       = 0x7f10003c;
        public static int error_no_internet   = 0x7f10003e;
        public static int error_server        = 0x7f10003f;
        public static int error_ssl           = 0x7f100040;
        public static int error_timeout       = 0x7f100041;
        public static int exit_message        = 0x7f100042;
        public static int exit_no             = 0x7f100043;
        public static int exit_title          = 0x7f100044;
        public static int exit_yes            = 0x7f100045;
        public static int fileprovider_authority  = 0x7f100049;
        public static int notification_channel_desc = 0x7f1000bb;
        public static int notification_channel_name = 0x7f1000bc;
        public static int perm_camera         = 0x7f1000c2;
        public static int perm_contacts       = 0x7f1000c3;
        public static int perm_location       = 0x7f1000c4;
        public static int perm_storage        = 0x7f1000c5;
        public static int snack_connected     = 0x7f1000cc;
        public static int snack_copied        = 0x7f1000cd;
        public static int snack_disconnected  = 0x7f1000ce;
        public static int snack_downloading   = 0x7f1000cf;

        private string() {}
    }

    public static final class style {
        public static int Button_Outlined     = 0x7f110126;
        public static int Button_Primary      = 0x7f110127;
        public static int Theme_dalvavio           = 0x7f11027d;
        public static int Theme_dalvavio_NoActionBar = 0x7f11027e;

        private style() {}
    }

    public static final class xml {
        public static int file_paths          = 0x7f130000;
        public static int network_security_config = 0x7f130001;
        public static int usb_device_filter   = 0x7f130002;

        private xml() {}
    }
}
