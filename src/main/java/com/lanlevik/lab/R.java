package com.lanlevik.lab;

/**
 * Android resource IDs.
 */
public final class R {

    private R() {
        // Not instantiable
    }

    public static final class color {
        private color() {
        }

        public static int brand_amber = 0x7f050021;

        public static int brand_charcoal = 0x7f050022;

        public static int brand_coral = 0x7f050023;

        public static int brand_gray = 0x7f050024;

        public static int brand_ivory = 0x7f050025;

        public static int brand_orange = 0x7f050026;

        public static int brand_orange_dark = 0x7f050027;

        public static int brand_orange_vibrant = 0x7f050028;

        public static int brand_slate = 0x7f050029;

        public static int button_disabled = 0x7f050030;

        public static int button_secondary_text = 0x7f050033;

        public static int ic_launcher_background = 0x7f050040;

        public static int level_track = 0x7f050041;

        public static int surface = 0x7f05005e;

        public static int surface_border = 0x7f05005f;

        public static int tab_pressed = 0x7f050066;

        public static int tab_text = 0x7f050067;

        public static int text_on_dark = 0x7f050068;

        public static int text_on_dark_muted = 0x7f050069;

        public static int text_primary = 0x7f05006a;

        public static int text_secondary = 0x7f05006b;

        public static int tile_1 = 0x7f05006c;

        public static int tile_2 = 0x7f05006d;

        public static int tile_3 = 0x7f05006e;

        public static int tile_4 = 0x7f05006f;

        public static int tile_5 = 0x7f050070;

        public static int tile_6 = 0x7f050071;

        public static int white = 0x7f050074;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int button_height = 0x7f060051;

        public static int corner = 0x7f060059;

        public static int gap = 0x7f06005c;

        public static int gap_small = 0x7f06005d;

        public static int page_padding = 0x7f060074;

        public static int tab_height = 0x7f060075;

        public static int tab_width = 0x7f060076;

        public static int text_body = 0x7f060077;

        public static int text_button = 0x7f060078;

        public static int text_mono = 0x7f060079;

        public static int text_title = 0x7f06007a;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_button_primary = 0x7f07004f;

        public static int bg_button_secondary = 0x7f070050;

        public static int bg_card = 0x7f070051;

        public static int bg_edittext = 0x7f070052;

        public static int bg_tab = 0x7f070053;

        public static int ic_launcher_foreground = 0x7f070062;

        public static int level_bar = 0x7f070063;
    }

    public static final class id {
        private id() {
        }

        public static int btn_big_menu = 0x7f080041;

        public static int btn_big_test = 0x7f080042;

        public static int btn_clear = 0x7f080043;

        public static int btn_new_session = 0x7f080044;

        public static int btn_play = 0x7f080045;

        public static int btn_play_mp = 0x7f080046;

        public static int btn_record = 0x7f080047;

        public static int btn_refresh = 0x7f080048;

        public static int btn_replay = 0x7f080049;

        public static int btn_save = 0x7f08004a;

        public static int btn_send = 0x7f08004b;

        public static int btn_send_kitchen = 0x7f08004c;

        public static int btn_server_cloud = 0x7f08004d;

        public static int btn_server_mac = 0x7f08004e;

        public static int btn_speak_en = 0x7f08004f;

        public static int btn_speak_pl = 0x7f080050;

        public static int btn_speak_uk = 0x7f080051;

        public static int btn_talk = 0x7f080052;

        public static int btn_tone = 0x7f080053;

        public static int btn_tone_mp = 0x7f080054;

        public static int btn_tts_stop = 0x7f080055;

        public static int btn_vol_80 = 0x7f080056;

        public static int btn_vol_down = 0x7f080057;

        public static int btn_vol_up = 0x7f080058;

        public static int check_auto = 0x7f08005b;

        public static int edit_server = 0x7f080069;

        public static int grid_big = 0x7f080070;

        public static int grid_dishes = 0x7f080071;

        public static int group_mic = 0x7f080073;

        public static int level_bar = 0x7f08007d;

        public static int page_info = 0x7f08008d;

        public static int page_menu = 0x7f08008e;

        public static int page_mic = 0x7f08008f;

        public static int page_talk = 0x7f080090;

        public static int page_voice = 0x7f080091;

        public static int rb_mic_builtin = 0x7f080096;

        public static int rb_mic_default = 0x7f080097;

        public static int rb_mic_usb = 0x7f080098;

        public static int scroll_big_log = 0x7f08009f;

        public static int scroll_mic_log = 0x7f0800a0;

        public static int scroll_talk_log = 0x7f0800a1;

        public static int scroll_transcript = 0x7f0800a2;

        public static int scroll_voice_log = 0x7f0800a3;

        public static int spinner_lang = 0x7f0800b5;

        public static int spinner_mic = 0x7f0800b6;

        public static int spinner_source = 0x7f0800b7;

        public static int tab_bar = 0x7f0800bf;

        public static int tab_footer = 0x7f0800c0;

        public static int tab_info = 0x7f0800c1;

        public static int tab_menu = 0x7f0800c2;

        public static int tab_mic = 0x7f0800c3;

        public static int tab_talk = 0x7f0800c4;

        public static int tab_voice = 0x7f0800c5;

        public static int tile_root = 0x7f0800d7;

        public static int txt_badge = 0x7f0800de;

        public static int txt_big_footer = 0x7f0800df;

        public static int txt_big_log = 0x7f0800e0;

        public static int txt_big_status = 0x7f0800e1;

        public static int txt_emoji = 0x7f0800e2;

        public static int txt_mic_devices = 0x7f0800e3;

        public static int txt_mic_log = 0x7f0800e4;

        public static int txt_mic_stats = 0x7f0800e5;

        public static int txt_mic_status = 0x7f0800e6;

        public static int txt_mic_volume = 0x7f0800e7;

        public static int txt_name = 0x7f0800e8;

        public static int txt_order_summary = 0x7f0800e9;

        public static int txt_price = 0x7f0800ea;

        public static int txt_report = 0x7f0800eb;

        public static int txt_status = 0x7f0800ec;

        public static int txt_talk_log = 0x7f0800ed;

        public static int txt_talk_status = 0x7f0800ee;

        public static int txt_test_details = 0x7f0800ef;

        public static int txt_test_resolution = 0x7f0800f0;

        public static int txt_test_title = 0x7f0800f1;

        public static int txt_timer = 0x7f0800f2;

        public static int txt_timing = 0x7f0800f3;

        public static int txt_transcript = 0x7f0800f4;

        public static int txt_tts_status = 0x7f0800f5;

        public static int txt_voice_log = 0x7f0800f6;

        public static int txt_volume = 0x7f0800f7;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;

        public static int item_big_dish = 0x7f0b0020;

        public static int item_dish = 0x7f0b0021;

        public static int item_spinner = 0x7f0b0022;

        public static int item_spinner_dropdown = 0x7f0b0023;

        public static int page_info = 0x7f0b002a;

        public static int page_menu = 0x7f0b002b;

        public static int page_mic = 0x7f0b002c;

        public static int page_talk = 0x7f0b002d;

        public static int page_voice = 0x7f0b002e;

        public static int presentation_menu = 0x7f0b002f;

        public static int presentation_test = 0x7f0b0030;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class raw {
        private raw() {
        }

        public static int isrg_root_x1 = 0x7f0d0000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0e001c;

        public static int app_subtitle = 0x7f0e001d;

        public static int badge_selected = 0x7f0e001e;

        public static int big_brand = 0x7f0e001f;

        public static int big_display_line = 0x7f0e0020;

        public static int big_footer = 0x7f0e0021;

        public static int big_menu_subtitle = 0x7f0e0022;

        public static int big_menu_title = 0x7f0e0023;

        public static int big_status_found = 0x7f0e0024;

        public static int big_status_none = 0x7f0e0025;

        public static int big_status_showing = 0x7f0e0026;

        public static int big_test_details = 0x7f0e0027;

        public static int big_test_text = 0x7f0e0028;

        public static int btn_big_hide = 0x7f0e0029;

        public static int btn_big_hide_test = 0x7f0e002a;

        public static int btn_big_menu = 0x7f0e002b;

        public static int btn_big_test = 0x7f0e002c;

        public static int btn_clear = 0x7f0e002d;

        public static int btn_new_session = 0x7f0e002e;

        public static int btn_play_audiotrack = 0x7f0e002f;

        public static int btn_play_mediaplayer = 0x7f0e0030;

        public static int btn_record = 0x7f0e0031;

        public static int btn_refresh = 0x7f0e0032;

        public static int btn_replay = 0x7f0e0033;

        public static int btn_save = 0x7f0e0034;

        public static int btn_send_kitchen = 0x7f0e0035;

        public static int btn_send_server = 0x7f0e0036;

        public static int btn_server_cloud = 0x7f0e0037;

        public static int btn_server_mac = 0x7f0e0038;

        public static int btn_speak_en = 0x7f0e0039;

        public static int btn_speak_pl = 0x7f0e003a;

        public static int btn_speak_uk = 0x7f0e003b;

        public static int btn_talk = 0x7f0e003c;

        public static int btn_talk_listening = 0x7f0e003d;

        public static int btn_talk_preparing = 0x7f0e003e;

        public static int btn_talk_sending = 0x7f0e003f;

        public static int btn_talk_speaking = 0x7f0e0040;

        public static int btn_talk_thinking = 0x7f0e0041;

        public static int btn_tone = 0x7f0e0042;

        public static int btn_tone_mediaplayer = 0x7f0e0043;

        public static int btn_tts_stop = 0x7f0e0044;

        public static int btn_vol_80 = 0x7f0e0045;

        public static int btn_vol_down = 0x7f0e0046;

        public static int btn_vol_up = 0x7f0e0047;

        public static int default_mac_ip = 0x7f0e004f;

        public static int dish_1 = 0x7f0e0050;

        public static int dish_2 = 0x7f0e0051;

        public static int dish_3 = 0x7f0e0052;

        public static int dish_4 = 0x7f0e0053;

        public static int dish_5 = 0x7f0e0054;

        public static int dish_6 = 0x7f0e0055;

        public static int footer_version = 0x7f0e0056;

        public static int label_level = 0x7f0e0057;

        public static int label_mic_device = 0x7f0e0058;

        public static int label_server = 0x7f0e0059;

        public static int label_source = 0x7f0e005a;

        public static int menu_nothing_selected = 0x7f0e005b;

        public static int menu_select_first = 0x7f0e005c;

        public static int menu_subtitle = 0x7f0e005d;

        public static int menu_summary = 0x7f0e005e;

        public static int menu_title = 0x7f0e005f;

        public static int mic_dev_builtin = 0x7f0e0060;

        public static int mic_dev_default = 0x7f0e0061;

        public static int mic_dev_missing = 0x7f0e0062;

        public static int mic_dev_usb = 0x7f0e0063;

        public static int mic_devices_title = 0x7f0e0064;

        public static int mic_error_play = 0x7f0e0065;

        public static int mic_error_record = 0x7f0e0066;

        public static int mic_log_title = 0x7f0e0067;

        public static int mic_stats_placeholder = 0x7f0e0068;

        public static int mic_status_denied = 0x7f0e0069;

        public static int mic_status_done = 0x7f0e006a;

        public static int mic_status_idle = 0x7f0e006b;

        public static int mic_status_played = 0x7f0e006c;

        public static int mic_status_playing_at = 0x7f0e006d;

        public static int mic_status_playing_mp = 0x7f0e006e;

        public static int mic_status_recording = 0x7f0e006f;

        public static int mic_status_requesting = 0x7f0e0070;

        public static int mic_title = 0x7f0e0071;

        public static int phrase_en = 0x7f0e0072;

        public static int phrase_pl = 0x7f0e0073;

        public static int phrase_uk = 0x7f0e0074;

        public static int price_format = 0x7f0e0075;

        public static int report_placeholder = 0x7f0e0076;

        public static int status_collected = 0x7f0e0079;

        public static int status_collecting = 0x7f0e007a;

        public static int status_no_report = 0x7f0e007b;

        public static int status_no_server = 0x7f0e007c;

        public static int status_save_error = 0x7f0e007d;

        public static int status_saved = 0x7f0e007e;

        public static int status_sending = 0x7f0e007f;

        public static int tab_info = 0x7f0e0080;

        public static int tab_menu = 0x7f0e0081;

        public static int tab_mic = 0x7f0e0082;

        public static int tab_talk = 0x7f0e0083;

        public static int tab_voice = 0x7f0e0084;

        public static int talk_auto_listen = 0x7f0e0085;

        public static int talk_error = 0x7f0e0086;

        public static int talk_lang_en = 0x7f0e0087;

        public static int talk_lang_pl = 0x7f0e0088;

        public static int talk_lang_uk = 0x7f0e0089;

        public static int talk_log_title = 0x7f0e008a;

        public static int talk_mic_builtin = 0x7f0e008b;

        public static int talk_mic_default = 0x7f0e008c;

        public static int talk_mic_usb = 0x7f0e008d;

        public static int talk_no_reply = 0x7f0e008e;

        public static int talk_robot = 0x7f0e008f;

        public static int talk_status_auto = 0x7f0e0090;

        public static int talk_status_idle = 0x7f0e0091;

        public static int talk_status_listening = 0x7f0e0092;

        public static int talk_status_preparing = 0x7f0e0093;

        public static int talk_status_requesting = 0x7f0e0094;

        public static int talk_status_sending = 0x7f0e0095;

        public static int talk_status_speaking = 0x7f0e0096;

        public static int talk_status_stopping = 0x7f0e0097;

        public static int talk_status_thinking = 0x7f0e0098;

        public static int talk_timer = 0x7f0e0099;

        public static int talk_timer_initial = 0x7f0e009a;

        public static int talk_timing = 0x7f0e009b;

        public static int talk_timing_placeholder = 0x7f0e009c;

        public static int talk_timing_stream = 0x7f0e009d;

        public static int talk_transcript_empty = 0x7f0e009e;

        public static int talk_transcript_title = 0x7f0e009f;

        public static int talk_voice = 0x7f0e00a0;

        public static int talk_you = 0x7f0e00a1;

        public static int toast_order = 0x7f0e00a2;

        public static int tts_init = 0x7f0e00a3;

        public static int tts_missing = 0x7f0e00a4;

        public static int tts_not_ready = 0x7f0e00a5;

        public static int voice_speaker_title = 0x7f0e00a6;

        public static int voice_tts_title = 0x7f0e00a7;

        public static int volume_format = 0x7f0e00a8;
    }

    public static final class style {
        private style() {
        }

        public static int Text_Lab_Body = 0x7f0f00bc;

        public static int Text_Lab_Mono = 0x7f0f00bd;

        public static int Text_Lab_Title = 0x7f0f00be;

        public static int Theme_LanlevikLab = 0x7f0f010d;

        public static int Theme_LanlevikLab_BigScreen = 0x7f0f010e;

        public static int Widget_Lab_Button = 0x7f0f0163;

        public static int Widget_Lab_Button_Secondary = 0x7f0f0164;

        public static int Widget_Lab_Radio = 0x7f0f0165;

        public static int Widget_Lab_Tab = 0x7f0f0166;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f110000;
    }
}
