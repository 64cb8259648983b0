/*
 * Holds integer view ids as public static final fields, so code can refer to a view by name
 * instead of by a raw number. Most fields get an inline literal and are compile-time constants.
 * color_preference_widget, palette and selected_checkmark are blank finals assigned in the static
 * block at the end. The values rise in the order the fields are declared and no two are equal, so
 * each number maps back to exactly one name.
 */
package app.ui.ids;

/**
 * Collection of all view-ids to allow referencing them in code.
 */
public final class ViewIds {

    /**
     * Fields with an inline literal are constant variables: javac copies the value into each class
     * that reads them, so a changed value only takes effect in callers that are recompiled, and
     * reading one does not initialize ViewIds.
     */
    public static final int action0 = 2131296317;
    public static final int action_bar = 2131296321;
    public static final int action_bar_activity_content = 2131296322;
    public static final int action_bar_container = 2131296323;
    public static final int action_bar_root = 2131296324;
    public static final int action_bar_spinner = 2131296325;
    public static final int action_bar_subtitle = 2131296326;
    public static final int action_bar_title = 2131296327;
    public static final int action_context_bar = 2131296329;
    public static final int action_divider = 2131296331;
    public static final int action_menu_divider = 2131296333;
    public static final int action_menu_presenter = 2131296334;
    public static final int action_mode_bar = 2131296335;
    public static final int action_mode_bar_stub = 2131296336;
    public static final int action_mode_close_button = 2131296337;
    public static final int activity_chooser_view_content = 2131296342;
    public static final int alertTitle = 2131296361;
    public static final int always = 2131296365;
    public static final int beginning = 2131296387;
    public static final int buttonPanel = 2131296402;
    public static final int cancel_action = 2131296410;
    public static final int checkbox = 2131296429;
    public static final int chronometer = 2131296436;
    public static final int collapseActionView = 2131296453;
    /**
     * Blank final with no initializer; its value comes from the static block, so it is not a
     * constant expression, cannot serve as a switch case label or annotation value, and each read
     * goes through the field at run time.
     */
    public static final int color_preference_widget;
    public static final int contentPanel = 2131296463;
    public static final int custom = 2131296496;
    public static final int customPanel = 2131296497;
    public static final int decor_content_parent = 2131296508;
    public static final int default_activity_button = 2131296509;
    public static final int disableHome = 2131296535;
    public static final int edit_query = 2131296588;
    public static final int end = 2131296591;
    public static final int end_padder = 2131296593;
    public static final int expand_activities_button = 2131296597;
    public static final int expanded_menu = 2131296600;
    public static final int home = 2131296667;
    public static final int homeAsUp = 2131296668;
    public static final int icon = 2131296672;
    public static final int icon_frame = 2131296675;
    public static final int ifRoom = 2131296679;
    public static final int image = 2131296682;
    public static final int info = 2131296691;
    public static final int item_touch_helper_previous_elevation = 2131296699;
    public static final int line1 = 2131296726;
    public static final int line3 = 2131296727;
    public static final int listMode = 2131296729;
    public static final int list_item = 2131296732;
    public static final int media_actions = 2131296860;
    public static final int middle = 2131296874;
    public static final int multiply = 2131296907;
    public static final int never = 2131296922;
    public static final int none = 2131296927;
    public static final int normal = 2131296928;
    /**
     * Like color_preference_widget, assigned only in the static block, so reading it from another
     * class first triggers ViewIds class initialization.
     */
    public static final int palette;
    public static final int parentPanel = 2131296962;
    public static final int progress_circular = 2131296976;
    public static final int progress_horizontal = 2131296977;
    public static final int radio = 2131296978;
    public static final int screen = 2131297015;
    public static final int scrollIndicatorDown = 2131297017;
    public static final int scrollIndicatorUp = 2131297018;
    public static final int scrollView = 2131297019;
    public static final int search_badge = 2131297021;
    public static final int search_bar = 2131297022;
    public static final int search_button = 2131297023;
    public static final int search_close_btn = 2131297024;
    public static final int search_edit_frame = 2131297025;
    public static final int search_go_btn = 2131297026;
    public static final int search_mag_icon = 2131297027;
    public static final int search_plate = 2131297028;
    public static final int search_src_text = 2131297029;
    public static final int search_voice_btn = 2131297030;
    public static final int select_dialog_listview = 2131297033;
    /**
     * Third blank final; the value set in the static block falls between select_dialog_listview
     * and shortcut, which keeps the ascending order.
     */
    public static final int selected_checkmark;
    public static final int shortcut = 2131297043;
    public static final int showCustom = 2131297044;
    public static final int showHome = 2131297045;
    public static final int showTitle = 2131297046;
    public static final int spacer = 2131297066;
    public static final int split_action_bar = 2131297074;
    public static final int src_atop = 2131297079;
    public static final int src_in = 2131297080;
    public static final int src_over = 2131297081;
    public static final int status_bar_latest_event_content = 2131297092;
    public static final int submit_area = 2131297099;
    public static final int switchWidget = 2131297107;
    public static final int tabMode = 2131297108;
    public static final int text = 2131297126;
    public static final int text2 = 2131297127;
    public static final int textSpacerNoButtons = 2131297129;
    public static final int time = 2131297147;
    public static final int title = 2131297148;
    public static final int title_template = 2131297150;
    public static final int topPanel = 2131297155;
    public static final int up = 2131297173;
    public static final int useLogo = 2131297174;
    public static final int withText = 2131297194;
    /**
     * Last and largest value; a new field must keep names and values unique, since nothing here
     * checks for duplicates.
     */
    public static final int wrap_content = 2131297197;

    static {
        // Runs once when the class is initialized, before any outside read of the three blank
        // finals can see them; each must be assigned exactly once here or compilation fails.
        color_preference_widget = 2131296454;
        palette = 2131296955;
        selected_checkmark = 2131297035;
    }
}
