package com.belnovo.truckmanager;

public final class R {
  private R() {}

  public static final class anim {
    public static int rotate = 0x7f01001f;

    private anim() {}
  }

  public static final class animator {
    public static int logo_animator = 0x7f020006;

    private animator() {}
  }

  public static final class color {
    public static int black = 0x7f06003b;

    public static int purple_200 = 0x7f0600ce;

    public static int purple_500 = 0x7f0600cf;

    public static int purple_700 = 0x7f0600d0;

    public static int teal_200 = 0x7f0600df;

    public static int teal_700 = 0x7f0600e0;

    public static int white = 0x7f0600f4;

    private color() {}
  }

  public static final class drawable {
    public static int animated_logo = 0x7f08005c;

    public static int bg_error_dialog_body = 0x7f080092;

    public static int bg_error_dialog_border = 0x7f080093;

    public static int bg_error_dialog_header = 0x7f080094;

    public static int btn_black = 0x7f080126;

    public static int btn_blue = 0x7f080127;

    public static int btn_green = 0x7f08012c;

    public static int btn_pink = 0x7f08012d;

    public static int btn_purple = 0x7f08012e;

    public static int ic_launcher = 0x7f0801b2;

    public static int ic_launcher_adaptive_fore = 0x7f0801b3;

    public static int launch_background = 0x7f0801cb;

    public static int palmroad_blur = 0x7f080280;

    public static int spinner = 0x7f080298;

    public static int trophy_logo_vertical = 0x7f0802b4;

    private drawable() {}
  }

  public static final class id {
    public static int discordButton = 0x7f0a0102;

    public static int errorPositiveButton = 0x7f0a0117;

    public static int errorTitle = 0x7f0a0118;

    public static int fragment_container_view = 0x7f0a0159;

    public static int linksContainer = 0x7f0a0276;

    public static int loading_icon = 0x7f0a027b;

    public static int loading_overlay = 0x7f0a027c;

    public static int managerGamingButton = 0x7f0a027d;

    public static int messageListContainer = 0x7f0a033f;

    public static int native_input = 0x7f0a0352;

    public static int webview = 0x7f0a044e;

    public static int webview_container = 0x7f0a044f;

    public static int zendeskButton = 0x7f0a0497;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0d001c;

    public static int dialog_error_popup = 0x7f0d00ca;

    public static int fragment_webview = 0x7f0d00d9;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;

    private mipmap() {}
  }

  public static final class string {
    public static int accept_to_play = 0x7f12001c;

    public static int additional_resources_msg = 0x7f12001d;

    public static int additional_resources_title = 0x7f12001e;

    public static int admob_app_id = 0x7f12001f;

    public static int agree_and_play = 0x7f120020;

    public static int api_suffix = 0x7f120024;

    public static int app_name = 0x7f120025;

    public static int apple_login = 0x7f120026;

    public static int attention_truckers = 0x7f120032;

    public static int back = 0x7f120033;

    public static int base_url = 0x7f120034;

    public static int before_you_start = 0x7f120035;

    public static int bodyMessageReceived = 0x7f120067;

    public static int bodyStockPurchase = 0x7f120068;

    public static int body_all_trucks_are_ready_to_depart = 0x7f120069;

    public static int body_vehicle_delivered = 0x7f12006a;

    public static int cancel = 0x7f120075;

    public static int cinematic_intro_1 = 0x7f120076;

    public static int cinematic_intro_10 = 0x7f120077;

    public static int cinematic_intro_11 = 0x7f120078;

    public static int cinematic_intro_12 = 0x7f120079;

    public static int cinematic_intro_13 = 0x7f12007a;

    public static int cinematic_intro_2 = 0x7f12007b;

    public static int cinematic_intro_3 = 0x7f12007c;

    public static int cinematic_intro_4 = 0x7f12007d;

    public static int cinematic_intro_5 = 0x7f12007e;

    public static int cinematic_intro_6 = 0x7f12007f;

    public static int cinematic_intro_7 = 0x7f120080;

    public static int cinematic_intro_8 = 0x7f120081;

    public static int cinematic_intro_9 = 0x7f120082;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f120085;

    public static int contact_support = 0x7f12009a;

    public static int continue_as = 0x7f12009b;

    public static int create_account = 0x7f12009e;

    public static int create_account_with_email = 0x7f12009f;

    public static int default_error_msg = 0x7f1200a1;

    public static int default_web_client_id = 0x7f1200a3;

    public static int discord_url = 0x7f1200a5;

    public static int edit = 0x7f1200b8;

    public static int email = 0x7f1200b9;

    public static int email_from_apple = 0x7f1200ba;

    public static int email_from_google = 0x7f1200bb;

    public static int email_password_empty = 0x7f1200bc;

    public static int email_registered = 0x7f1200bd;

    public static int error_log_endpoint = 0x7f1200be;

    public static int facebook_app_id = 0x7f1200f6;

    public static int forgot_password = 0x7f1200fb;

    public static int game_center_login = 0x7f1200fc;

    public static int game_landing_page = 0x7f1200fd;

    public static int game_services_project_id = 0x7f1200fe;

    public static int gcm_defaultSenderId = 0x7f1200ff;

    public static int google_api_key = 0x7f120100;

    public static int google_app_id = 0x7f120101;

    public static int google_crash_reporting_api_key = 0x7f120102;

    public static int google_login = 0x7f120103;

    public static int google_play_games = 0x7f120104;

    public static int google_storage_bucket = 0x7f120105;

    public static int has_account = 0x7f120106;

    public static int hello_trucker = 0x7f120107;

    public static int hold_to_skip = 0x7f120108;

    public static int in_the_meantime = 0x7f12010a;

    public static int incorrect_password = 0x7f12010b;

    public static int init_data_endpoint = 0x7f12010d;

    public static int invalid_email = 0x7f12010e;

    public static int just_play = 0x7f12010f;

    public static int just_play_desc = 0x7f120110;

    public static int load_text1 = 0x7f120111;

    public static int load_text2 = 0x7f120112;

    public static int load_text3 = 0x7f120113;

    public static int load_text4 = 0x7f120114;

    public static int load_text5 = 0x7f120115;

    public static int load_text6 = 0x7f120116;

    public static int load_text7 = 0x7f120117;

    public static int load_text8 = 0x7f120118;

    public static int login = 0x7f120119;

    public static int login_here = 0x7f12011a;

    public static int login_with_email = 0x7f12011b;

    public static int maintenance = 0x7f12015b;

    public static int maintenance_msg_1 = 0x7f12015c;

    public static int maintenance_msg_2 = 0x7f12015d;

    public static int manager_gaming_url = 0x7f12015e;

    public static int need_help_contact = 0x7f12018f;

    public static int network_error = 0x7f120190;

    public static int network_error_msg_1 = 0x7f120191;

    public static int network_error_msg_2 = 0x7f120192;

    public static int next = 0x7f120193;

    public static int no_account_with_this_email = 0x7f120194;

    public static int no_internet = 0x7f120195;

    public static int no_internet_connection = 0x7f120196;

    public static int notification_service_api_token = 0x7f120199;

    public static int oauth_2_web_client_id = 0x7f12019d;

    public static int ok = 0x7f1201a6;

    public static int open_app_store = 0x7f1201a7;

    public static int open_play_store = 0x7f1201a8;

    public static int or_separator = 0x7f1201ad;

    public static int other_login_options = 0x7f1201ae;

    public static int password = 0x7f1201af;

    public static int password_confirm = 0x7f1201b0;

    public static int password_too_short = 0x7f1201b1;

    public static int passwords_dont_match = 0x7f1201b2;

    public static int passwords_not_match = 0x7f1201b3;

    public static int play_as_guest = 0x7f1201b4;

    public static int play_as_guest_desc = 0x7f1201b5;

    public static int play_as_guest_title = 0x7f1201b6;

    public static int play_store_url = 0x7f1201b8;

    public static int play_without_account = 0x7f1201b9;

    public static int privacy_policy = 0x7f1201bc;

    public static int privacy_policy_url = 0x7f1201bd;

    public static int project_id = 0x7f1201be;

    public static int register_msg = 0x7f1201c1;

    public static int restart_or_contact = 0x7f1201c2;

    public static int retry = 0x7f1201c3;

    public static int server_down = 0x7f1201cd;

    public static int shop_skus_endpoint = 0x7f1201ce;

    public static int singular_sdk_key = 0x7f1201cf;

    public static int singular_sdk_secret = 0x7f1201d0;

    public static int slow_network = 0x7f1201d1;

    public static int something_went_wrong = 0x7f1201d2;

    public static int still_loading = 0x7f1201d7;

    public static int support = 0x7f1201d9;

    public static int support_email = 0x7f1201da;

    public static int support_url = 0x7f1201db;

    public static int technical_difficulties = 0x7f1201e1;

    public static int terms_abbr = 0x7f1201e6;

    public static int terms_of_use_url = 0x7f1201e7;

    public static int titleMessageReceived = 0x7f1201e8;

    public static int titleStockPurchase = 0x7f1201e9;

    public static int title_all_trucks_are_ready_to_depart = 0x7f1201ea;

    public static int title_all_trucks_are_ready_to_depart_v2 = 0x7f1201eb;

    public static int title_vehicle_delivered = 0x7f1201ec;

    public static int title_vehicle_delivered_v2 = 0x7f1201ed;

    public static int trucks_no_internet = 0x7f1201f0;

    public static int under_maintenance = 0x7f12026c;

    public static int unexpected_error = 0x7f12026d;

    public static int unexpected_error_msg_1 = 0x7f12026e;

    public static int unexpected_error_msg_2 = 0x7f12026f;

    public static int update_required = 0x7f120270;

    public static int update_required_msg_1 = 0x7f120271;

    public static int update_required_msg_2 = 0x7f120272;

    public static int wrong_credentials = 0x7f120276;

    public static int wrong_credentials_android = 0x7f120277;

    public static int wrong_credentials_ios = 0x7f120278;

    public static int yodo_mas_app_key = 0x7f1202a0;

    private string() {}
  }

  public static final class style {
    public static int Theme_App_Starting = 0x7f130154;

    public static int Theme_TruckManager = 0x7f130172;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f150000;

    public static int data_extraction_rules = 0x7f150002;

    private xml() {}
  }
}
