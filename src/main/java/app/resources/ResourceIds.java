/*
 * Declares named int identifiers as static final fields of a final class, read by name wherever
 * code needs one of these IDs. The names are listed in ASCII order and the values rise strictly
 * with them, so no two names share a value, though the values are not contiguous. All but two
 * fields are compile-time constants; fastadapter_item and fastadapter_item_adapter are blank
 * finals that the static initializer at the end assigns.
 */
package app.resources;

public final class ResourceIds {
    /**
     * A final field with a constant initializer like this one is a compile-time constant, so other
     * classes get its value copied in when they are compiled and may use it as a switch case
     * label; changing it means recompiling those classes.
     */
    public final static int action_bar = 0x7f090041;
    public final static int action_bar_activity_content = 0x7f090042;
    public final static int action_bar_container = 0x7f090043;
    public final static int action_bar_root = 0x7f090044;
    public final static int action_bar_spinner = 0x7f090045;
    public final static int action_bar_subtitle = 0x7f090046;
    public final static int action_bar_title = 0x7f090047;
    public final static int action_container = 0x7f090048;
    public final static int action_context_bar = 0x7f090049;
    /**
     * The values skip numbers, as here after action_context_bar, so a value cannot be worked out
     * from a field's place in the list.
     */
    public final static int action_divider = 0x7f09004b;
    public final static int action_image = 0x7f09004c;
    public final static int action_menu_divider = 0x7f09004d;
    public final static int action_menu_presenter = 0x7f09004e;
    public final static int action_mode_bar = 0x7f09004f;
    public final static int action_mode_bar_stub = 0x7f090050;
    public final static int action_mode_close_button = 0x7f090051;
    public final static int action_text = 0x7f090053;
    public final static int actions = 0x7f090054;
    public final static int activity_chooser_view_content = 0x7f090056;
    public final static int add = 0x7f090058;
    public final static int alertTitle = 0x7f090069;
    public final static int async = 0x7f090074;
    public final static int blocking = 0x7f090085;
    public final static int bottom = 0x7f090086;
    public final static int buttonPanel = 0x7f090092;
    public final static int checkbox = 0x7f0900ad;
    public final static int chronometer = 0x7f0900b4;
    public final static int content = 0x7f0900ce;
    public final static int contentPanel = 0x7f0900cf;
    public final static int custom = 0x7f0900f0;
    public final static int customPanel = 0x7f0900f1;
    public final static int decor_content_parent = 0x7f0900fc;
    public final static int default_activity_button = 0x7f0900fd;
    public final static int edit_query = 0x7f09014c;
    public final static int end = 0x7f09014f;
    public final static int expand_activities_button = 0x7f090155;
    public final static int expanded_menu = 0x7f090158;
    /**
     * Blank final with no initializer, so it is not a constant expression and cannot serve as a
     * switch case label; Java requires the static block below to assign it exactly once, and
     * removing that assignment fails to compile.
     */
    public final static int fastadapter_item;
    public final static int fastadapter_item_adapter;
    public final static int forever = 0x7f090167;
    public final static int group_divider = 0x7f090194;
    public final static int home = 0x7f09019b;
    public final static int icon = 0x7f0901a0;
    public final static int icon_group = 0x7f0901a4;
    public final static int image = 0x7f0901aa;
    public final static int info = 0x7f0901b3;
    public final static int italic = 0x7f0901b9;
    public final static int item_touch_helper_previous_elevation = 0x7f0901bb;
    public final static int left = 0x7f0901cf;
    public final static int line1 = 0x7f0901d6;
    public final static int line3 = 0x7f0901d7;
    public final static int listMode = 0x7f0901d9;
    /**
     * listMode sorts before list_item because uppercase letters come before the underscore in
     * ASCII, which keeps the values rising along the list.
     */
    public final static int list_item = 0x7f0901dc;
    public final static int message = 0x7f090269;
    public final static int multiply = 0x7f09028b;
    public final static int none = 0x7f09029f;
    public final static int normal = 0x7f0902a0;
    public final static int notification_background = 0x7f0902a2;
    public final static int notification_main_column = 0x7f0902a3;
    public final static int notification_main_column_container = 0x7f0902a4;
    public final static int parentPanel = 0x7f0902c2;
    public final static int progress_circular = 0x7f0902d0;
    public final static int progress_horizontal = 0x7f0902d1;
    public final static int radio = 0x7f0902d2;
    public final static int right = 0x7f0902e8;
    public final static int right_icon = 0x7f0902ea;
    public final static int right_side = 0x7f0902eb;
    public final static int screen = 0x7f0902f7;
    public final static int scrollIndicatorDown = 0x7f0902f9;
    public final static int scrollIndicatorUp = 0x7f0902fa;
    public final static int scrollView = 0x7f0902fb;
    public final static int search_badge = 0x7f0902fd;
    public final static int search_bar = 0x7f0902fe;
    public final static int search_button = 0x7f0902ff;
    public final static int search_close_btn = 0x7f090300;
    public final static int search_edit_frame = 0x7f090301;
    public final static int search_go_btn = 0x7f090302;
    public final static int search_mag_icon = 0x7f090303;
    public final static int search_plate = 0x7f090304;
    public final static int search_src_text = 0x7f090305;
    public final static int search_voice_btn = 0x7f090306;
    public final static int select_dialog_listview = 0x7f090309;
    public final static int shortcut = 0x7f090313;
    public final static int spacer = 0x7f09032a;
    public final static int split_action_bar = 0x7f090332;
    public final static int src_atop = 0x7f090337;
    public final static int src_in = 0x7f090338;
    public final static int src_over = 0x7f090339;
    public final static int start = 0x7f09033b;
    public final static int submenuarrow = 0x7f09034a;
    public final static int submit_area = 0x7f09034b;
    public final static int tabMode = 0x7f090354;
    public final static int tag_transition_group = 0x7f09035e;
    public final static int tag_unhandled_key_event_manager = 0x7f09035f;
    public final static int tag_unhandled_key_listeners = 0x7f090360;
    public final static int text = 0x7f090366;
    public final static int text2 = 0x7f090367;
    public final static int textSpacerNoButtons = 0x7f090369;
    public final static int textSpacerNoTitle = 0x7f09036a;
    public final static int time = 0x7f09037b;
    public final static int title = 0x7f09037c;
    public final static int titleDividerNoCustom = 0x7f09037d;
    public final static int title_template = 0x7f09037e;
    public final static int top = 0x7f090382;
    public final static int topPanel = 0x7f090383;
    public final static int uniform = 0x7f090393;
    public final static int up = 0x7f090395;
    public final static int wrap_content = 0x7f0903ad;

    static {
        // Both values fall between expanded_menu and forever, matching the ascending order of the
        // rest of the list.
        fastadapter_item = 0x7f09015a;
        fastadapter_item_adapter = 0x7f09015b;
    }
}
