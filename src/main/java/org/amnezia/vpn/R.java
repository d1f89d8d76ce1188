package org.amnezia.vpn;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int bundled_libs = 2130903041;
        public static int load_local_libs = 2130903047;
        public static int qt_libs = 2130903048;
    }

    public static final class color {
        private color() {}

        public static int black = 2131099682;
        public static int core_launcher_background = 2131099693;
        public static int core_mint = 2131099694;
        public static int core_surface = 2131099695;
        public static int core_text = 2131099696;
        public static int core_text_secondary = 2131099697;
        public static int ic_launcher_background = 2131099708;
    }

    public static final class drawable {
        private drawable() {}

        public static int core_launcher_foreground = 2131230810;
        public static int core_launcher_monochrome = 2131230811;
        public static int core_mark = 2131230812;
        public static int ic_amnezia_round = 2131230815;
        public static int ic_core_rings = 2131230822;
        public static int ic_launcher_background = 2131230823;
        public static int ic_launcher_monochrome = 2131230824;
        public static int logo = 2131230825;
    }

    public static final class id {
        private id() {}

        public static int closeScanner = 2131296327;
        public static int scannerDetail = 2131296388;
        public static int scannerHint = 2131296389;
        public static int scannerTitle = 2131296390;
        public static int viewFinder = 2131296446;
    }

    public static final class layout {
        private layout() {}

        public static int camera_preview = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int core_launcher = 2131558400;
        public static int ic_banner = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int icon = 2131558403;
        public static int icon_round = 2131558404;
    }

    public static final class string {
        private string() {}

        public static int asset_statements = 2131623966;
        public static int bundle_local_qt_libs = 2131623969;
        public static int cancel = 2131623977;
        public static int connect = 2131623979;
        public static int connected = 2131623980;
        public static int connecting = 2131623981;
        public static int core_qr_account_detail = 2131623982;
        public static int core_qr_account_hint = 2131623983;
        public static int core_qr_account_title = 2131623984;
        public static int core_qr_back = 2131623985;
        public static int core_qr_camera_failed = 2131623986;
        public static int core_qr_detail = 2131623987;
        public static int core_qr_focus_hint = 2131623988;
        public static int core_qr_hint = 2131623989;
        public static int core_qr_no_frames = 2131623990;
        public static int core_qr_permission_denied = 2131623991;
        public static int core_qr_reading = 2131623992;
        public static int core_qr_result_delayed = 2131623993;
        public static int core_qr_title = 2131623994;
        public static int disconnect = 2131623996;
        public static int disconnected = 2131623997;
        public static int disconnecting = 2131623998;
        public static int no = 2131624014;
        public static int notificationChannelDescription = 2131624015;
        public static int notificationDialogMessage = 2131624016;
        public static int notificationDialogTitle = 2131624017;
        public static int notificationSettingsDialogMessage = 2131624018;
        public static int notificationSettingsDialogTitle = 2131624019;
        public static int ok = 2131624020;
        public static int openNotificationSettings = 2131624021;
        public static int openVpnSettings = 2131624022;
        public static int reconnecting = 2131624023;
        public static int static_init_classes = 2131624026;
        public static int system_libs_prefix = 2131624028;
        public static int tvNoFileBrowser = 2131624029;
        public static int use_local_qt_libs = 2131624036;
        public static int vpnGranted = 2131624038;
        public static int vpnSettingsUnavailable = 2131624039;
        public static int vpnSetupFailed = 2131624040;
        public static int vpnSetupFailedMessage = 2131624041;
        public static int vpnSwitchAction = 2131624042;
        public static int vpnSwitchMessage = 2131624043;
        public static int vpnSwitchTitle = 2131624044;
        public static int yes = 2131624045;
    }

    public static final class style {
        private style() {}

        public static int CoreVpnAlert = 2131689633;
        public static int NoActionBar = 2131689634;
        public static int Translucent = 2131689749;
    }

    public static final class xml {
        private xml() {}

        public static int backup_content = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int qtprovider_paths = 2131820546;
    }
}
