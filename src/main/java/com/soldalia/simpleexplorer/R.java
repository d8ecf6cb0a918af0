package com.soldalia.simpleexplorer;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int close_menu = 0x7f100034;
        public static int open_menu = 0x7f1000b5;
        private string() {}
    }

    public static final class color {
        public static int primary = 0x7f0503ae;
        public static int primary_dark = 0x7f0503af;
        public static int accent = 0x7f050019;
        public static int danger = 0x7f050031;
        public static int divider = 0x7f05005c;
        public static int bg = 0x7f050022;
        public static int surface_alt = 0x7f0503bf;
        public static int text_primary = 0x7f0503c6;
        public static int text_secondary = 0x7f0503c7;
        public static int primary_light = 0x7f0503b2;
        public static int launcher_bg = 0x7f050063;
        private color() {}
    }

    public static final class id {
        public static int actionBar = 0x7f080031;
        public static int appBar = 0x7f080053;
        public static int bar = 0x7f08005f;
        public static int bottomBar = 0x7f080068;
        public static int check = 0x7f08007a;
        public static int close = 0x7f080083;
        public static int container = 0x7f08008a;
        public static int content = 0x7f08008b;
        public static int count = 0x7f080091;
        public static int crumbScroll = 0x7f080094;
        public static int crumbs = 0x7f080095;
        public static int delete = 0x7f08009f;
        public static int detail = 0x7f0800a7;
        public static int details = 0x7f0800a8;
        public static int domain = 0x7f0800b2;
        public static int domainLayout = 0x7f0800b3;
        public static int drawer = 0x7f0800bc;
        public static int empty = 0x7f0800c7;
        public static int grantButton = 0x7f0800e5;
        public static int group_local = 0x7f0800e9;
        public static int guest = 0x7f0800ec;
        public static int host = 0x7f0800f7;
        public static int hostLayout = 0x7f0800f8;
        public static int icon = 0x7f0800f9;
        public static int info = 0x7f080103;
        public static int label = 0x7f08010b;
        public static int list = 0x7f080114;
        public static int loading = 0x7f080117;
        // Menus
        public static int menu_empty_bin = 0x7f080133;
        public static int menu_hidden = 0x7f080134;
        public static int menu_new = 0x7f080135;
        public static int menu_new_window = 0x7f080136;
        public static int menu_photo_names = 0x7f080137;
        public static int menu_recycle = 0x7f080138;
        public static int menu_refresh = 0x7f080139;
        public static int menu_search = 0x7f08013a;
        public static int menu_select_all = 0x7f08013b;
        public static int menu_sort = 0x7f08013c;
        public static int menu_view = 0x7f08013d;
        // Others
        public static int name = 0x7f080163;
        public static int nav = 0x7f080164;
        public static int nav_about = 0x7f080165;
        public static int nav_apps = 0x7f080166;
        public static int nav_camera = 0x7f080167;
        public static int nav_documents = 0x7f080168;
        public static int nav_downloads = 0x7f080169;
        public static int nav_home = 0x7f08016a;
        public static int nav_images = 0x7f08016b;
        public static int nav_internal = 0x7f08016c;
        public static int nav_music = 0x7f08016d;
        public static int nav_network = 0x7f08016e;
        public static int nav_new_window = 0x7f08016f;
        public static int nav_recycle = 0x7f080170;
        public static int nav_videos = 0x7f080171;
        public static int openWith = 0x7f08018a;
        public static int pager = 0x7f0801a2;
        public static int password = 0x7f0801a8;
        public static int passwordLayout = 0x7f0801a9;
        public static int pasteBar = 0x7f0801ab;
        public static int pasteButton = 0x7f0801ac;
        public static int pasteCancel = 0x7f0801ad;
        public static int pasteInfo = 0x7f0801ae;
        public static int permissionPanel = 0x7f0801b3;
        public static int port = 0x7f0801b6;
        public static int scroll = 0x7f0801ce;
        public static int share = 0x7f0801e0;
        public static int shareLayout = 0x7f0801e1;
        public static int special = 0x7f0801f2;
        public static int specialContent = 0x7f0801f3;
        public static int swipe = 0x7f08020b;
        public static int tabs = 0x7f08020d;
        public static int text = 0x7f08021d;
        public static int title = 0x7f08022e;
        public static int toolbar = 0x7f080232;
        public static int usage = 0x7f080246;
        public static int user = 0x7f080248;
        public static int userLayout = 0x7f080249;
        private id() {}
    }

    public static final class layout {
        public static int activity_image_viewer = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_text_editor = 0x7f0b001e;
        public static int dialog_progress = 0x7f0b002f;
        public static int dialog_server = 0x7f0b0030;
        public static int drawer_header = 0x7f0b0031;
        public static int item_action = 0x7f0b0034;
        public static int item_file = 0x7f0b0035;
        public static int item_file_grid = 0x7f0b0036;
        public static int item_home_tile = 0x7f0b0037;
        public static int item_storage = 0x7f0b0038;
        public static int item_tab = 0x7f0b0039;
        public static int pane = 0x7f0b0079;
        private layout() {}
    }

    public static final class menu {
        public static int drawer = 0x7f0d0000;
        public static int main = 0x7f0d0001;
        private menu() {}
    }

    public static final class drawable {
        public static int check_badge = 0x7f070081;
        public static int circle_bg = 0x7f070082;
        public static int ic_add = 0x7f070088;
        public static int ic_android = 0x7f070089;
        public static int ic_archive = 0x7f07008a;
        public static int ic_audio = 0x7f07008c;
        public static int ic_camera = 0x7f070093;
        public static int ic_check = 0x7f070094;
        public static int ic_check_white = 0x7f070095;
        public static int ic_close = 0x7f070098;
        public static int ic_copy = 0x7f070099;
        public static int ic_cut = 0x7f07009a;
        public static int ic_delete = 0x7f07009b;
        public static int ic_doc = 0x7f07009c;
        public static int ic_download = 0x7f07009d;
        public static int ic_edit = 0x7f07009e;
        public static int ic_file = 0x7f0700a1;
        public static int ic_folder = 0x7f0700a2;
        public static int ic_grid = 0x7f0700a3;
        public static int ic_home = 0x7f0700a4;
        public static int ic_image = 0x7f0700a5;
        public static int ic_info = 0x7f0700a6;
        public static int ic_lan = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;
        public static int ic_list = 0x7f0700aa;
        public static int ic_more = 0x7f0700ae;
        public static int ic_open = 0x7f0700b4;
        public static int ic_paste = 0x7f0700b5;
        public static int ic_phone = 0x7f0700b6;
        public static int ic_refresh = 0x7f0700b7;
        public static int ic_restore = 0x7f0700b8;
        public static int ic_sd = 0x7f0700b9;
        public static int ic_search = 0x7f0700ba;
        public static int ic_select_all = 0x7f0700bc;
        public static int ic_server = 0x7f0700bd;
        public static int ic_share = 0x7f0700be;
        public static int ic_sort = 0x7f0700bf;
        public static int ic_usb = 0x7f0700c0;
        public static int ic_video = 0x7f0700c1;
        public static int ic_window = 0x7f0700c2;
        public static int item_bg = 0x7f0700c3;
        public static int ripple_rounded = 0x7f070148;
        public static int thumb_placeholder = 0x7f07014a;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;
        private xml() {}
    }

    public static final class dimen {
        public static int action_bar_height   = 0x7f060051;
        public static int action_icon         = 0x7f060052;
        public static int check_size          = 0x7f060057;
        public static int crumb_height        = 0x7f060060;
        public static int grid_cell           = 0x7f060099;
        public static int list_icon           = 0x7f0600a4;
        public static int list_item_min_height= 0x7f0600a5;
        public static int list_item_padding   = 0x7f0600a6;
        public static int nav_icon            = 0x7f060455;
        public static int page_padding        = 0x7f060465;
        public static int storage_icon        = 0x7f060466;
        public static int text_action         = 0x7f060467;
        public static int text_crumb          = 0x7f060468;
        public static int text_detail         = 0x7f060469;
        public static int text_editor         = 0x7f06046a;
        public static int text_grid_detail    = 0x7f06046b;
        public static int text_grid_name      = 0x7f06046c;
        public static int text_hint           = 0x7f06046d;
        public static int text_name           = 0x7f06046e;
        public static int text_nav            = 0x7f06046f;
        public static int text_section        = 0x7f060470;
        public static int text_storage        = 0x7f060471;
        public static int text_tab            = 0x7f060472;
        public static int text_tile           = 0x7f060473;
        public static int text_tile_count     = 0x7f060474;
        public static int text_title          = 0x7f060475;
        public static int tile_icon           = 0x7f060476;
        public static int tile_icon_padding   = 0x7f060477;
        public static int viewer_button_height= 0x7f060480;
        private dimen() {}
    }

    public static final class style {
        public static int NavText = 0x7f110153;
        public static int PopupOverlay = 0x7f110162;
        public static int Theme_SimpleExplorer = 0x7f110352;
        public static int Theme_SimpleExplorer_Viewer = 0x7f110353;
        public static int ToolbarTitle = 0x7f1103f6;
        public static int Toolbar_Blue = 0x7f1103f5;
        public static int ViewerButton = 0x7f1103f7;
        private style() {}
    }

    public static final class integer {
        public static int home_columns = 0x7f090009;
        private integer() {}
    }
}
