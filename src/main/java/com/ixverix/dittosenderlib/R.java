package com.ixverix.dittosenderlib;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int alpha = 2130903079;
        public static int angle = 2130903081;
        public static int endColor = 2130903232;
        public static int endOffset = 2130903233;
        public static int heightRatio = 2130903276;
        public static int startColor = 2130903417;
        public static int startOffset = 2130903418;
        public static int widthRatio = 2130903527;
        public static int x = 2130903538;
        public static int y = 2130903539;
    }


    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131034154;
        public static int colorPrimary = 2131034155;
        public static int colorPrimaryDark = 2131034156;
        public static int color_accent_blue = 2131034157;
        public static int color_accent_green = 2131034158;
        public static int color_accent_pink = 2131034159;
        public static int color_accent_yellow = 2131034160;
        public static int color_body_gray = 2131034161;
        public static int color_connect_button = 2131034162;
        public static int color_connect_button_dark = 2131034163;
        public static int color_connect_button_gray = 2131034164;
        public static int color_connect_button_text = 2131034165;
        public static int color_disabled_text_gray = 2131034166;
        public static int color_ditto_blue = 2131034167;
        public static int color_ditto_edit_text_background = 2131034168;
        public static int color_ditto_text_black = 2131034169;
        public static int color_ditto_text_white = 2131034170;
        public static int color_error = 2131034171;
        public static int color_gradient_end = 2131034172;
        public static int color_gradient_start = 2131034173;
        public static int color_header_gray = 2131034174;
        public static int color_selection_highlight = 2131034175;
        public static int color_selection_text = 2131034176;
        public static int default_brand_color = 2131034177;
        public static int default_brand_color_dark = 2131034178;
    }


    public static final class dimen {
        private dimen() {
        }

        public static int alert_spacing = 2131099726;
        public static int body_text_max_width = 2131099727;
        public static int body_text_min_height = 2131099728;
        public static int body_text_size = 2131099729;
        public static int button_min_height = 2131099730;
        public static int button_min_width = 2131099731;
        public static int button_padding = 2131099732;
        public static int button_radius = 2131099733;
        public static int button_text_size = 2131099734;
        public static int edit_text_full_component_min_width = 2131099791;
        public static int edit_text_min_height = 2131099792;
        public static int edit_text_padding_sides = 2131099793;
        public static int edit_text_padding_topbot = 2131099794;
        public static int edit_text_text_size = 2131099795;
        public static int image_min_height = 2131099806;
        public static int image_min_width = 2131099807;
        public static int image_spacing = 2131099808;
        public static int message_spacing = 2131099812;
        public static int need_help_radius = 2131099861;
        public static int need_help_text_size = 2131099862;
        public static int qrcode_spacing = 2131099878;
        public static int spacing = 2131099879;
        public static int text_edit_min_height = 2131099884;
        public static int text_edit_min_width = 2131099885;
        public static int text_edit_radius = 2131099886;
        public static int title_text_size = 2131099887;
    }


    public static final class drawable {
        private drawable() {
        }

        public static int alert_button = 2131165278;
        public static int alert_button_disabled = 2131165279;
        public static int alert_button_enabled = 2131165280;
        public static int alert_button_pressed = 2131165281;
        public static int background = 2131165284;
        public static int black = 2131165285;
        public static int button = 2131165294;
        public static int button_disabled = 2131165295;
        public static int button_enabled = 2131165296;
        public static int button_pressed = 2131165297;
        public static int cancel = 2131165298;
        public static int edit_text = 2131165306;
        public static int empty = 2131165307;
        public static int history = 2131165308;
        public static int ic_black_check = 2131165309;
        public static int ic_blue_check = 2131165310;
        public static int ic_cancel = 2131165311;
        public static int ic_error = 2131165313;
        public static int ic_help_icon = 2131165314;
        public static int ic_history = 2131165315;
        public static int ic_launcher = 2131165316;
        public static int ic_qr_code_black = 2131165321;
        public static int ic_qr_code_white = 2131165322;
        public static int ic_receiver = 2131165323;
        public static int ic_share_btn = 2131165324;
        public static int ic_share_btn_red = 2131165325;
        public static int need_help_button = 2131165329;
        public static int room_code_histories = 2131165342;
        public static int room_code_history = 2131165343;
        public static int select_screens_button = 2131165344;
        public static int toast = 2131165345;
        public static int white = 2131165348;
    }


    public static final class id {
        private id() {
        }

        public static int about = 2131230726;
        public static int alert_body_label = 2131230782;
        public static int alert_header_icon = 2131230783;
        public static int alert_header_icon_fake = 2131230784;
        public static int alert_header_icon_slot = 2131230785;
        public static int alert_header_label = 2131230786;
        public static int alert_header_label_slot = 2131230787;
        public static int alert_header_slots = 2131230788;
        public static int cancelReceiverSelection = 2131230797;
        public static int cancelShareScreen = 2131230798;
        public static int close_toolbar = 2131230808;
        public static int connectButton = 2131230810;
        public static int dittoLogoReceiverSelection = 2131230826;
        public static int dittoLogoRoomConnection = 2131230827;
        public static int dittoLogoShareScreen = 2131230828;
        public static int edit_text_full_component = 2131230830;
        public static int fragment_receiver_selection_item_check = 2131230844;
        public static int fragment_receiver_selection_item_icon = 2131230845;
        public static int fragment_receiver_selection_item_label = 2131230846;
        public static int fragment_receiver_selection_item_root = 2131230847;
        public static int fragment_receiver_selection_root = 2131230848;
        public static int fragment_room_connection_item_label = 2131230849;
        public static int fragment_room_connection_item_root = 2131230850;
        public static int fragment_room_connection_root = 2131230851;
        public static int fragment_share_screen_root = 2131230852;
        public static int fragment_slot = 2131230853;
        public static int fragment_slots = 2131230854;
        public static int glTextureView = 2131230856;
        public static int greenCheck = 2131230857;
        public static int history_button = 2131230859;
        public static int history_button_slot = 2131230860;
        public static int input = 2131230868;
        public static int instructionsText = 2131230869;
        public static int launch_root = 2131230874;
        public static int needHelpImageDrawable = 2131230889;
        public static int needHelpLinearLayout = 2131230890;
        public static int needHelpTextView = 2131230891;
        public static int negative = 2131230892;
        public static int null_root = 2131230899;
        public static int organizationTextView = 2131230902;
        public static int positive = 2131230908;
        public static int progress = 2131230909;
        public static int qr_button = 2131230912;
        public static int qr_button_slot = 2131230913;
        public static int receiverSelectionTail = 2131230915;
        public static int receiverSelectionTitle = 2131230916;
        public static int roomCode = 2131230920;
        public static int roomNameLayout = 2131230921;
        public static int roomNameTextView = 2131230922;
        public static int root = 2131230923;
        public static int root_gradient = 2131230924;
        public static int screenShareButton = 2131230929;
        public static int screenShareButtonSharing = 2131230930;
        public static int screenShareInstructionsTextView = 2131230931;
        public static int selectScreensLinearLayout = 2131230947;
        public static int selectScreensTextView = 2131230948;
        public static int shareScreenTextView = 2131230951;
        public static int singular = 2131230956;
        public static int start_gathering_reports = 2131230968;
        public static int stop_gathering_reports = 2131230970;
        public static int toast_message = 2131230996;
        public static int toast_root = 2131230997;
        public static int toolbar = 2131230998;
        public static int usage_data_opt = 2131231011;
        public static int uuid_history = 2131231013;
        public static int view_reports = 2131231015;
        public static int welcomeText = 2131231017;
    }


    public static final class layout {
        private layout() {
        }

        public static int alert_body = 2131427357;
        public static int alert_header = 2131427358;
        public static int fragment_receiver_selection = 2131427374;
        public static int fragment_receiver_selection_item = 2131427375;
        public static int fragment_room_connection = 2131427376;
        public static int fragment_room_connection_item = 2131427377;
        public static int fragment_share_screen = 2131427378;
        public static int launch_layout = 2131427379;
        public static int null_layout = 2131427397;
        public static int root = 2131427398;
        public static int toast_layout = 2131427403;
    }


    public static final class menu {
        private menu() {
        }

        public static int toolbar_menu = 2131492864;
    }


    public static final class string {
        private string() {
        }

        public static int about_button = 2131623963;
        public static int about_help = 2131623964;
        public static int about_help_nope = 2131623965;
        public static int about_helped = 2131623966;
        public static int about_helping = 2131623967;
        public static int audio_record_permission_acquire_fail = 2131623970;
        public static int close = 2131623974;
        public static int close_toolbar = 2131623975;
        public static int config_by_room_code_error = 2131623976;
        public static int connect = 2131623977;
        public static int connecting = 2131623978;
        public static int copied = 2131623979;
        public static int copy = 2131623980;
        public static int copy_error = 2131623981;
        public static int custom_connect_term_error = 2131623982;
        public static int default_org_name = 2131623983;
        public static int default_room_name = 2131623984;
        public static int disallow_receiver_selection = 2131623985;
        public static int disconnect = 2131623986;
        public static int disconnected = 2131623987;
        public static int disconnected_receiver_body = 2131623988;
        public static int disconnection = 2131623990;
        public static int enter_ip = 2131623991;
        public static int error = 2131623992;
        public static int error_empty_string = 2131623993;
        public static int frame_cache_error = 2131623996;
        public static int frame_cache_limit = 2131623997;
        public static int gathering_reports_completion_failure = 2131623998;
        public static int help_custom = 2131623999;
        public static int help_default = 2131624000;
        public static int invalid_receiver_body = 2131624002;
        public static int ip_error = 2131624004;
        public static int launch_name = 2131624005;
        public static int need_help = 2131624008;
        public static int network_connected = 2131624009;
        public static int network_disconnected = 2131624010;
        public static int no = 2131624011;
        public static int no_ip_address_history = 2131624012;
        public static int no_room_code_history = 2131624013;
        public static int notification_confirm = 2131624014;
        public static int notification_deny = 2131624015;
        public static int okay = 2131624016;
        public static int password_enter = 2131624017;
        public static int password_length = 2131624018;
        public static int password_title = 2131624019;
        public static int permission_error = 2131624025;
        public static int qcc_error = 2131624026;
        public static int qr_error = 2131624027;
        public static int receiver_selection_all = 2131624029;
        public static int receiver_selection_item_label_default = 2131624030;
        public static int receiver_selection_none = 2131624031;
        public static int receiver_selection_nothing = 2131624032;
        public static int receiver_selection_title = 2131624033;
        public static int report_gathering_timer = 2131624034;
        public static int report_graph_disallow = 2131624035;
        public static int report_graph_failure = 2131624036;
        public static int report_submission_problem = 2131624037;
        public static int room_code_hint = 2131624039;
        public static int room_code_instructions = 2131624040;
        public static int room_connection_item_label_default = 2131624041;
        public static int running = 2131624042;
        public static int screen_share_instructions = 2131624043;
        public static int screen_share_stop_instructions = 2131624044;
        public static int select_screens = 2131624046;
        public static int send_failure_body = 2131624047;
        public static int share_screen = 2131624048;
        public static int sharing_screen = 2131624049;
        public static int sharing_to = 2131624050;
        public static int start_gathering_reports = 2131624051;
        public static int start_gathering_reports_failure = 2131624052;
        public static int started_gathering_reports = 2131624053;
        public static int stats_done = 2131624054;
        public static int stats_error = 2131624055;
        public static int stats_refer = 2131624056;
        public static int stop = 2131624058;
        public static int stop_gathering_reports = 2131624059;
        public static int stop_gathering_reports_failure = 2131624060;
        public static int stopped_gathering_reports = 2131624061;
        public static int stopped_receiver_body = 2131624062;
        public static int support_contact = 2131624065;
        public static int support_email = 2131624066;
        public static int support_subject = 2131624067;
        public static int test_room_code = 2131624068;
        public static int touchback_body = 2131624069;
        public static int touchback_confirm = 2131624070;
        public static int touchback_deny = 2131624071;
        public static int touchback_title = 2131624072;
        public static int unexpected_restart = 2131624073;
        public static int update_receiver = 2131624074;
        public static int update_sender = 2131624075;
        public static int usage_data_opt_in = 2131624076;
        public static int usage_data_opt_out = 2131624077;
        public static int uuid_history = 2131624078;
        public static int uuid_history_affix = 2131624079;
        public static int uuid_history_affix_abridged = 2131624080;
        public static int uuid_history_label = 2131624081;
        public static int uuid_history_none = 2131624082;
        public static int version_agreements = 2131624083;
        public static int version_dtssp = 2131624084;
        public static int version_major = 2131624085;
        public static int version_micro = 2131624086;
        public static int version_minor = 2131624087;
        public static int version_ssp = 2131624088;
        public static int version_string = 2131624089;
        public static int view_reports = 2131624090;
        public static int wait_status = 2131624091;
        public static int web_report_token = 2131624092;
        public static int web_report_token_copy = 2131624093;
        public static int web_report_token_label = 2131624094;
        public static int welcome = 2131624095;
        public static int yes = 2131624096;
    }


    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131689478;
        public static int DittoAlert = 2131689671;
        public static int DittoAlertButton = 2131689672;
        public static int DittoBodyTextStyleDark = 2131689673;
        public static int DittoBodyTextStyleDisabled = 2131689674;
        public static int DittoBodyTextStyleLight = 2131689675;
        public static int DittoButton = 2131689676;
        public static int DittoButtonTextStyleDark = 2131689677;
        public static int DittoEditText = 2131689678;
        public static int DittoHelpTextStyleDark = 2131689679;
        public static int DittoImageViewEditText = 2131689680;
        public static int DittoRoomTextStyleDark = 2131689681;
        public static int DittoTailTextStyleDark = 2131689682;
        public static int DittoTitleStyleDark = 2131689683;
        public static int DittoTitleStyleLight = 2131689684;
    }


    public static final class styleable {
        private styleable() {
        }

        public static int[] Gradient = {
                2130903079, 2130903081, 2130903232, 2130903233, 2130903276, 2130903417, 2130903418, 2130903527, 2130903538, 2130903539};
        public static int Gradient_alpha = 0;
        public static int Gradient_angle = 1;
        public static int Gradient_endColor = 2;
        public static int Gradient_endOffset = 3;
        public static int Gradient_heightRatio = 4;
        public static int Gradient_startColor = 5;
        public static int Gradient_startOffset = 6;
        public static int Gradient_widthRatio = 7;
        public static int Gradient_x = 8;
        public static int Gradient_y = 9;
    }
}
