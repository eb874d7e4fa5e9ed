package com.alvenex.aismap;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int connection_lost_bg = 2131034171;

    public static int connection_lost_text = 2131034172;

    public static int ic_launcher_background = 2131034221;

    public static int plotter_bezel_dark = 2131034883;

    public static int plotter_bezel_highlight = 2131034884;

    public static int plotter_bezel_light = 2131034885;

    public static int plotter_panel_bg = 2131034886;

    public static int plotter_panel_stroke = 2131034887;

    public static int plotter_radar_bg = 2131034888;

    public static int plotter_radar_grid = 2131034889;

    public static int plotter_radar_grid_bright = 2131034890;

    public static int plotter_radar_sweep = 2131034891;

    public static int plotter_target_blip = 2131034892;

    public static int plotter_text_accent = 2131034893;

    public static int plotter_text_label = 2131034894;

    public static int plotter_text_primary = 2131034895;

    public static int range_ring_danger_fill = 2131034904;

    public static int range_ring_danger_stroke = 2131034905;

    public static int range_ring_filter_fill = 2131034906;

    public static int range_ring_filter_stroke = 2131034907;

    public static int range_ring_warning_fill = 2131034908;

    public static int range_ring_warning_stroke = 2131034909;

    public static int range_target_warning_halo = 2131034910;

    public static int white = 2131034925;
  }

  public static final class drawable {
    private drawable() {}

    public static int achor = 2131165303;

    public static int arrowship = 2131165305;

    public static int base_station = 2131165308;

    public static int button_background = 2131165317;

    public static int chosentarget = 2131165318;

    public static int cog = 2131165320;

    public static int compass = 2131165340;

    public static int cursor_cross = 2131165341;

    public static int cursorcross = 2131165342;

    public static int engine = 2131165349;

    public static int fishing = 2131165351;

    public static int green_buey = 2131165354;

    public static int ic_gps_source_android = 2131165367;

    public static int ic_gps_source_hub = 2131165368;

    public static int ic_launcher_background = 2131165370;

    public static int ic_launcher_foreground = 2131165371;

    public static int ic_radar_plotter = 2131165379;

    public static int ic_signal_off = 2131165381;

    public static int icon = 2131165382;

    public static int losingtarget = 2131165386;

    public static int moored = 2131165427;

    public static int ownship = 2131165484;

    public static int panel_background = 2131165485;

    public static int plotter_bezel_background = 2131165486;

    public static int plotter_panel_background = 2131165487;

    public static int plotter_radar_viewport_bg = 2131165488;

    public static int red_buey = 2131165489;

    public static int sail = 2131165490;

    public static int scaletarget = 2131165491;

    public static int target = 2131165498;

    public static int target_a_cargo = 2131165499;

    public static int target_a_fishing = 2131165500;

    public static int target_a_navy = 2131165501;

    public static int target_a_other = 2131165502;

    public static int target_a_passenger = 2131165503;

    public static int target_a_pleasure = 2131165504;

    public static int target_a_tanker = 2131165505;

    public static int target_a_tug = 2131165506;

    public static int target_b_cargo = 2131165507;

    public static int target_b_fishing = 2131165508;

    public static int target_b_navy = 2131165509;

    public static int target_b_other = 2131165510;

    public static int target_b_passenger = 2131165511;

    public static int target_b_pleasure = 2131165512;

    public static int target_b_tanker = 2131165513;

    public static int target_b_tug = 2131165514;

    public static int targetclassa = 2131165515;

    public static int targetlist = 2131165516;
  }

  public static final class id {
    private id() {}

    public static int ais_vessel_info_panel = 2131230794;

    public static int banner_connection_lost = 2131230812;

    public static int bottom_sheet_accuracy = 2131230821;

    public static int bottom_sheet_ais_bearing = 2131230822;

    public static int bottom_sheet_ais_callsign = 2131230823;

    public static int bottom_sheet_ais_class = 2131230824;

    public static int bottom_sheet_ais_course = 2131230825;

    public static int bottom_sheet_ais_cpa = 2131230826;

    public static int bottom_sheet_ais_destination = 2131230827;

    public static int bottom_sheet_ais_dimensions = 2131230828;

    public static int bottom_sheet_ais_distance = 2131230829;

    public static int bottom_sheet_ais_draft = 2131230830;

    public static int bottom_sheet_ais_eta = 2131230831;

    public static int bottom_sheet_ais_heading = 2131230832;

    public static int bottom_sheet_ais_imo = 2131230833;

    public static int bottom_sheet_ais_last_update = 2131230834;

    public static int bottom_sheet_ais_mmsi = 2131230835;

    public static int bottom_sheet_ais_nav_status = 2131230836;

    public static int bottom_sheet_ais_position = 2131230837;

    public static int bottom_sheet_ais_rot = 2131230838;

    public static int bottom_sheet_ais_signal = 2131230839;

    public static int bottom_sheet_ais_speed = 2131230840;

    public static int bottom_sheet_ais_time_ago = 2131230841;

    public static int bottom_sheet_ais_title = 2131230842;

    public static int bottom_sheet_ais_type = 2131230843;

    public static int bottom_sheet_altitude = 2131230844;

    public static int bottom_sheet_course = 2131230845;

    public static int bottom_sheet_dop = 2131230846;

    public static int bottom_sheet_fix_quality = 2131230847;

    public static int bottom_sheet_fix_time = 2131230848;

    public static int bottom_sheet_gps_quality = 2131230849;

    public static int bottom_sheet_position = 2131230850;

    public static int bottom_sheet_satellites = 2131230851;

    public static int bottom_sheet_speed = 2131230852;

    public static int bottom_sheet_status = 2131230853;

    public static int btn_ais_targets = 2131230858;

    public static int btn_ble_scan = 2131230859;

    public static int btn_ble_stop_scan = 2131230860;

    public static int btn_cancel = 2131230861;

    public static int btn_center_on_map = 2131230862;

    public static int btn_center_vessel = 2131230863;

    public static int btn_clear_path = 2131230864;

    public static int btn_close_ais_bottom_sheet = 2131230865;

    public static int btn_close_bottom_sheet = 2131230866;

    public static int btn_cursor_toggle = 2131230867;

    public static int btn_gps_source = 2131230868;

    public static int btn_map_orientation = 2131230869;

    public static int btn_marine_traffic = 2131230870;

    public static int btn_navigator_follow = 2131230871;

    public static int btn_radar_back = 2131230872;

    public static int btn_radar_plotter = 2131230873;

    public static int btn_save = 2131230874;

    public static int btn_settings = 2131230875;

    public static int compass_view = 2131230899;

    public static int control_panel = 2131230908;

    public static int coordinates_panel = 2131230909;

    public static int coordinates_widget = 2131230910;

    public static int cursor_cross = 2131230916;

    public static int danger_targets_widget = 2131230920;

    public static int distance_bearing_panel = 2131230942;

    public static int edit_search = 2131230958;

    public static int et_ble_mac = 2131230967;

    public static int et_ble_udp_host = 2131230968;

    public static int et_ble_udp_port = 2131230969;

    public static int et_navigator_max_speed = 2131230970;

    public static int et_navigator_zoom_max = 2131230971;

    public static int et_navigator_zoom_zero = 2131230972;

    public static int et_open_interfaces = 2131230973;

    public static int et_path_color = 2131230974;

    public static int et_path_max_points = 2131230975;

    public static int et_path_width = 2131230976;

    public static int et_prediction_color = 2131230977;

    public static int et_prediction_horizon_sec = 2131230978;

    public static int et_prediction_width = 2131230979;

    public static int et_range_danger = 2131230980;

    public static int et_range_filter = 2131230981;

    public static int et_range_warning = 2131230982;

    public static int et_stale_remove_minutes = 2131230983;

    public static int et_stale_warning_minutes = 2131230984;

    public static int et_udp_port = 2131230985;

    public static int ll_advanced_nmea_section = 2131231052;

    public static int main_root = 2131231054;

    public static int map_view = 2131231055;

    public static int menu_clear_ais = 2131231081;

    public static int menu_gps = 2131231082;

    public static int menu_keep_screen_on = 2131231083;

    public static int menu_path_tracking = 2131231084;

    public static int menu_seamarks = 2131231085;

    public static int menu_service_test = 2131231086;

    public static int menu_udp = 2131231087;

    public static int plotter_heading = 2131231172;

    public static int plotter_instruments_row = 2131231173;

    public static int plotter_speedometer = 2131231174;

    public static int plotter_targets_table = 2131231175;

    public static int radar_graticule = 2131231181;

    public static int radar_instruments_panel = 2131231182;

    public static int radar_map_view = 2131231183;

    public static int radar_plotter_content = 2131231184;

    public static int radar_plotter_root = 2131231185;

    public static int radar_top_bar = 2131231186;

    public static int radar_viewport_frame = 2131231187;

    public static int radio_android_only = 2131231189;

    public static int radio_gps_source_android = 2131231190;

    public static int radio_gps_source_hub = 2131231191;

    public static int radio_group_data_mode = 2131231192;

    public static int radio_group_gps_source = 2131231193;

    public static int radio_group_range_unit = 2131231194;

    public static int radio_hybrid_mode = 2131231195;

    public static int radio_nmea_only = 2131231196;

    public static int radio_range_unit_km = 2131231197;

    public static int radio_range_unit_nm = 2131231198;

    public static int recycler_ais_targets = 2131231201;

    public static int rv_ble_devices = 2131231210;

    public static int settings_scroll = 2131231234;

    public static int switch_android_nmea_enabled = 2131231273;

    public static int switch_ble_battery_enabled = 2131231274;

    public static int switch_ble_enabled = 2131231275;

    public static int switch_ble_udp_bridge_enabled = 2131231276;

    public static int switch_debug_enabled = 2131231277;

    public static int switch_keep_screen_on = 2131231278;

    public static int switch_navigator_camera_enabled = 2131231279;

    public static int switch_range_filter_enabled = 2131231280;

    public static int switch_range_rings_enabled = 2131231281;

    public static int switch_seamarks_enabled = 2131231282;

    public static int switch_show_advanced_nmea = 2131231283;

    public static int switch_sound_enabled = 2131231284;

    public static int switch_udp_enabled = 2131231285;

    public static int switch_udp_nmea_enabled = 2131231286;

    public static int switch_vibration_enabled = 2131231287;

    public static int text3 = 2131231304;

    public static int text_empty_state = 2131231310;

    public static int text_target_count = 2131231314;

    public static int til_open_interfaces = 2131231321;

    public static int tv_ais_age = 2131231341;

    public static int tv_ais_call_sign = 2131231342;

    public static int tv_ais_cog = 2131231343;

    public static int tv_ais_mmsi = 2131231344;

    public static int tv_ais_name = 2131231345;

    public static int tv_ais_sog = 2131231346;

    public static int tv_banner_connection_lost = 2131231347;

    public static int tv_bearing = 2131231348;

    public static int tv_ble_batt = 2131231349;

    public static int tv_ble_rssi = 2131231350;

    public static int tv_coords = 2131231351;

    public static int tv_course_speed = 2131231352;

    public static int tv_cursor_latitude = 2131231353;

    public static int tv_cursor_longitude = 2131231354;

    public static int tv_distance = 2131231355;

    public static int tv_fps = 2131231356;

    public static int tv_gps_age = 2131231357;

    public static int tv_last_update = 2131231358;

    public static int tv_mmsi = 2131231359;

    public static int tv_radar_range = 2131231360;

    public static int tv_radar_title = 2131231361;

    public static int tv_time_ago = 2131231362;

    public static int tv_title = 2131231363;
  }

  public static final class layout {
    private layout() {}

    public static int activity_ais_targets = 2131427356;

    public static int activity_interfaces_settings = 2131427357;

    public static int activity_main = 2131427358;

    public static int activity_radar_plotter = 2131427359;

    public static int activity_settings = 2131427360;

    public static int bottom_sheet_ais_vessel = 2131427361;

    public static int bottom_sheet_own_vessel = 2131427362;

    public static int cursor = 2131427363;

    public static int item_ais_target = 2131427382;

    public static int item_ble_device = 2131427383;
  }

  public static final class menu {
    private menu() {}

    public static int main_menu = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;

    public static int banner_connection_lost_ble = 2131755038;

    public static int banner_icon_description = 2131755039;

    public static int banner_pairing_required = 2131755040;

    public static int bottom_sheet_ais_cpa = 2131755041;

    public static int compass_label_heading = 2131755077;

    public static int compass_label_mag = 2131755078;

    public static int coords_label_acc = 2131755079;

    public static int coords_label_cog = 2131755080;

    public static int coords_label_position = 2131755081;

    public static int coords_label_sog = 2131755082;

    public static int coords_value_no_fix = 2131755083;

    public static int cpa_na = 2131755084;

    public static int danger_widget_column_bearing = 2131755085;

    public static int danger_widget_column_distance = 2131755086;

    public static int danger_widget_column_target = 2131755087;

    public static int danger_widget_empty = 2131755088;

    public static int danger_widget_title = 2131755089;

    public static int interfaces_ble_battery_enabled = 2131755097;

    public static int interfaces_ble_battery_helper = 2131755098;

    public static int interfaces_ble_enabled = 2131755099;

    public static int interfaces_ble_mac_helper = 2131755100;

    public static int interfaces_ble_mac_hint = 2131755101;

    public static int interfaces_ble_scan = 2131755102;

    public static int interfaces_ble_stop = 2131755103;

    public static int interfaces_bridge_enabled = 2131755104;

    public static int interfaces_bridge_host_hint = 2131755105;

    public static int interfaces_bridge_port_hint = 2131755106;

    public static int interfaces_section_ble = 2131755107;

    public static int interfaces_section_bridge = 2131755108;

    public static int interfaces_section_udp = 2131755109;

    public static int interfaces_title = 2131755110;

    public static int interfaces_udp_enabled = 2131755111;

    public static int interfaces_udp_port_helper = 2131755112;

    public static int interfaces_udp_port_hint = 2131755113;

    public static int main_navigator_button = 2131755131;

    public static int main_navigator_off = 2131755132;

    public static int main_navigator_on = 2131755133;

    public static int radar_plotter_back = 2131755230;

    public static int radar_plotter_button = 2131755231;

    public static int radar_plotter_col_brg = 2131755232;

    public static int radar_plotter_col_cpa = 2131755233;

    public static int radar_plotter_col_name = 2131755234;

    public static int radar_plotter_col_rng = 2131755235;

    public static int radar_plotter_cpa_na = 2131755236;

    public static int radar_plotter_heading_label = 2131755237;

    public static int radar_plotter_no_coordinator = 2131755238;

    public static int radar_plotter_range_label = 2131755239;

    public static int radar_plotter_sog_label = 2131755240;

    public static int radar_plotter_table_empty = 2131755241;

    public static int radar_plotter_table_title = 2131755242;

    public static int radar_plotter_title = 2131755243;

    public static int settings_action_cancel = 2131755248;

    public static int settings_action_save = 2131755249;

    public static int settings_advanced_nmea_caption = 2131755250;

    public static int settings_advanced_nmea_hint = 2131755251;

    public static int settings_android_nmea_enabled = 2131755252;

    public static int settings_android_nmea_helper = 2131755253;

    public static int settings_clear_path = 2131755254;

    public static int settings_clear_path_helper = 2131755255;

    public static int settings_data_mode = 2131755256;

    public static int settings_data_mode_android = 2131755257;

    public static int settings_data_mode_android_hint = 2131755258;

    public static int settings_data_mode_hybrid = 2131755259;

    public static int settings_data_mode_hybrid_hint = 2131755260;

    public static int settings_data_mode_nmea = 2131755261;

    public static int settings_data_mode_nmea_hint = 2131755262;

    public static int settings_debug_enabled = 2131755263;

    public static int settings_debug_hint = 2131755264;

    public static int settings_gps_source_android = 2131755265;

    public static int settings_gps_source_android_hint = 2131755266;

    public static int settings_gps_source_hint = 2131755267;

    public static int settings_gps_source_hub = 2131755268;

    public static int settings_gps_source_hub_hint = 2131755269;

    public static int settings_keep_screen_on = 2131755270;

    public static int settings_keep_screen_on_helper = 2131755271;

    public static int settings_navigator_camera_enabled = 2131755272;

    public static int settings_navigator_camera_helper = 2131755273;

    public static int settings_navigator_camera_hint = 2131755274;

    public static int settings_navigator_max_speed_helper = 2131755275;

    public static int settings_navigator_max_speed_hint = 2131755276;

    public static int settings_navigator_zoom_max_helper = 2131755277;

    public static int settings_navigator_zoom_max_hint = 2131755278;

    public static int settings_navigator_zoom_zero_helper = 2131755279;

    public static int settings_navigator_zoom_zero_hint = 2131755280;

    public static int settings_notifications_hint = 2131755281;

    public static int settings_open_interfaces_action = 2131755282;

    public static int settings_open_interfaces_helper = 2131755283;

    public static int settings_open_interfaces_hint = 2131755284;

    public static int settings_open_interfaces_value = 2131755285;

    public static int settings_path_color_hint = 2131755286;

    public static int settings_path_max_points_helper = 2131755287;

    public static int settings_path_max_points_hint = 2131755288;

    public static int settings_path_width_hint = 2131755289;

    public static int settings_prediction_color_hint = 2131755290;

    public static int settings_prediction_horizon_hint = 2131755291;

    public static int settings_prediction_width_hint = 2131755292;

    public static int settings_range_danger_helper = 2131755293;

    public static int settings_range_danger_hint = 2131755294;

    public static int settings_range_filter_enabled = 2131755295;

    public static int settings_range_filter_helper = 2131755296;

    public static int settings_range_filter_hint = 2131755297;

    public static int settings_range_rings_enabled = 2131755298;

    public static int settings_range_rings_hint = 2131755299;

    public static int settings_range_unit_km = 2131755300;

    public static int settings_range_unit_nm = 2131755301;

    public static int settings_range_units = 2131755302;

    public static int settings_range_validation_order = 2131755303;

    public static int settings_range_validation_positive = 2131755304;

    public static int settings_range_warning_helper = 2131755305;

    public static int settings_range_warning_hint = 2131755306;

    public static int settings_screen_hint = 2131755307;

    public static int settings_seamarks_enabled = 2131755308;

    public static int settings_seamarks_hint = 2131755309;

    public static int settings_seamarks_tip = 2131755310;

    public static int settings_section_advanced_nmea = 2131755311;

    public static int settings_section_debug = 2131755312;

    public static int settings_section_gps_source = 2131755313;

    public static int settings_section_interfaces = 2131755314;

    public static int settings_section_navigator_camera = 2131755315;

    public static int settings_section_notifications = 2131755316;

    public static int settings_section_path = 2131755317;

    public static int settings_section_range_rings = 2131755318;

    public static int settings_section_screen = 2131755319;

    public static int settings_section_seamarks = 2131755320;

    public static int settings_section_stale_data = 2131755321;

    public static int settings_sound = 2131755322;

    public static int settings_sound_helper = 2131755323;

    public static int settings_stale_caption = 2131755324;

    public static int settings_stale_remove_helper = 2131755325;

    public static int settings_stale_remove_hint = 2131755326;

    public static int settings_stale_tip = 2131755327;

    public static int settings_stale_warning_helper = 2131755328;

    public static int settings_stale_warning_hint = 2131755329;

    public static int settings_title = 2131755330;

    public static int settings_udp_nmea_enabled = 2131755331;

    public static int settings_udp_nmea_helper = 2131755332;

    public static int settings_vibration = 2131755333;

    public static int settings_vibration_helper = 2131755334;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_AISMap = 2131820619;

    public static int Theme_AISMap = 2131821068;

    public static int Theme_AISMap_Map = 2131821069;

    public static int Theme_AISMap_RadarPlotter = 2131821070;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    public static int network_security_config = 2131951618;
  }
}
