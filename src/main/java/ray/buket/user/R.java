package ray.buket.user;

public final class R {
    private R() {}

    public static final class color {
        public static int dim = 2131034197;
        public static int ink = 2131034208;
        public static int ivory = 2131034209;
        public static int panel = 2131034866;
        public static int petal = 2131034867;
        public static int rose = 2131034878;
        private color() {}
    }

    public static final class drawable {
        public static int bg_field = 2131165305;
        public static int ic_launcher_foreground = 2131165329;
        public static int ic_logo = 2131165330;
        public static int ic_stat_flower = 2131165339;
        public static int logo = 2131165341;
        private drawable() {}
    }

    public static final class id {
        public static int about = 2131230734;
        public static int address = 2131230789;
        public static int chosen = 2131230821;
        public static int comment = 2131230829;
        public static int date = 2131230843;
        public static int feed = 2131230886;
        public static int flowers = 2131230899;
        public static int name = 2131230999;
        public static int nav_order = 2131231000;
        public static int nav_shop = 2131231001;
        public static int nav_status = 2131231002;
        public static int occasion = 2131231017;
        public static int panel_order = 2131231037;
        public static int panel_shop = 2131231038;
        public static int panel_status = 2131231039;
        public static int phone = 2131231050;
        public static int pickup = 2131231051;
        public static int products = 2131231056;
        public static int recipient = 2131231061;
        public static int send = 2131231094;
        public static int shop_title = 2131231095;
        public static int shops = 2131231096;
        public static int status = 2131231125;
        public static int status_check = 2131231126;
        public static int status_id = 2131231127;
        public static int status_phone = 2131231128;
        public static int status_result = 2131231129;
        public static int time = 2131231164;
        private id() {}
    }

    public static final class layout {
        public static int activity_shop = 2131427356;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }

    public static final class style {
        public static int Theme_BuketUser = 2131755553;
        public static int Widget_Buket_Button = 2131755824;
        public static int Widget_Buket_Button_Outline = 2131755825;
        public static int Widget_Buket_Check = 2131755826;
        public static int Widget_Buket_Field = 2131755827;
        public static int Widget_Buket_Radio = 2131755828;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;
        private xml() {}
    }
}
