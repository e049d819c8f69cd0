package ru.tinkoff.scrollingpagerindicator;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968636;
        public static int fastScrollEnabled = 2130969168;
        public static int fastScrollHorizontalThumbDrawable = 2130969169;
        public static int fastScrollHorizontalTrackDrawable = 2130969170;
        public static int fastScrollVerticalThumbDrawable = 2130969171;
        public static int fastScrollVerticalTrackDrawable = 2130969172;
        public static int font = 2130969216;
        public static int fontProviderAuthority = 2130969218;
        public static int fontProviderCerts = 2130969219;
        public static int fontProviderFetchStrategy = 2130969221;
        public static int fontProviderFetchTimeout = 2130969222;
        public static int fontProviderPackage = 2130969223;
        public static int fontProviderQuery = 2130969224;
        public static int fontProviderSystemFontFamily = 2130969225;
        public static int fontStyle = 2130969226;
        public static int fontVariationSettings = 2130969227;
        public static int fontWeight = 2130969228;
        public static int lStar = 2130969368;
        public static int layoutManager = 2130969382;
        public static int nestedScrollViewStyle = 2130969637;
        public static int queryPatterns = 2130969734;
        public static int recyclerViewStyle = 2130969744;
        public static int reverseLayout = 2130969756;
        public static int scrollingPagerIndicatorStyle = 2130969771;
        public static int shortcutMatchRequired = 2130969816;
        public static int spanCount = 2130969857;
        public static int spi_dotColor = 2130969858;
        public static int spi_dotMinimumSize = 2130969859;
        public static int spi_dotSelectedColor = 2130969860;
        public static int spi_dotSelectedSize = 2130969861;
        public static int spi_dotSize = 2130969862;
        public static int spi_dotSpacing = 2130969863;
        public static int spi_firstDotDrawable = 2130969864;
        public static int spi_lastDotDrawable = 2130969865;
        public static int spi_looped = 2130969866;
        public static int spi_orientation = 2130969867;
        public static int spi_visibleDotCount = 2130969868;
        public static int spi_visibleDotThreshold = 2130969869;
        public static int stackFromEnd = 2130969890;
        public static int ttcIndex = 2130970164;

        private attr() {
        }
    }

    public static final class color {
        public static int androidx_core_ripple_material_light = 2131099675;
        public static int androidx_core_secondary_text_default_material_light = 2131099676;
        public static int notification_action_color_filter = 2131100637;
        public static int notification_icon_bg_color = 2131100638;
        public static int ripple_material_light = 2131100662;
        public static int secondary_text_default_material_light = 2131100664;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165290;
        public static int compat_button_inset_vertical_material = 2131165291;
        public static int compat_button_padding_horizontal_material = 2131165292;
        public static int compat_button_padding_vertical_material = 2131165293;
        public static int compat_control_corner_material = 2131165294;
        public static int compat_notification_large_icon_max_height = 2131165295;
        public static int compat_notification_large_icon_max_width = 2131165296;
        public static int fastscroll_default_thickness = 2131165387;
        public static int fastscroll_margin = 2131165388;
        public static int fastscroll_minimum_range = 2131165389;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165398;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165399;
        public static int item_touch_helper_swipe_escape_velocity = 2131165400;
        public static int notification_action_icon_size = 2131166253;
        public static int notification_action_text_size = 2131166254;
        public static int notification_big_circle_margin = 2131166255;
        public static int notification_content_margin_start = 2131166256;
        public static int notification_large_icon_height = 2131166257;
        public static int notification_large_icon_width = 2131166258;
        public static int notification_main_column_padding_top = 2131166259;
        public static int notification_media_narrow_margin = 2131166260;
        public static int notification_right_icon_size = 2131166261;
        public static int notification_right_side_padding_top = 2131166262;
        public static int notification_small_icon_background_padding = 2131166263;
        public static int notification_small_icon_size_as_large = 2131166264;
        public static int notification_subtext_size = 2131166265;
        public static int notification_top_pad = 2131166266;
        public static int notification_top_pad_large_text = 2131166267;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131231220;
        public static int notification_bg = 2131231221;
        public static int notification_bg_low = 2131231222;
        public static int notification_bg_low_normal = 2131231223;
        public static int notification_bg_low_pressed = 2131231224;
        public static int notification_bg_normal = 2131231225;
        public static int notification_bg_normal_pressed = 2131231226;
        public static int notification_icon_background = 2131231228;
        public static int notification_template_icon_bg = 2131231231;
        public static int notification_template_icon_low_bg = 2131231232;
        public static int notification_tile_bg = 2131231233;
        public static int notify_panel_notification_icon_bg = 2131231234;

        private drawable() {
        }
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131361813;
        public static int accessibility_custom_action_0 = 2131361814;
        public static int accessibility_custom_action_1 = 2131361815;
        public static int accessibility_custom_action_10 = 2131361816;
        public static int accessibility_custom_action_11 = 2131361817;
        public static int accessibility_custom_action_12 = 2131361818;
        public static int accessibility_custom_action_13 = 2131361819;
        public static int accessibility_custom_action_14 = 2131361820;
        public static int accessibility_custom_action_15 = 2131361821;
        public static int accessibility_custom_action_16 = 2131361822;
        public static int accessibility_custom_action_17 = 2131361823;
        public static int accessibility_custom_action_18 = 2131361824;
        public static int accessibility_custom_action_19 = 2131361825;
        public static int accessibility_custom_action_2 = 2131361826;
        public static int accessibility_custom_action_20 = 2131361827;
        public static int accessibility_custom_action_21 = 2131361828;
        public static int accessibility_custom_action_22 = 2131361829;
        public static int accessibility_custom_action_23 = 2131361830;
        public static int accessibility_custom_action_24 = 2131361831;
        public static int accessibility_custom_action_25 = 2131361832;
        public static int accessibility_custom_action_26 = 2131361833;
        public static int accessibility_custom_action_27 = 2131361834;
        public static int accessibility_custom_action_28 = 2131361835;
        public static int accessibility_custom_action_29 = 2131361836;
        public static int accessibility_custom_action_3 = 2131361837;
        public static int accessibility_custom_action_30 = 2131361838;
        public static int accessibility_custom_action_31 = 2131361839;
        public static int accessibility_custom_action_4 = 2131361840;
        public static int accessibility_custom_action_5 = 2131361841;
        public static int accessibility_custom_action_6 = 2131361842;
        public static int accessibility_custom_action_7 = 2131361843;
        public static int accessibility_custom_action_8 = 2131361844;
        public static int accessibility_custom_action_9 = 2131361845;
        public static int action_container = 2131361857;
        public static int action_divider = 2131361859;
        public static int action_image = 2131361860;
        public static int action_text = 2131361866;
        public static int actions = 2131361867;
        public static int async = 2131361893;
        public static int blocking = 2131361947;
        public static int chronometer = 2131361989;
        public static int dialog_button = 2131362084;
        public static int forever = 2131362222;
        public static int horizontal = 2131362257;
        public static int icon = 2131362265;
        public static int icon_group = 2131362267;
        public static int info = 2131362302;
        public static int italic = 2131362309;
        public static int item_touch_helper_previous_elevation = 2131362310;
        public static int line1 = 2131362443;
        public static int line3 = 2131362444;
        public static int normal = 2131362577;
        public static int notification_background = 2131362583;
        public static int notification_main_column = 2131362584;
        public static int notification_main_column_container = 2131362585;
        public static int right_icon = 2131362655;
        public static int right_side = 2131362656;
        public static int tag_accessibility_actions = 2131362791;
        public static int tag_accessibility_clickable_spans = 2131362792;
        public static int tag_accessibility_heading = 2131362793;
        public static int tag_accessibility_pane_title = 2131362794;
        public static int tag_on_apply_window_listener = 2131362796;
        public static int tag_on_receive_content_listener = 2131362797;
        public static int tag_on_receive_content_mime_types = 2131362798;
        public static int tag_screen_reader_focusable = 2131362799;
        public static int tag_state_description = 2131362800;
        public static int tag_transition_group = 2131362802;
        public static int tag_unhandled_key_event_manager = 2131362803;
        public static int tag_unhandled_key_listeners = 2131362804;
        public static int tag_window_insets_animation_callback = 2131362805;
        public static int text = 2131362806;
        public static int text2 = 2131362807;
        public static int time = 2131362827;
        public static int title = 2131362829;
        public static int vertical = 2131363127;
        public static int view_tree_lifecycle_owner = 2131363137;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427403;

        private integer() {
        }
    }

    public static final class layout {
        public static int custom_dialog = 2131558511;
        public static int notification_action = 2131558692;
        public static int notification_action_tombstone = 2131558693;
        public static int notification_template_custom_big = 2131558700;
        public static int notification_template_icon_group = 2131558701;
        public static int notification_template_part_chronometer = 2131558705;
        public static int notification_template_part_time = 2131558706;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131886723;

        private string() {
        }
    }

    public static final class style {
        public static int ScrollingPagerIndicator = 2131952077;
        public static int TextAppearance_Compat_Notification = 2131952218;
        public static int TextAppearance_Compat_Notification_Info = 2131952219;
        public static int TextAppearance_Compat_Notification_Line2 = 2131952221;
        public static int TextAppearance_Compat_Notification_Time = 2131952224;
        public static int TextAppearance_Compat_Notification_Title = 2131952226;
        public static int Widget_Compat_NotificationActionContainer = 2131952640;
        public static int Widget_Compat_NotificationActionText = 2131952641;

        private style() {
        }
    }

    public static final class styleable {
        public static int Capability_queryPatterns = 0;
        public static int Capability_shortcutMatchRequired = 1;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int ScrollingPagerIndicator_spi_dotColor = 0;
        public static int ScrollingPagerIndicator_spi_dotMinimumSize = 1;
        public static int ScrollingPagerIndicator_spi_dotSelectedColor = 2;
        public static int ScrollingPagerIndicator_spi_dotSelectedSize = 3;
        public static int ScrollingPagerIndicator_spi_dotSize = 4;
        public static int ScrollingPagerIndicator_spi_dotSpacing = 5;
        public static int ScrollingPagerIndicator_spi_firstDotDrawable = 6;
        public static int ScrollingPagerIndicator_spi_lastDotDrawable = 7;
        public static int ScrollingPagerIndicator_spi_looped = 8;
        public static int ScrollingPagerIndicator_spi_orientation = 9;
        public static int ScrollingPagerIndicator_spi_visibleDotCount = 10;
        public static int ScrollingPagerIndicator_spi_visibleDotThreshold = 11;
        public static int ViewPager2_android_orientation = 0;
        public static int[] Capability = new int[]{2130969734, 2130969816};
        public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968636, 2130969368};
        public static int[] FontFamily = new int[]{2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225};
        public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969216, 2130969226, 2130969227, 2130969228, 2130970164};
        public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = new int[]{16843173, 16844052};
        public static int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969382, 2130969756, 2130969857, 2130969890};
        public static int[] ScrollingPagerIndicator = new int[]{2130969858, 2130969859, 2130969860, 2130969861, 2130969862, 2130969863, 2130969864, 2130969865, 2130969866, 2130969867, 2130969868, 2130969869};
        public static int[] ViewPager2 = new int[]{16842948};

        private styleable() {
        }
    }
}
