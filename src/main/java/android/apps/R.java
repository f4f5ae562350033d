package android.apps;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131624007;
        public static final int preview = 2131624446;
        public static final int cancel = 2131624046;
        public static final int more_picture = 2131624278;
        public static final int select_picture = 2131624511;
        public static final int send = 2131624512;

        private string() {
        }
    }

    public static final class layout {
        public static final int item = 2131361935;
        public static final int layout_bottom = 2131361974;
        public static final int layout_header = 2131361986;
        public static final int layout_preview_bottom = 2131361994;
        public static final int layout_preview_header = 2131361995;
        public static final int sdcard = 2131362011;
        public static final int selected_images_adapter_item = 2131362018;
        public static final int selected_images_grid = 2131362019;
        public static final int fragment_preview = 2131361921;
        public static final int activity_preview = 2131361872;
        public static final int album_item_images_item_view = 2131361893;
        public static final int ablums_adapter_item = 2131361820;
        public static final int album_item_images = 2131361892;
        public static final int albums_gridview = 2131361894;

        private layout() {
        }
    }

    public static final class id {
        public static final int back = 2131230796;
        public static final int count = 2131230888;
        public static final int image = 2131231059;
        public static final int check = 2131230849;
        public static final int preview = 2131231251;
        public static final int title = 2131231441;
        public static final int rightBtn = 2131231302;
        public static final int sendBtn = 2131231345;
        public static final int pager = 2131231228;
        public static final int name = 2131231185;
        public static final int image_item = 2131231063;
        public static final int album_item_gridv = 2131230768;
        public static final int album_gridv = 2131230767;
        public static final int header_view = 2131231047;
        public static final int holder_tag = 2131231052;
        public static final int imageView = 2131231060;
        public static final int isselected = 2131231083;
        public static final int load_layout = 2131231129;
        public static final int ok_btn = 2131231218;
        public static final int pbar = 2131231240;
        public static final int press = 2131231250;
        public static final int sdcard = 2131231322;
        public static final int select_btn = 2131231339;
        public static final int selected_image_item = 2131231341;
        public static final int selected_images_gridv = 2131231342;
        public static final int selected_num = 2131231343;
        public static final int sure = 2131231407;

        private id() {
        }
    }

    public static final class drawable {
        public static final int item_seleted_color = 2131165608;
        public static final int item_press_bg = 2131165607;
        public static final int album_default_loading_pic = 2131165282;
        public static final int checkbox_unchecked = 2131165374;
        public static final int checkbox_checked = 2131165372;
        public static final int checkbox_normal = 2131165373;
        public static final int head_btn_textcolor_selector = 2131165557;
        public static final int back_normal = 2131165297;
        public static final int back_press = 2131165298;
        public static final int back_selector = 2131165299;
        public static final int list_item_selector = 2131165625;
        public static final int check_box_selector = 2131165370;
        public static final int bottom_btn_textcolor_selector = 2131165306;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099724;
        public static final int activity_vertical_margin = 2131099725;
        public static final int activity_header_height = 2131099723;
        public static final int column_width = 2131099729;
        public static final int msg_bottom_heigh = 2131099756;
        public static final int face_view_size = 2131099740;
        public static final int goods_detail_draw_margin = 2131099743;
        public static final int goods_detail_draw_width = 2131099744;
        public static final int item_h_w = 2131099754;
        public static final int item_height = 2131099755;
        public static final int avatar_height = 2131099727;
        public static final int avatar_width = 2131099728;
        public static final int find_textsize_select = 2131099742;
        public static final int find_textsize = 2131099741;
        public static final int msg_switch_voice_divid = 2131099757;
        public static final int header_height = 2131099746;
        public static final int face_hight = 2131099739;

        private dimen() {
        }
    }

    public static final class color {
        public static final int color_d16347 = 2131034159;
        public static final int font_white = 2131034183;
        public static final int font_color1 = 2131034177;
        public static final int font_color2 = 2131034178;
        public static final int font_color3 = 2131034179;
        public static final int font_green = 2131034181;
        public static final int font_color4 = 2131034180;
        public static final int bg_color1 = 2131034143;
        public static final int bg_color2 = 2131034144;
        public static final int bg_white = 2131034145;
        public static final int elegant_white = 2131034168;
        public static final int line_color = 2131034192;
        public static final int bottom_bg_color = 2131034147;
        public static final int head_bg_color = 2131034187;
        public static final int seperate_bg_color = 2131034242;
        public static final int red = 2131034228;
        public static final int font_red = 2131034182;
        public static final int font_black = 2131034175;
        public static final int filter_red = 2131034173;
        public static final int black = 2131034146;
        public static final int transparent = 2131034256;
        public static final int transparent_background = 2131034257;
        public static final int item_seleted_color = 2131034190;
        public static final int filter_black = 2131034172;
        public static final int white = 2131034274;
        public static final int focus_color = 2131034174;

        private color() {
        }
    }
}
