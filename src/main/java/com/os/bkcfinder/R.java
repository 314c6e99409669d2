package com.os.bkcfinder;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int email=0x7f020000;
        public static final int handle_search=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int landline=0x7f020003;
        public static final int logo=0x7f020004;
        public static final int mobile=0x7f020005;
        public static final int mygradient_bg=0x7f020006;
        public static final int mygradient_for_address_page=0x7f020007;
        public static final int mygradient_for_center_body=0x7f020008;
        public static final int mygradient_for_center_header=0x7f020009;
        public static final int mygradient_for_totalcentercount=0x7f02000a;
        public static final int search_icon=0x7f02000b;
        public static final int search_icon_pressed=0x7f02000c;
        public static final int searchbanner=0x7f02000d;
        public static final int wood=0x7f02000e;
    }
    public static final class id {
        public static final int action_settings=0x7f080010;
        public static final int address=0x7f080006;
        public static final int banner=0x7f080001;
        public static final int center=0x7f080005;
        public static final int cityStateCenterCounterText=0x7f08000d;
        public static final int email=0x7f08000b;
        public static final int emailText=0x7f08000c;
        public static final int landline=0x7f080007;
        public static final int landlineText=0x7f080008;
        public static final int mobile=0x7f080009;
        public static final int mobileText=0x7f08000a;
        public static final int parentRL=0x7f080000;
        public static final int rlInsideScroll=0x7f08000f;
        public static final int scView=0x7f08000e;
        public static final int showAddress=0x7f080004;
        public static final int spinCity=0x7f080003;
        public static final int spinState=0x7f080002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int address_layout=0x7f030001;
        public static final int container_address_layout=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050002;
        public static final int search=0x7f050003;
        public static final int unavailable=0x7f050004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
