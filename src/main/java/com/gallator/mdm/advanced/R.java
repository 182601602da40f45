package com.gallator.mdm.advanced;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int Black = 0x7f050000;
        public static final int CornflowerBlue = 0x7f050001;
        public static final int DarkGray = 0x7f050002;
        public static final int DarkRed = 0x7f050003;
        public static final int LightRed = 0x7f050004;
        public static final int Red = 0x7f050005;
        public static final int White = 0x7f050006;
        public static final int backgroundAlert = 0x7f050024;
        public static final int backgroundAlert2 = 0x7f050025;
        public static final int backgroundColor = 0x7f050026;
        public static final int backgroundTaskInProgress = 0x7f050027;
        public static final int errorTxt = 0x7f05006d;
        public static final int gray = 0x7f050072;
        public static final int grayedOutComponentColor = 0x7f050073;
        public static final int ic_launcher_background = 0x7f050076;
        public static final int lightGray = 0x7f050077;
        public static final int primaryColor = 0x7f050284;
        public static final int primaryDarkColor = 0x7f050285;
        public static final int primaryLightColor = 0x7f050286;
        public static final int primaryTextColor = 0x7f050287;
        public static final int secondaryDarkColor = 0x7f050292;
        public static final int secondaryTextColor = 0x7f050293;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 0x7f060051;
        public static final int app_icon_size_big = 0x7f060052;
        public static final int app_icon_size_extrabig = 0x7f060053;
        public static final int app_icon_size_medium = 0x7f060054;
        public static final int app_icon_size_small = 0x7f060055;
        public static final int app_icon_spacing = 0x7f060056;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_gallator_bgdark_tiny = 0x7f0700b1;
        public static final int ic_gallator_bgwhite_small = 0x7f0700b2;
        public static final int notification_app_logo = 0x7f0700f0;
        public static final int setup_wizard_header_background = 0x7f070100;
        public static final int shield_icon = 0x7f070101;
        public static final int shield_icon_gray = 0x7f070102;
        public static final int shield_icon_green = 0x7f070103;
        public static final int shield_icon_red = 0x7f070104;
        public static final int shield_icon_red_exclamation = 0x7f070105;
    }

    public static final class id {
        private id() {}

        public static final int btnNext = 0x7f080067;
        public static final int btnNotNow = 0x7f080068;
        public static final int buttonAbout = 0x7f080069;
        public static final int buttonScan = 0x7f08006b;
        public static final int header = 0x7f0800da;
        public static final int progressBarScanning = 0x7f080161;
        public static final int shieldImage = 0x7f080195;
        public static final int textViewStatus = 0x7f0801d0;
        public static final int textViewTermos = 0x7f0801d1;
        public static final int txtHeaderTitle = 0x7f0801ec;
        public static final int txtViewAppVersion = 0x7f0801ed;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_battery_optimization = 0x7f0b001c;
        public static final int activity_main = 0x7f0b001d;
        public static final int activity_privacy_policy = 0x7f0b001e;
        public static final int activity_storage_permission = 0x7f0b001f;
        public static final int activity_web_security_service = 0x7f0b0020;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_foreground = 0x7f0d0001;
        public static final int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static final int FGND_SERVICES_ID = 0x7f100002;
        public static final int about = 0x7f100025;
        public static final int about_disclaimer = 0x7f100026;
        public static final int accessibility_name_settings = 0x7f100027;
        public static final int accessibility_service = 0x7f100028;
        public static final int accessibility_service_text = 0x7f10002a;
        public static final int aceite_politica_privacidade = 0x7f10002b;
        public static final int addon_not_activated = 0x7f10002c;
        public static final int app_name = 0x7f10002e;
        public static final int battery_optimization = 0x7f100031;
        public static final int battery_optimization_request_text = 0x7f100032;
        public static final int cancel = 0x7f100039;
        public static final int confirmacao = 0x7f100051;
        public static final int device_clean = 0x7f100052;
        public static final int eu_concordo = 0x7f100055;
        public static final int nao = 0x7f1000c0;
        public static final int next = 0x7f1000c1;
        public static final int notif_cat_foreground_services = 0x7f1000c6;
        public static final int notif_cat_foreground_services_desc = 0x7f1000c7;
        public static final int notification_fg_service_content = 0x7f1000d0;
        public static final int notification_fg_service_title = 0x7f1000d1;
        public static final int ok = 0x7f1000d2;
        public static final int privacy_policy = 0x7f1000d8;
        public static final int privacy_policy_terms = 0x7f1000d9;
        public static final int problems_found = 0x7f1000da;
        public static final int reason_malware_desc_web_protection = 0x7f1000db;
        public static final int reason_malware_web_protection = 0x7f1000dc;
        public static final int scan = 0x7f1000dd;
        public static final int setup_assist_title = 0x7f1000e2;
        public static final int setup_dont_authorize = 0x7f1000e3;
        public static final int sim = 0x7f1000e6;
        public static final int storage_acess = 0x7f1000e8;
        public static final int storage_acess_request_text = 0x7f1000e9;
        public static final int gallator_secured_device_notification_text = 0x7f1000ea;
        public static final int gallator_secured_device_notification_title = 0x7f1000eb;
        public static final int verificando = 0x7f1000ec;
        public static final int voltar = 0x7f1000ed;
        public static final int web_security_alert_back_to_safety = 0x7f1000ee;
        public static final int web_security_alert_go_to_phishing = 0x7f1000ef;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f110009;
        public static final int ProgressBar_Horizontal_Indeterminate = 0x7f110140;
        public static final int Theme_GallatorMDMAdvancedAddon = 0x7f11026a;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 0x7f130001;
        public static final int data_extraction_rules = 0x7f130002;
    }
}
