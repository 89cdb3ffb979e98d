/*
 * Maps named resources to integer identifiers, one nested holder class per resource kind: bool,
 * color, drawable, font, id, integer, layout, mipmap, raw, string and xml. Other classes use a
 * field name instead of a raw number. The widget providers are the visible users. PrayerWidget
 * passes layout.widget_prayer to a RemoteViews, then reaches the views inside that layout through
 * id fields such as city_name and time_fajr. SearchWidget does the same with layout.widget_search.
 * There is no state or call order to respect: a holder class loads on first field access and only
 * returns its values.
 */
package ir.renlador.twa;

/**
 * Final with a private constructor, so it acts only as a namespace. The same pattern repeats in
 * every nested holder, so none of them can be instantiated or subclassed.
 */
public final class AppResources {

    private AppResources() {}

    /**
     * Boolean resource identifiers; the other holders below follow the same shape.
     */
    public static final class bool {
        private bool() {}

        /**
         * These fields are static but not final, so they are not compile-time constants. Java will
         * not inline them into callers, and they cannot be used as switch case labels; every use
         * reads the field at run time.
         */
        public static int enableNotification = 2130968578;
        public static int enableSiteSettingsShortcut = 2130968579;
    }

    /**
     * Color resource identifiers. None of the code here reads them directly, so any that are in
     * use are referenced by name from layout or drawable resources rather than from Java.
     */
    public static final class color {
        private color() {}

        public static int backgroundColor = 2131034141;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int ic_launcher_background = 2131034183;
        public static int navigationColor = 2131034196;
        public static int navigationColorDark = 2131034197;
        public static int navigationDividerColor = 2131034198;
        public static int navigationDividerColorDark = 2131034199;
        public static int shortcut_background = 2131034216;
        public static int widget_bg_color = 2131034225;
        public static int widget_btn_bg_color = 2131034226;
        public static int widget_divider = 2131034227;
        public static int widget_divider_subtle = 2131034228;
        public static int widget_search_bg_color = 2131034229;
        public static int widget_text_dim = 2131034230;
        public static int widget_text_hint = 2131034231;
        public static int widget_text_muted = 2131034232;
        public static int widget_text_primary = 2131034233;
        public static int widget_text_secondary = 2131034234;
        public static int widget_text_secondary2 = 2131034235;
    }

    /**
     * Drawable resource identifiers. Some names line up with layout and xml entries
     * (widget_preview_*), but each field is looked up on its own and nothing ties the pairs
     * together in code.
     */
    public static final class drawable {
        private drawable() {}

        public static int ic_edit = 2131165299;
        public static int ic_location = 2131165300;
        public static int ic_notification_icon = 2131165301;
        public static int ic_refresh = 2131165302;
        public static int ic_renlador_logo = 2131165304;
        public static int picker_btn_add = 2131165318;
        public static int picker_card_bg = 2131165319;
        public static int picker_icon_tile = 2131165320;
        public static int shortcut_legacy_background = 2131165321;
        public static int splash = 2131165322;
        public static int widget_bg = 2131165326;
        public static int widget_btn_bg = 2131165327;
        public static int widget_divider = 2131165328;
        public static int widget_logo_bg = 2131165329;
        public static int widget_preview_currency_photo = 2131165330;
        public static int widget_preview_prayer_photo = 2131165331;
        public static int widget_preview_search_photo = 2131165332;
        public static int widget_preview_weather_photo = 2131165333;
        public static int widget_search_bg = 2131165334;
    }

    /**
     * Font resource identifiers, one per weight.
     */
    public static final class font {
        private font() {}

        public static int vazir_bold = 2131230720;
        public static int vazir_light = 2131230721;
    }

    /**
     * View identifiers inside the layouts. PrayerWidget sets text on city_name, time_fajr,
     * time_noon and time_maghreb, and attaches click intents to btn_location and widget_root.
     * SearchWidget attaches one intent to widget_root, search_hint and logo. RemoteViews applies
     * these by id, so an id only has an effect if the inflated layout contains a view carrying it.
     */
    public static final class id {
        private id() {}

        public static int btn_add_currency = 2131296329;
        public static int btn_add_currency2x2 = 2131296330;
        public static int btn_add_prayer = 2131296331;
        public static int btn_add_search = 2131296332;
        public static int btn_add_weather = 2131296333;
        public static int btn_close = 2131296334;
        public static int btn_confirm = 2131296335;
        public static int btn_edit = 2131296336;
        public static int btn_grant_location = 2131296337;
        public static int btn_location = 2131296338;
        public static int btn_refresh = 2131296339;
        public static int city_list = 2131296345;
        public static int city_name = 2131296346;
        public static int currency_check = 2131296350;
        public static int currency_list = 2131296351;
        public static int currency_name = 2131296352;
        public static int detected_city = 2131296358;
        public static int fallback_hint = 2131296366;
        public static int location_desc = 2131296385;
        public static int logo = 2131296386;
        /**
         * The row entries form three sets of name, price and change views, row1 to row3.
         */
        public static int row1_change = 2131296405;
        public static int row1_name = 2131296406;
        public static int row1_price = 2131296407;
        public static int row2_change = 2131296408;
        public static int row2_name = 2131296409;
        public static int row2_price = 2131296410;
        public static int row3_change = 2131296411;
        public static int row3_name = 2131296412;
        public static int row3_price = 2131296413;
        public static int search_hint = 2131296424;
        public static int section_location = 2131296429;
        public static int selected_count = 2131296431;
        public static int temperature = 2131296459;
        public static int time_fajr = 2131296465;
        public static int time_maghreb = 2131296466;
        public static int time_noon = 2131296467;
        public static int update_time = 2131296476;
        public static int weather_desc = 2131296483;
        public static int weather_emoji = 2131296484;
        public static int widget_root = 2131296486;
        public static int wind_info = 2131296487;
    }

    /**
     * Integer resource identifiers.
     */
    public static final class integer {
        private integer() {}

        public static int splashScreenFadeOutDuration = 2131361797;
    }

    /**
     * Layout identifiers, passed as the second argument of the RemoteViews constructor.
     * PrayerWidget inflates widget_prayer and SearchWidget inflates widget_search, so renaming
     * either field means updating those calls as well.
     */
    public static final class layout {
        private layout() {}

        public static int activity_currency_config = 2131492892;
        public static int activity_weather_config = 2131492893;
        public static int activity_widget_picker = 2131492894;
        public static int item_currency_select = 2131492900;
        public static int widget_currency = 2131492911;
        public static int widget_currency_2x2 = 2131492912;
        public static int widget_prayer = 2131492913;
        public static int widget_preview_currency = 2131492914;
        public static int widget_preview_prayer = 2131492915;
        public static int widget_preview_weather = 2131492916;
        public static int widget_search = 2131492917;
        public static int widget_weather = 2131492918;
    }

    /**
     * Launcher icon identifiers.
     */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_maskable = 2131558401;
    }

    /**
     * Raw resource identifiers; the value refers to a packaged file, not to its contents.
     */
    public static final class raw {
        private raw() {}

        public static int web_app_manifest = 2131623937;
    }

    /**
     * String resource identifiers. The widget code here does not read them: its URLs and labels
     * are written inline as literals.
     */
    public static final class string {
        private string() {}

        public static int appName = 2131689500;
        public static int assetStatements = 2131689502;
        public static int fallbackType = 2131689529;
        public static int fullScopeUrl = 2131689534;
        public static int gcm_defaultSenderId = 2131689535;
        public static int generatorApp = 2131689536;
        public static int google_api_key = 2131689537;
        public static int google_app_id = 2131689538;
        public static int google_crash_reporting_api_key = 2131689539;
        public static int google_storage_bucket = 2131689540;
        public static int hostName = 2131689541;
        public static int launchUrl = 2131689544;
        public static int launcherName = 2131689545;
        public static int orientation = 2131689549;
        public static int project_id = 2131689550;
        public static int providerAuthority = 2131689551;
        public static int webManifestUrl = 2131689555;
        public static int widget_currency_desc = 2131689556;
        public static int widget_label_currency = 2131689557;
        public static int widget_label_currency_2x2 = 2131689558;
        public static int widget_label_prayer = 2131689559;
        public static int widget_label_search = 2131689560;
        public static int widget_label_weather = 2131689561;
        public static int widget_prayer_desc = 2131689562;
        public static int widget_search_desc = 2131689563;
        public static int widget_weather_desc = 2131689564;
    }

    /**
     * XML resource identifiers, including one appwidget_ entry per widget kind.
     */
    public static final class xml {
        private xml() {}

        public static int appwidget_currency = 2131886080;
        public static int appwidget_currency_2x2 = 2131886081;
        public static int appwidget_prayer = 2131886082;
        public static int appwidget_search = 2131886083;
        public static int appwidget_weather = 2131886084;
        public static int filepaths = 2131886085;
        public static int shortcuts = 2131886087;
    }

}
