package uz.smartscreen.tv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131035057;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_16x99 = 2131165305;
        public static int bg_empty_state_panel = 2131165306;
        public static int bg_launch_screen = 2131165307;
        public static int bg_offline_warning_badge = 2131165308;
        public static int bg_offline_warning_chip = 2131165309;
        public static int ic_launcher_background = 2131165335;
        public static int ic_launcher_foreground = 2131165336;
        public static int icon_foreground = 2131165346;
        public static int not_connected = 2131165407;
        public static int play_music = 2131165421;
        public static int startup_background_legacy = 2131165422;
        public static int tv_banner = 2131165426;

        private drawable() {
        }
    }

    public static final class font {
        public static int montserrat_semi_bold = 2131230720;
        public static int montserrat_variable_font_wght = 2131230721;

        private font() {
        }
    }

    public static final class id {
        public static int app_brand_title = 2131296338;
        public static int background_image = 2131296350;
        public static int code_lifetime_progress = 2131296385;
        public static int confirmation_code = 2131296389;
        public static int content_not_configured_background = 2131296394;
        public static int content_not_configured_panel = 2131296395;
        public static int content_not_configured_text = 2131296396;
        public static int content_not_configured_title = 2131296397;
        public static int design_canvas = 2131296416;
        public static int design_status_container = 2131296421;
        public static int design_status_progress = 2131296422;
        public static int design_status_text = 2131296423;
        public static int empty_state = 2131296450;
        public static int empty_state_message = 2131296451;
        public static int empty_state_status = 2131296452;
        public static int empty_state_title = 2131296453;
        public static int main = 2131296524;
        public static int offline_connection_hint = 2131296605;
        public static int playlist_video_overlay = 2131296640;
        public static int preparation_checklist_container = 2131296643;
        public static int preparation_checklist_scroll = 2131296644;
        public static int preparation_overlay = 2131296645;
        public static int preparation_title = 2131296646;
        public static int server_time_container = 2131296685;
        public static int server_time_title = 2131296686;
        public static int server_time_value = 2131296687;
        public static int timer_text = 2131296760;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_content_not_configured = 2131492892;
        public static int activity_main = 2131492893;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int fall = 2131755008;
        public static int fall2 = 2131755009;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int auth_error = 2131820574;
        public static int auth_loading = 2131820575;
        public static int auth_retry = 2131820576;
        public static int code_expired = 2131820593;
        public static int code_placeholder = 2131820594;
        public static int design_status_loading = 2131820595;
        public static int design_status_updating = 2131820596;
        public static int no_credentials_message = 2131820712;
        public static int no_credentials_title = 2131820713;
        public static int pair_finalize_error = 2131820714;
        public static int pair_status_confirmed = 2131820715;
        public static int pair_status_pending = 2131820716;
        public static int pair_status_retry = 2131820717;
        public static int pair_success = 2131820718;
        public static int prep_auth = 2131820724;
        public static int prep_connecting = 2131820725;
        public static int prep_design_info = 2131820726;
        public static int prep_design_json = 2131820727;
        public static int prep_detail_default = 2131820728;
        public static int prep_error = 2131820729;
        public static int prep_file_placeholder = 2131820730;
        public static int prep_files_progress = 2131820731;
        public static int prep_http_error = 2131820732;
        public static int prep_invalid_data = 2131820733;
        public static int prep_missing_files = 2131820734;
        public static int prep_network_error = 2131820735;
        public static int prep_render = 2131820736;
        public static int prep_retry_detail = 2131820737;
        public static int prep_scan_files = 2131820738;
        public static int prep_sync_files = 2131820739;
        public static int prep_timeout = 2131820740;
        public static int prep_title = 2131820741;
        public static int request_code_error = 2131820742;
        public static int request_code_expired = 2131820743;
        public static int request_code_loading = 2131820744;
        public static int request_code_ready = 2131820745;
        public static int retrying_soon = 2131820746;
        public static int server_time_error = 2131820751;
        public static int server_time_loading = 2131820752;
        public static int server_time_title = 2131820753;
        public static int timer_format = 2131820757;
        public static int timer_placeholder = 2131820758;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_SmartScreenTV = 2131886199;
        public static int Theme_SmartScreenTV = 2131886777;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
