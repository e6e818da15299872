package com.ixvolix.macromap;

public final class R {
    public static final class attr {
        public static final int annotationTextColor = 2130771993;
        public static final int annotationTextHighlightColor = 2130771994;
        public static final int assistantBorderColor = 2130771972;
        public static final int assistantBorderHighlightColor = 2130771973;
        public static final int assistantBorderSize = 2130771977;
        public static final int assistantFilledColor = 2130771974;
        public static final int assistantFilledHighlightColor = 2130771975;
        public static final int assistantTextColor = 2130771976;
        public static final int escalatorElevatorIcon = 2130771991;
        public static final int escalatorEscalatorIcon = 2130771990;
        public static final int escalatorStairIcon = 2130771992;
        public static final int escalatorTextColor = 2130771988;
        public static final int escalatorTextHighlightColor = 2130771989;
        public static final int frameBorderColor = 2130771969;
        public static final int frameBorderSize = 2130771971;
        public static final int frameFilledColor = 2130771970;
        public static final int mapBackgroundColor = 2130771968;
        public static final int publicServiceAtmIcon = 2130771986;
        public static final int publicServiceTextColor = 2130771984;
        public static final int publicServiceTextHighlightColor = 2130771985;
        public static final int publicServiceToiletIcon = 2130771987;
        public static final int shopBorderColor = 2130771978;
        public static final int shopBorderHighlightColor = 2130771979;
        public static final int shopBorderSize = 2130771983;
        public static final int shopFilledColor = 2130771980;
        public static final int shopFilledHighlightColor = 2130771981;
        public static final int shopTextColor = 2130771982;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230720;
        public static final int activity_vertical_margin = 2131230721;
        public static final int default_margin = 2131230722;
    }

    public static final class drawable {
        public static final int header_return_button = 2130837542;
        public static final int ic_launcher = 2130837543;
        public static final int logo = 2130837561;
        public static final int search_button = 2130837595;
        public static final int shoppos9 = 2130837597;
        public static final int spinner_bg = 2130837598;
    }

    public static final class id {
        public static final int action_settings = 2131427541;
        public static final int button_curr = 2131427400;
        public static final int button_next = 2131427401;
        public static final int button_prev = 2131427399;
        public static final int display_linear = 2131427445;
        public static final int floor_layout_floor_list = 2131427357;
        public static final int floor_layout_name = 2131427356;
        public static final int head_center_text = 2131427470;
        public static final int head_title_button = 2131427469;
        public static final int search_button = 2131427471;
        public static final int shop_display = 2131427446;
        public static final int shop_more = 2131427448;
        public static final int shop_share = 2131427447;
        public static final int titlebar = 2131427468;
    }

    public static final class layout {
        public static final int floor_layout = 2130903047;
        public static final int navigation = 2130903062;
        public static final int shopposition = 2130903069;
        public static final int titlebar = 2130903076;
    }

    public static final class menu {
        public static final int shop_detail = 2131623938;
        public static final int shop_list = 2131623939;
    }

    public static final class string {
        public static final int action_settings = 2131165194;
        public static final int app_name = 2131165185;
        public static final int base_url = 2131165197;
        public static final int hello_world = 2131165192;
        public static final int position_server_adress = 2131165198;
        public static final int position_server_port = 2131165199;
        public static final int title_activity_category_list = 2131165196;
        public static final int title_activity_shop_detail = 2131165193;
        public static final int title_activity_shop_list = 2131165195;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
        public static final int TitleBarBackground = 2131296258;
    }

    public static final class styleable {
        public static final int MacroMap_annotationTextColor = 25;
        public static final int MacroMap_annotationTextHighlightColor = 26;
        public static final int MacroMap_assistantBorderColor = 4;
        public static final int MacroMap_assistantBorderHighlightColor = 5;
        public static final int MacroMap_assistantBorderSize = 9;
        public static final int MacroMap_assistantFilledColor = 6;
        public static final int MacroMap_assistantFilledHighlightColor = 7;
        public static final int MacroMap_assistantTextColor = 8;
        public static final int MacroMap_escalatorElevatorIcon = 23;
        public static final int MacroMap_escalatorEscalatorIcon = 22;
        public static final int MacroMap_escalatorStairIcon = 24;
        public static final int MacroMap_escalatorTextColor = 20;
        public static final int MacroMap_escalatorTextHighlightColor = 21;
        public static final int MacroMap_frameBorderColor = 1;
        public static final int MacroMap_frameBorderSize = 3;
        public static final int MacroMap_frameFilledColor = 2;
        public static final int MacroMap_mapBackgroundColor = 0;
        public static final int MacroMap_publicServiceAtmIcon = 18;
        public static final int MacroMap_publicServiceTextColor = 16;
        public static final int MacroMap_publicServiceTextHighlightColor = 17;
        public static final int MacroMap_publicServiceToiletIcon = 19;
        public static final int MacroMap_shopBorderColor = 10;
        public static final int MacroMap_shopBorderHighlightColor = 11;
        public static final int MacroMap_shopBorderSize = 15;
        public static final int MacroMap_shopFilledColor = 12;
        public static final int MacroMap_shopFilledHighlightColor = 13;
        public static final int MacroMap_shopTextColor = 14;
        public static final int[] MacroMap = {R.attr.mapBackgroundColor, R.attr.frameBorderColor, R.attr.frameFilledColor, R.attr.frameBorderSize, R.attr.assistantBorderColor, R.attr.assistantBorderHighlightColor, R.attr.assistantFilledColor, R.attr.assistantFilledHighlightColor, R.attr.assistantTextColor, R.attr.assistantBorderSize, R.attr.shopBorderColor, R.attr.shopBorderHighlightColor, R.attr.shopFilledColor, R.attr.shopFilledHighlightColor, R.attr.shopTextColor, R.attr.shopBorderSize, R.attr.publicServiceTextColor, R.attr.publicServiceTextHighlightColor, R.attr.publicServiceAtmIcon, R.attr.publicServiceToiletIcon, R.attr.escalatorTextColor, R.attr.escalatorTextHighlightColor, R.attr.escalatorEscalatorIcon, R.attr.escalatorElevatorIcon, R.attr.escalatorStairIcon, R.attr.annotationTextColor, R.attr.annotationTextHighlightColor};
    }
}
