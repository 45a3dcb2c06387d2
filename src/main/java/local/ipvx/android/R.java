package local.ipvx.android;

public final class R {
	private R() {}

	public static final class string {
		private string() {}
		public static int status_protected = 2131689755;
		public static int status_connecting = 2131689751;
		public static int status_not_protected = 2131689754;
		public static int status_no_service = 2131689752;
		public static int status_checking = 2131689750;
		public static int status_unverified = 2131689757;
		public static int status_no_traffic = 2131689753;
		public static int status_recovering = 2131689756;
		public static int plan_unknown = 2131689730;
		public static int plan_free = 2131689728;
		public static int no_servers = 2131689720;
		public static int export_failed = 2131689548;
		public static int plan_premium = 2131689729;
		public static int invite_friends = 2131689594;
		public static int app_name = 2131689504;
		public static int log_out_title = 2131689608;
		public static int headline_on = 2131689569;
		public static int register = 2131689732;
		public static int headline_off = 2131689568;
		public static int extend_subscription = 2131689551;
		public static int lopux_internet_disconnect = 2131689612;
		public static int displaced = 2131689540;
		public static int expiry_until = 2131689546;
		public static int lopux_internet = 2131689610;
		public static int headline_not_offered = 2131689567;
		public static int about_blurb = 2131689499;
		public static int about_core = 2131689500;
		public static int about_version = 2131689501;
		public static int account_id = 2131689502;
		public static int back = 2131689506;
		public static int cancel = 2131689520;
		public static int cd_close_menu = 2131689521;
		public static int cd_log_out = 2131689522;
		public static int cd_logo = 2131689523;
		public static int cd_mascot = 2131689524;
		public static int cd_menu = 2131689525;
		public static int cd_pick_node = 2131689526;
		public static int cert_created = 2131689527;
		public static int cert_not_offered = 2131689528;
		public static int cert_off = 2131689529;
		public static int cert_on = 2131689530;
		public static int cert_unavailable = 2131689531;
		public static int close = 2131689536;
		public static int coming_soon = 2131689537;
		public static int connect = 2131689538;
		public static int disconnect = 2131689539;
		public static int displaced_reclaim = 2131689541;
		public static int displaced_with_limit = 2131689542;
		public static int expiry_unknown = 2131689545;
		public static int export_done = 2131689547;
		public static int export_no_bundle = 2131689549;
		public static int faq_answer_placeholder = 2131689554;
		public static int faq_q_devices = 2131689555;
		public static int faq_q_free = 2131689556;
		public static int faq_q_how_to_use = 2131689557;
		public static int faq_q_no_limits = 2131689558;
		public static int faq_q_no_premium = 2131689559;
		public static int faq_q_password = 2131689560;
		public static int faq_q_speed = 2131689561;
		public static int faq_q_tracking = 2131689562;
		public static int faq_q_why_vpn = 2131689563;
		public static int group_free = 2131689564;
		public static int group_premium = 2131689565;
		public static int headline_created = 2131689566;
		public static int health_no_service_body = 2131689570;
		public static int health_no_service_title = 2131689571;
		public static int health_no_traffic_body = 2131689572;
		public static int health_no_traffic_title = 2131689573;
		public static int health_unverified_body = 2131689574;
		public static int health_unverified_title = 2131689575;
		public static int import_bad_signature = 2131689578;
		public static int import_bundle_done = 2131689579;
		public static int import_bundle_error = 2131689580;
		public static int import_bundle_in_use = 2131689581;
		public static int import_bundle_needs_config = 2131689582;
		public static int import_bundle_rejected = 2131689583;
		public static int import_bundle_spare = 2131689584;
		public static int import_config = 2131689585;
		public static int import_config_done = 2131689586;
		public static int import_empty = 2131689587;
		public static int import_failed_title = 2131689588;
		public static int import_hint = 2131689589;
		public static int import_not_json = 2131689590;
		public static int import_too_old = 2131689591;
		public static int import_wrong_account = 2131689592;
		public static int invite_chooser = 2131689593;
		public static int invite_text = 2131689595;
		public static int lang_cs = 2131689597;
		public static int lang_de = 2131689598;
		public static int lang_en = 2131689599;
		public static int lang_es = 2131689600;
		public static int lang_pl = 2131689601;
		public static int lang_ru = 2131689602;
		public static int language_title = 2131689603;
		public static int log_clear = 2131689604;
		public static int log_empty = 2131689605;
		public static int log_out_confirm = 2131689606;
		public static int log_out_message = 2131689607;
		public static int log_refresh = 2131689609;
		public static int lopux_internet_connect = 2131689611;
		public static int menu_about = 2131689651;
		public static int menu_faq = 2131689652;
		public static int menu_log_out = 2131689653;
		public static int menu_lopux_internet = 2131689654;
		public static int menu_settings = 2131689655;
		public static int menu_system_log = 2131689656;
		public static int menu_theme = 2131689657;
		public static int node_none = 2131689721;
		public static int pick_server_title = 2131689727;
		public static int profile = 2131689731;
		public static int search_server = 2131689734;
		public static int section_app = 2131689738;
		public static int settings_certificate = 2131689739;
		public static int settings_export = 2131689740;
		public static int settings_export_hint = 2131689741;
		public static int settings_import_bundle = 2131689742;
		public static int settings_import_bundle_hint = 2131689743;
		public static int settings_import_config = 2131689744;
		public static int settings_import_config_hint = 2131689745;
		public static int settings_language = 2131689746;
		public static int theme_dark = 2131689758;
		public static int theme_light = 2131689759;
		public static int theme_system = 2131689760;
		public static int theme_title = 2131689761;
		public static int tool_certificate = 2131689762;
		public static int tool_export = 2131689763;
		public static int tool_split = 2131689764;
		public static int tool_split_full = 2131689765;
		public static int trust_before = 2131689766;
		public static int trust_create = 2131689767;
		public static int trust_create_failed = 2131689768;
		public static int trust_explanation_failed = 2131689769;
		public static int trust_fingerprint_header = 2131689770;
		public static int trust_install = 2131689771;
		public static int trust_installed = 2131689772;
		public static int trust_instructions_failed = 2131689773;
		public static int trust_record_failed = 2131689774;
		public static int trust_remove = 2131689775;
		public static int trust_remove_failed = 2131689776;
		public static int trust_remove_header = 2131689777;
		public static int trust_save = 2131689778;
		public static int trust_save_failed = 2131689779;
		public static int trust_saved = 2131689780;
		public static int trust_state_unreadable = 2131689781;
		public static int update_available = 2131689782;
		public static int update_critical = 2131689783;
		public static int update_dismiss = 2131689784;
		public static int update_get = 2131689785;
		public static int update_why_nodes = 2131689786;
		public static int update_why_protocol = 2131689787;
		public static int update_why_security = 2131689788;
	}

	public static final class id {
		private id() {}
		public static int refreshButton = 2131231078;
		public static int lopuxNetButton = 2131230959;
		public static int accountText = 2131230768;
		public static int answer = 2131230795;
		public static int backButton = 2131230803;
		public static int chevron = 2131230822;
		public static int clearButton = 2131230825;
		public static int closeButton = 2131230830;
		public static int connectButton = 2131230834;
		public static int coreText = 2131230840;
		public static int displacedBanner = 2131230865;
		public static int displacedReclaim = 2131230866;
		public static int displacedText = 2131230867;
		public static int entryOptions = 2131230887;
		public static int exitButton = 2131230889;
		public static int expiryText = 2131230893;
		public static int extendButton = 2131230894;
		public static int faqList = 2131230896;
		public static int groups = 2131230918;
		public static int importButton = 2131230931;
		public static int importGroup = 2131230932;
		public static int inviteButton = 2131230936;
		public static int itemLabel = 2131230939;
		public static int itemSummary = 2131230940;
		public static int items = 2131230942;
		public static int languageButton = 2131230946;
		public static int logScroll = 2131230956;
		public static int logText = 2131230957;
		public static int logoAnim = 2131230958;
		public static int mainGroup = 2131230961;
		public static int mainMascot = 2131230962;
		public static int nodeName = 2131231030;
		public static int nodeRow = 2131231031;
		public static int planText = 2131231067;
		public static int question = 2131231073;
		public static int questionRow = 2131231074;
		public static int registerButton = 2131231079;
		public static int search = 2131231098;
		public static int sections = 2131231109;
		public static int statusText = 2131231141;
		public static int subTitle = 2131231144;
		public static int themeButton = 2131231177;
		public static int topBar = 2131231184;
		public static int topLogo = 2131231185;
		public static int topLogoutButton = 2131231186;
		public static int topMenuButton = 2131231187;
		public static int updateBanner = 2131231205;
		public static int updateDismiss = 2131231206;
		public static int updateGet = 2131231207;
		public static int updateText = 2131231208;
		public static int versionText = 2131231210;
	}

	public static final class drawable {
		private drawable() {}
		public static int mascot_standing = 2131165372;
		public static int logo_ipvx = 2131165356;
		public static int bg_panel = 2131165315;
		public static int bg_update_banner_critical = 2131165317;
		public static int ic_close = 2131165341;
		public static int mascot_covered = 2131165371;
		public static int avd_menu_to_close = 2131165313;
		public static int logo_lopux_mono = 2131165359;
		public static int ic_chevron_down = 2131165338;
		public static int ic_language = 2131165343;
		public static int bg_update_banner = 2131165316;
		public static int logo_lopux_color = 2131165358;
		public static int ic_theme = 2131165354;
		public static int ic_menu = 2131165348;
		public static int avd_close_to_menu = 2131165311;
		public static int ic_logout = 2131165344;
		public static int logo_lopux = 2131165357;
	}

	public static final class color {
		private color() {}
		public static int fg = 2131034212;
		public static int bg = 2131034146;
		public static int brand_indigo = 2131034148;
		public static int diamond_stroke = 2131034205;
		public static int muted = 2131034874;
		public static int panel = 2131034878;
		public static int brand_blue = 2131034147;
		public static int accent = 2131034137;
		public static int ic_launcher_background = 2131034217;
		public static int brand_teal = 2131034150;
		public static int ink = 2131034218;
		public static int diamond_fill = 2131034204;
		public static int danger = 2131034165;
		public static int line = 2131034219;
		public static int brand_stroke = 2131034149;
		public static int ok = 2131034877;
	}

	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher_round = 2131558402;
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_foreground = 2131558401;
	}

	public static final class style {
		private style() {}
		public static int Widget_Lopux_Button_Primary = 2131755839;
		public static int Theme_Ipvx = 2131755559;
		public static int Widget_Lopux_Button = 2131755837;
		public static int Widget_Lopux_Button_Green = 2131755838;
		public static int Widget_Lopux_Button_Red = 2131755840;
	}

	public static final class xml {
		private xml() {}
		public static int locales_config = 2131886080;
	}

	public static final class layout {
		private layout() {}
		public static int activity_about = 2131427356;
		public static int activity_faq = 2131427357;
		public static int activity_main = 2131427358;
		public static int activity_menu = 2131427359;
		public static int activity_node_picker = 2131427360;
		public static int activity_settings = 2131427361;
		public static int activity_system_log = 2131427362;
		public static int row_faq = 2131427438;
		public static int row_menu_item = 2131427439;
		public static int row_settings_item = 2131427440;
		public static int view_sub_bar = 2131427445;
		public static int view_top_bar = 2131427446;
	}
}
