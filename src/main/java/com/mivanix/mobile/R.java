package com.mivanix.mobile;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int assets_images_brandwatermarkcolor = 2131230839;
        public static int assets_images_brandwatermarkmono = 2131230840;
        public static int assets_images_expobadge = 2131230841;
        public static int assets_images_expobadgewhite = 2131230842;
        public static int assets_images_icon = 2131230843;
        public static int assets_images_reactlogo = 2131230844;
        public static int assets_images_tutorialweb = 2131230845;
        public static int ic_launcher_background = 2131230982;
        public static int node_modules_exporouter_assets_arrow_down = 2131231133;
        public static int node_modules_exporouter_assets_arrow_right = 2131231134;
        public static int node_modules_exporouter_assets_checkmark = 2131231135;
        public static int node_modules_exporouter_assets_error = 2131231136;
        public static int node_modules_exporouter_assets_file = 2131231137;
        public static int node_modules_exporouter_assets_forward = 2131231138;
        public static int node_modules_exporouter_assets_pkg = 2131231139;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131231140;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131231141;
        public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131231142;
        public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131231143;
        public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131231144;
        public static int node_modules_exporouter_assets_sitemap = 2131231145;
        public static int node_modules_exporouter_assets_unmatched = 2131231146;
        public static int rn_edit_text_material = 2131231164;
        public static int splashscreen_logo = 2131231172;

        private drawable() {
        }
    }

    public static final class color {
        public static int iconBackground = 2131099828;
        public static int splashscreen_background = 2131100743;

        private color() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427402;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int assets_sounds_ringback = 2131886080;
        public static int keep = 2131886082;
        public static int node_modules_expogooglefonts_inter_100thin_inter_100thin = 2131886083;
        public static int node_modules_expogooglefonts_inter_100thin_italic_inter_100thin_italic = 2131886084;
        public static int node_modules_expogooglefonts_inter_200extralight_inter_200extralight = 2131886085;
        public static int node_modules_expogooglefonts_inter_200extralight_italic_inter_200extralight_italic = 2131886086;
        public static int node_modules_expogooglefonts_inter_300light_inter_300light = 2131886087;
        public static int node_modules_expogooglefonts_inter_300light_italic_inter_300light_italic = 2131886088;
        public static int node_modules_expogooglefonts_inter_400regular_inter_400regular = 2131886089;
        public static int node_modules_expogooglefonts_inter_400regular_italic_inter_400regular_italic = 2131886090;
        public static int node_modules_expogooglefonts_inter_500medium_inter_500medium = 2131886091;
        public static int node_modules_expogooglefonts_inter_500medium_italic_inter_500medium_italic = 2131886092;
        public static int node_modules_expogooglefonts_inter_600semibold_inter_600semibold = 2131886093;
        public static int node_modules_expogooglefonts_inter_600semibold_italic_inter_600semibold_italic = 2131886094;
        public static int node_modules_expogooglefonts_inter_700bold_inter_700bold = 2131886095;
        public static int node_modules_expogooglefonts_inter_700bold_italic_inter_700bold_italic = 2131886096;
        public static int node_modules_expogooglefonts_inter_800extrabold_inter_800extrabold = 2131886097;
        public static int node_modules_expogooglefonts_inter_800extrabold_italic_inter_800extrabold_italic = 2131886098;
        public static int node_modules_expogooglefonts_inter_900black_inter_900black = 2131886099;
        public static int node_modules_expogooglefonts_inter_900black_italic_inter_900black_italic = 2131886100;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886101;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951647;
        public static int gcm_defaultSenderId = 2131951818;
        public static int google_api_key = 2131951822;
        public static int google_app_id = 2131951823;
        public static int google_crash_reporting_api_key = 2131951824;
        public static int google_storage_bucket = 2131951825;
        public static int project_id = 2131952042;
        public static int react_native_dev_server_ip = 2131952046;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017803;

        private style() {
        }
    }
}
