package com.obvato.muezzin;

/** Resource ids used by code. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int amber_400 = 2131165184;
        public static int emerald_100 = 2131165185;
        public static int emerald_200 = 2131165186;
        public static int emerald_700 = 2131165187;
        public static int emerald_800 = 2131165188;
        public static int emerald_900 = 2131165189;
        public static int nav_icon = 2131165190;
        public static int nav_label = 2131165191;
        public static int nav_muted = 2131165192;
        public static int stone_100 = 2131165193;
        public static int stone_200 = 2131165194;
        public static int stone_500 = 2131165195;
        public static int stone_600 = 2131165196;
        public static int stone_900 = 2131165197;
    }

    public static final class drawable {
        private drawable() {}
        // The user-mode nav's button backgrounds
        public static int button_head = 2130837504;
        public static int button_white = 2130837505;
        public static int ic_launcher = 2130837506;
        public static int ic_launcher_foreground = 2130837507;
        // The bottom nav's icons and its active-pill background
        public static int ic_nav_board = 2130837508;
        public static int ic_nav_home = 2130837509;
        public static int ic_nav_ibadat = 2130837510;
        public static int ic_nav_jamaat = 2130837511;
        public static int ic_nav_more = 2130837512;
        public static int ic_nav_notice = 2130837513;
        public static int ic_notify = 2130837514;
        public static int ic_refresh = 2130837515;
        public static int nav_pill = 2130837516;
        public static int pull_circle = 2130837517;
    }

    public static final class id {
        private id() {}
        public static int bar = 2130903040;
        public static int head = 2130903041;
        public static int list = 2130903042;
        public static int nav_board = 2130903043;
        public static int nav_jamaat = 2130903044;
        public static int nav_more = 2130903045;
        public static int nav_notices = 2130903046;
        public static int offline = 2130903047;
        public static int offline_text = 2130903048;
        public static int progress = 2130903049;
        // The pull-to-refresh circle and its parts
        public static int pull = 2130903050;
        public static int pull_arrow = 2130903051;
        public static int pull_frame = 2130903052;
        public static int pull_spinner = 2130903053;
        public static int retry = 2130903054;
        public static int root = 2130903055;
        public static int search = 2130903056;
        public static int status = 2130903057;
        public static int switch_mosque = 2130903058;
        public static int title = 2130903059;
        // The staff user bar
        public static int user_bar = 2130903060;
        public static int user_board = 2130903061;
        public static int user_home = 2130903062;
        public static int user_ibadat = 2130903063;
        public static int user_more = 2130903064;
        public static int web = 2130903065;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2130968576;
        public static int activity_picker = 2130968577;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131034112;
        public static int back_to_times = 2131034113;
        public static int cancel = 2131034114;
        public static int change_mosque = 2131034115;
        public static int nav_board = 2131034116;
        public static int nav_home = 2131034117;
        public static int nav_ibadat = 2131034118;
        public static int nav_jamaat = 2131034119;
        public static int nav_more = 2131034120;
        public static int nav_notices = 2131034121;
        public static int nav_user_more = 2131034122;
        public static int no_internet_refresh = 2131034123;
        public static int offline_staff = 2131034124;
        public static int offline_text = 2131034125;
        public static int offline_title = 2131034126;
        public static int ok = 2131034127;
        public static int pick_loading = 2131034128;
        public static int pick_none = 2131034129;
        public static int pick_offline = 2131034130;
        public static int pick_search = 2131034131;
        public static int pick_title = 2131034132;
        public static int refresh_anyway = 2131034133;
        public static int refresh_unsaved = 2131034134;
        public static int retry = 2131034135;
        public static int saved_offline = 2131034136;
        // In-App Updates prompt
        public static int update_download_failed = 2131034137;
        public static int update_downloading = 2131034138;
        public static int update_failed = 2131034139;
        public static int update_install = 2131034140;
        public static int update_later = 2131034141;
        public static int update_now = 2131034142;
        public static int update_permission_go = 2131034143;
        public static int update_permission_text = 2131034144;
        public static int update_permission_title = 2131034145;
        public static int update_quiet = 2131034146;
        public static int update_ready_text = 2131034147;
        public static int update_ready_title = 2131034148;
        public static int update_text = 2131034149;
        public static int update_title = 2131034150;
        public static int updating = 2131034151;
    }

    public static final class style {
        private style() {}
        public static int NavIcon = 2131099648;
        public static int NavItem = 2131099649;
        public static int NavLabel = 2131099650;
        public static int Theme_Obvato = 2131099651;
    }
}
