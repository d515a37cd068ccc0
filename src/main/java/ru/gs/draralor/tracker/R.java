package ru.gs.draralor.tracker;

public final class R {

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837643;
        public static final int common_google_signin_btn_icon_dark = 2130837644;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837645;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837646;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837647;
        public static final int common_google_signin_btn_icon_disabled = 2130837648;
        public static final int common_google_signin_btn_icon_light = 2130837649;
        public static final int common_google_signin_btn_icon_light_focused = 2130837650;
        public static final int common_google_signin_btn_icon_light_normal = 2130837651;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837652;
        public static final int common_google_signin_btn_text_dark = 2130837653;
        public static final int common_google_signin_btn_text_dark_focused = 2130837654;
        public static final int common_google_signin_btn_text_dark_normal = 2130837655;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837656;
        public static final int common_google_signin_btn_text_disabled = 2130837657;
        public static final int common_google_signin_btn_text_light = 2130837658;
        public static final int common_google_signin_btn_text_light_focused = 2130837659;
        public static final int common_google_signin_btn_text_light_normal = 2130837660;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837661;
        public static final int googleg_disabled_color_18 = 2130837692;
        public static final int googleg_standard_color_18 = 2130837693;
        public static final int notification_action_background = 2130837966;
        public static final int notification_bg = 2130837967;
        public static final int notification_bg_low = 2130837968;
        public static final int notification_bg_low_normal = 2130837969;
        public static final int notification_bg_low_pressed = 2130837970;
        public static final int notification_bg_normal = 2130837971;
        public static final int notification_bg_normal_pressed = 2130837972;
        public static final int notification_icon_background = 2130837973;
        public static final int notification_template_icon_bg = 2130838080;
        public static final int notification_template_icon_low_bg = 2130838081;
        public static final int notification_tile_bg = 2130837974;
        public static final int notify_panel_notification_icon_bg = 2130837975;

        public static final int tracker_lib_ic_action_settings = 2130838049;
        public static final int tracker_lib_notification_icon = 2130838050;
        public static final int tracker_lib_green_green = 2130838046;
        public static final int tracker_lib_green_red = 2130838047;
        public static final int tracker_lib_green_white = 2130838048;
        public static final int tracker_lib_red_red = 2130838052;
        public static final int tracker_lib_red_white = 2130838053;
        public static final int tracker_lib_red_green = 2130838051;
        public static final int tracker_lib_yellow_white = 2130838056;
        public static final int tracker_lib_yellow_red = 2130838055;
        public static final int tracker_lib_yellow_green = 2130838054;
    }

    public static final class color {
        public static final int ripple_material_light = 2131558620;
        public static final int secondary_text_default_material_light = 2131558622;
        public static final int notification_action_color_filter = 2131558400;
        public static final int notification_icon_bg_color = 2131558588;
        public static final int common_google_signin_btn_text_dark = 2131558707;
        public static final int common_google_signin_btn_text_dark_default = 2131558469;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558470;
        public static final int common_google_signin_btn_text_dark_focused = 2131558471;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558472;
        public static final int common_google_signin_btn_text_light = 2131558708;
        public static final int common_google_signin_btn_text_light_default = 2131558473;
        public static final int common_google_signin_btn_text_light_disabled = 2131558474;
        public static final int common_google_signin_btn_text_light_focused = 2131558475;
        public static final int common_google_signin_btn_text_light_pressed = 2131558476;
        public static final int common_google_signin_btn_tint = 2131558709;
        public static final int tracker_lib_notification_green_wait = 2131558652;
        public static final int tracker_lib_notification_red_wait = 2131558653;
        public static final int tracker_lib_notification_yellow_wait = 2131558654;
        public static final int tracker_lib_monitoring_ok = 2131558650;
        public static final int tracker_lib_monitoring_warning = 2131558651;
        public static final int tracker_lib_monitoring_error = 2131558649;
        public static final int tracker_lib_offline_color = 2131558655;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131165217;
        public static final int common_google_play_services_enable_text = 2131165218;
        public static final int common_google_play_services_enable_title = 2131165219;
        public static final int common_google_play_services_install_button = 2131165220;
        public static final int common_google_play_services_install_text = 2131165221;
        public static final int common_google_play_services_install_title = 2131165222;
        public static final int common_google_play_services_notification_ticker = 2131165223;
        public static final int common_google_play_services_unknown_issue = 2131165224;
        public static final int common_google_play_services_unsupported_text = 2131165225;
        public static final int common_google_play_services_update_button = 2131165226;
        public static final int common_google_play_services_update_text = 2131165227;
        public static final int common_google_play_services_update_title = 2131165228;
        public static final int common_google_play_services_updating_text = 2131165229;
        public static final int common_google_play_services_wear_update_text = 2131165230;
        public static final int common_open_on_phone = 2131165231;
        public static final int common_signin_button_text = 2131165232;
        public static final int common_signin_button_text_long = 2131165233;
        public static final int status_bar_notification_info_overflow = 2131165236;
        public static final int tracker_lib_app_name = 2131166290;
        public static final int tracker_lib_title_settings_button = 2131166135;
        public static final int tracker_lib_tracking_active = 2131166136;
        public static final int tracker_lib_waiting_points = 2131166137;
        public static final int tracker_lib_must_activate_geolocation = 2131166128;
        public static final int tracker_lib_must_activate_network = 2131166131;
        public static final int tracker_lib_monitoring_info = 2131166126;
        public static final int tracker_lib_monitoring_was_turned_off = 2131166127;
        public static final int tracker_lib_permission_settings = 2131166133;
        public static final int tracker_lib_need_internet_for_location_sending = 2131166132;
        public static final int tracker_lib_cancel = 2131166124;
        public static final int tracker_lib_mock_location_settings = 2131166125;
        public static final int tracker_lib_recommend_activate_gps_cell_location = 2131166134;
        public static final int tracker_lib_must_activate_gps_cell_location = 2131166129;
        public static final int tracker_lib_autostart_dialog_body = 2131166121;
        public static final int tracker_lib_autostart_dialog_positive_btn = 2131166122;
        public static final int tracker_lib_autostart_dialog_title = 2131166123;
        public static final int tracker_lib_must_activate_gps_cell_location_or_network_provider = 2131166130;
    }
}
