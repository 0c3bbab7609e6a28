package com.example.clever_2;

public final class R {
	private R() {
	}

	public static final class color {
		private color() {
		}

		public static int app_background = 2131034141;
		public static int black = 2131034146;
		public static int brand_blue = 2131034147;
		public static int brand_blue_container = 2131034148;
		public static int brand_blue_dark = 2131034149;
		public static int brand_green = 2131034150;
		public static int text_secondary = 2131034897;
		public static int white = 2131034902;
	}

	public static final class drawable {
		private drawable() {
		}

		public static int circle_status = 2131165313;
		public static int ic_analytics = 2131165340;
		public static int ic_bluetooth_searching = 2131165342;
		public static int ic_chevron_right = 2131165349;
		public static int ic_devices = 2131165352;
		public static int ic_edit = 2131165353;
		public static int ic_launcher_background = 2131165355;
		public static int ic_launcher_foreground = 2131165356;
		public static int ic_list = 2131165357;
		public static int ic_play_arrow = 2131165365;
		public static int ic_refresh = 2131165366;
		public static int ic_save = 2131165367;
		public static int ic_settings = 2131165369;
		public static int logo_biomer = 2131165370;
	}

	public static final class id {
		private id() {
		}

		public static int barChart = 2131230810;
		public static int btnExport = 2131230822;
		public static int btnModeComparison = 2131230823;
		public static int btnModeTimeline = 2131230824;
		public static int chartContainer = 2131230838;
		public static int chipGroupFilters = 2131230841;
		public static int chipGroupMetrics = 2131230842;
		public static int chipGroupPeriods = 2131230843;
		public static int chipGroupQuick = 2131230844;
		public static int etManualId = 2131230914;
		public static int labelChartType = 2131230971;
		public static int labelFilters = 2131230972;
		public static int labelMetrics = 2131230973;
		public static int labelPeriods = 2131230974;
		public static int layoutGroupBy = 2131230977;
		public static int lineChart = 2131230984;
		public static int rareFiltersContainer = 2131231105;
		public static int scatterChart = 2131231120;
		public static int scrollFilters = 2131231123;
		public static int scrollMetrics = 2131231126;
		public static int scrollPeriods = 2131231127;
		public static int spinnerGroupBy = 2131231160;
		public static int spinnerManualType = 2131231161;
		public static int textSummary = 2131231205;
		public static int toggleChartMode = 2131231221;
		public static int toolbarAnalytics = 2131231222;
		public static int tvMoreFiltersToggle = 2131231234;
	}

	public static final class layout {
		private layout() {
		}

		public static int activity_analytics = 2131427356;
		public static int dialog_add_manual = 2131427373;
		public static int layout_bottom_sheet_filters = 2131427376;
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static int ic_launcher = 2131558400;
		public static int ic_launcher_round = 2131558401;
	}

	public static final class string {
		private string() {
		}

		public static int action_undo = 2131689499;
		public static int analytics_consent_summary = 2131689500;
		public static int analytics_consent_title = 2131689501;
		public static int app_name = 2131689503;
		public static int appmetrica_api_key = 2131689505;
		public static int empty_known_devices = 2131689547;
		public static int hint_device_id = 2131689554;
		public static int label_session_start = 2131689559;
		public static int label_usb_connected = 2131689560;
		public static int msg_device_deleted = 2131689655;
		public static int msg_measurement_copied = 2131689656;
		public static int msg_measurement_deleted = 2131689657;
		public static int msg_notebook_entry_copied = 2131689658;
		public static int msg_notebook_entry_deleted = 2131689659;
		public static int placeholder_device_id = 2131689729;
		public static int privacy_policy_agree = 2131689730;
		public static int privacy_policy_disagree = 2131689731;
		public static int privacy_policy_full_text = 2131689732;
		public static int privacy_policy_message = 2131689733;
		public static int privacy_policy_read = 2131689734;
		public static int privacy_policy_summary = 2131689735;
		public static int privacy_policy_title = 2131689736;
		public static int privacy_section_title = 2131689737;
		public static int settings_metrics = 2131689745;
		public static int settings_notifications = 2131689746;
		public static int settings_tags = 2131689747;
		public static int tag_is_quick = 2131689757;
	}

	public static final class style {
		private style() {
		}

		public static int Base_Theme_Clever2 = 2131755097;
		public static int Theme_Clever2 = 2131755556;
	}

	public static final class xml {
		private xml() {
		}

		public static int backup_rules = 2131886080;
		public static int data_extraction_rules = 2131886081;
		public static int device_filter = 2131886082;
		public static int file_paths = 2131886083;
	}
}
