package com.example.somoslineas;

/**
 * Clase de recursos generada automáticamente.
 */
public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int dark_surface = 2131034171;
        public static int empresa_martin_light_blue = 2131034214;
        public static int grupo_ruiz_blue = 2131034219;
        public static int icon_launcher_background = 2131034222;
        public static int purple_200 = 2131035058;
        public static int purple_500 = 2131035059;
        public static int purple_700 = 2131035060;
        public static int somos_green_dark = 2131035067;
        public static int somos_green_light = 2131035068;
        public static int somos_red = 2131035069;
        public static int teal_200 = 2131035076;
        public static int teal_700 = 2131035077;
        public static int white = 2131035082;

        private color() {}
    }

    public static final class drawable {
        public static int ic_bus_marker = 2131165343;
        public static int ic_green_bus = 2131165354;
        public static int logo_emartin = 2131165372;
        public static int icon_bienvenida = 2131165369;
        public static int logo_gr = 2131165373;
        public static int bienvenida_gr = 2131165307;
        public static int ic_launcher_background = 2131165356;
        public static int ic_zoom_in = 2131165367;
        public static int ic_zoom_out = 2131165368;
        public static int ic_launcher_foreground = 2131165357;
        public static int icon_launcher_background = 2131165370;
        public static int logo_bus = 2131165371;
        public static int somos_logo = 2131165447;

        private drawable() {}
    }

    public static final class id {
        public static int mapView = 2131230999;
        public static int tv_speed_value = 2131231255;
        public static int tv_speed_unit = 2131231254;
        public static int iv_stop_photo = 2131230983;
        public static int line_selector = 2131230994;
        public static int speed_multiplier_spinner = 2131231174;
        public static int btn_open_streetview = 2131230827;
        public static int fab_zoom_in = 2131230928;
        public static int fab_zoom_out = 2131230929;
        public static int exit_button = 2131230921;
        public static int fab_my_location = 2131230925;
        public static int direction_switch = 2131230890;
        public static int fab_sae = 2131230926;
        public static int btn_close_photo = 2131230826;
        public static int dark_mode_switch = 2131230874;
        public static int fab_ia = 2131230924;
        public static int fab_simulate = 2131230927;
        public static int navigate_switch = 2131231059;

        // UI Cards
        public static int card_stop_detail = 2131230835;
        public static int card_switches = 2131230836;
        public static int card_line_selector = 2131230832;
        public static int card_bottom_bar = 2131230831;
        public static int card_next_stop = 2131230833;
        public static int card_speed = 2131230834;

        // Text Views
        public static int tv_next_stop_distance = 2131231251;
        public static int tv_detail_stop_name = 2131231250;
        public static int tv_next_stop_name = 2131231252;
        public static int tv_off_route_warning = 2131231253;

        public static int union_logo = 2131231258;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        public static int activity_welcome = 2131427358;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int icon_launcher = 2131558402;
        public static int icon_launcher_foreground = 2131558403;
        public static int icon_launcher_round = 2131558404;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int copilot_url = 2131755037;
        public static int streetview_url = 2131755038;
        public static int streetview_api_key = 2131755039;

        private string() {}
    }

    public static final class raw {
        public static int l_498a = 2131689489;
        public static int l_802 = 2131689491;
        public static int l_480 = 2131689472;
        public static int l_804 = 2131689493;
        public static int l_495 = 2131689484;
        public static int l_498 = 2131689488;
        public static int l_496 = 2131689486;
        public static int map_style = 2131689495;
        public static int l_487 = 2131689479;
        public static int l_492 = 2131689482;
        public static int l_491 = 2131689481;
        public static int l_499 = 2131689490;
        public static int l_803 = 2131689492;
        public static int l_481 = 2131689473;
        public static int l_483 = 2131689475;
        public static int l_486 = 2131689478;
        public static int l_488 = 2131689480;
        public static int l_808 = 2131689494;
        public static int l_493 = 2131689483;
        public static int l_482 = 2131689474;
        public static int l_495a = 2131689485;
        public static int l_484 = 2131689476;
        public static int l_485 = 2131689477;
        public static int l_497 = 2131689487;
        public static int map_style_dark = 2131689496;
        public static int map_style_light = 2131689497;

        private raw() {}
    }

    public static final class style {
        public static int Theme_SomosLineas = 2131821244;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
