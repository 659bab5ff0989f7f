package com.cytator;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 2131034145;

        public static int bg_soft = 2131034146;

        public static int black = 2131034147;

        public static int card = 2131034156;

        public static int line = 2131034209;

        public static int nav = 2131034861;

        public static int olive = 2131034864;

        public static int olive_dark = 2131034865;

        public static int olive_deep = 2131034866;

        public static int olive_pale = 2131034867;

        public static int olive_soft = 2131034868;

        public static int text = 2131034889;

        public static int text2 = 2131034890;

        public static int text3 = 2131034891;

        public static int white = 2131034894;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_btn_ghost = 2131165305;

        public static int bg_btn_olive = 2131165306;

        public static int bg_card = 2131165307;

        public static int bg_card_olive = 2131165308;

        public static int bg_chip = 2131165309;

        public static int bg_chip_on = 2131165310;

        public static int bg_circle_soft = 2131165311;

        public static int bg_circle_white = 2131165312;

        public static int bg_cover = 2131165313;

        public static int bg_cover_10 = 2131165314;

        public static int bg_cover_18 = 2131165315;

        public static int bg_cover_24 = 2131165316;

        public static int bg_input = 2131165317;

        public static int bg_mini = 2131165318;

        public static int bg_pill_olive = 2131165319;

        public static int bg_player = 2131165320;

        public static int bg_player_bottom = 2131165321;

        public static int bg_row = 2131165322;

        public static int bg_scrim = 2131165323;

        public static int bg_search = 2131165324;

        public static int bg_tag = 2131165325;

        public static int hero = 2131165339;

        public static int ic_arrow_right = 2131165341;

        public static int ic_back = 2131165342;

        public static int ic_check = 2131165343;

        public static int ic_close = 2131165346;

        public static int ic_delete = 2131165347;

        public static int ic_download = 2131165348;

        public static int ic_headset = 2131165349;

        public static int ic_heart = 2131165350;

        public static int ic_heart_outline = 2131165351;

        public static int ic_home = 2131165352;

        public static int ic_info = 2131165353;

        public static int ic_link = 2131165355;

        public static int ic_more = 2131165359;

        public static int ic_music = 2131165364;

        public static int ic_next = 2131165365;

        public static int ic_pause = 2131165366;

        public static int ic_play = 2131165367;

        public static int ic_prev = 2131165368;

        public static int ic_queue = 2131165369;

        public static int ic_refresh = 2131165370;

        public static int ic_search = 2131165371;

        public static int ic_user = 2131165373;

        public static int mood1 = 2131165395;

        public static int mood2 = 2131165396;
    }

    public static final class id {
        private id() {}

        public static int bottom_nav = 2131230814;

        public static int container = 2131230845;

        public static int hero_date = 2131230928;

        public static int hero_more = 2131230929;

        public static int hero_play = 2131230930;

        public static int hero_sub = 2131230931;

        public static int home_all_playlist = 2131230935;

        public static int home_headset = 2131230936;

        public static int home_hero = 2131230937;

        public static int home_hero_img = 2131230938;

        public static int home_playlists = 2131230939;

        public static int home_random = 2131230940;

        public static int home_refresh = 2131230941;

        public static int home_refresh_icon = 2131230942;

        public static int home_songs = 2131230943;

        public static int img_tag = 2131230952;

        public static int mine_about = 2131231002;

        public static int mine_clear = 2131231003;

        public static int mine_diag = 2131231004;

        public static int mine_downloads = 2131231005;

        public static int mine_history = 2131231006;

        public static int mine_source = 2131231007;

        public static int mine_version = 2131231008;

        public static int mini_cover = 2131231010;

        public static int mini_next = 2131231011;

        public static int mini_play = 2131231012;

        public static int mini_player = 2131231013;

        public static int mini_prev = 2131231014;

        public static int mini_root = 2131231015;

        public static int mini_sub = 2131231016;

        public static int mini_title = 2131231017;

        public static int mood_1 = 2131231024;

        public static int mood_1_img = 2131231025;

        public static int mood_2 = 2131231026;

        public static int mood_2_img = 2131231027;

        public static int nav_icon = 2131231053;

        public static int nav_label = 2131231054;

        public static int nav_pill = 2131231055;

        public static int p_artist = 2131231094;

        public static int p_back = 2131231095;

        public static int p_cover = 2131231096;

        public static int p_cover_wrap = 2131231097;

        public static int p_download = 2131231098;

        public static int p_more = 2131231099;

        public static int p_next = 2131231100;

        public static int p_placeholder = 2131231101;

        public static int p_play = 2131231102;

        public static int p_play_btn = 2131231103;

        public static int p_prev = 2131231104;

        public static int p_quality = 2131231105;

        public static int p_queue = 2131231106;

        public static int p_seek = 2131231107;

        public static int p_time_now = 2131231108;

        public static int p_time_total = 2131231109;

        public static int p_title = 2131231110;

        public static int pl_back = 2131231123;

        public static int pl_bar_title = 2131231124;

        public static int pl_big_cover = 2131231125;

        public static int pl_big_desc = 2131231126;

        public static int pl_big_name = 2131231127;

        public static int pl_count = 2131231128;

        public static int pl_cover = 2131231129;

        public static int pl_name = 2131231130;

        public static int pl_play_all = 2131231131;

        public static int pl_songs = 2131231132;

        public static int search_clear = 2131231163;

        public static int search_go = 2131231166;

        public static int search_hot_box = 2131231168;

        public static int search_input = 2131231169;

        public static int search_results = 2131231172;

        public static int search_status = 2131231174;

        public static int song_cover = 2131231193;

        public static int song_download = 2131231194;

        public static int song_more = 2131231195;

        public static int song_name = 2131231196;

        public static int song_sub = 2131231197;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;

        public static int activity_player = 2131427357;

        public static int activity_playlist = 2131427358;

        public static int fragment_home = 2131427375;

        public static int fragment_mine = 2131427376;

        public static int fragment_search = 2131427377;

        public static int item_hot_chip = 2131427378;

        public static int item_nav = 2131427379;

        public static int item_playlist = 2131427380;

        public static int item_song = 2131427381;

        public static int view_bottom_nav = 2131427443;

        public static int view_mini_player = 2131427444;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;

        public static int download = 2131689512;

        public static int play_all = 2131689635;

        public static int search_hint = 2131689636;
    }

    public static final class style {
        private style() {}

        public static int HotChip = 2131755298;

        public static int Text_Section = 2131755412;

        public static int Text_Title = 2131755413;

        public static int Theme_Cytator = 2131755556;

        public static int Theme_Cytator_Player = 2131755557;
    }
}
