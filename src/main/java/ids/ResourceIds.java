/*
 * Holds integer ids as public static final constants in a final class with no state or methods.
 * Each value is a compile-time constant, so it is inlined into callers when they compile and can
 * serve as a switch case label. Changing a value here means recompiling every class that reads it.
 * Names are sorted in character-code order, and the values rise strictly in the same order from
 * 2131296321 to 2131297197. Every value is therefore distinct, and a switch over these constants
 * cannot hold duplicate labels.
 */
package ids;

public final class ResourceIds {
    /**
     * Opens a run of consecutive values, 2131296321 through 2131296329, that ends at
     * action_context_bar.
     */
    public static final int action_bar = 2131296321;
    public static final int action_bar_activity_content = 2131296322;
    public static final int action_bar_container = 2131296323;
    public static final int action_bar_root = 2131296324;
    public static final int action_bar_spinner = 2131296325;
    public static final int action_bar_subtitle = 2131296326;
    public static final int action_bar_title = 2131296327;
    public static final int action_container = 2131296328;
    public static final int action_context_bar = 2131296329;
    /**
     * The run breaks here: 2131296330 is skipped. Values are not contiguous, so no id can be
     * derived from a neighbour by adding an offset.
     */
    public static final int action_divider = 2131296331;
    public static final int action_image = 2131296332;
    public static final int action_menu_divider = 2131296333;
    public static final int action_menu_presenter = 2131296334;
    public static final int action_mode_bar = 2131296335;
    public static final int action_mode_bar_stub = 2131296336;
    public static final int action_mode_close_button = 2131296337;
    /**
     * Another skip: action_mode_close_button is 2131296337 and action_text 2131296339.
     */
    public static final int action_text = 2131296339;
    public static final int actions = 2131296340;
    public static final int activity_chooser_view_content = 2131296342;
    public static final int add = 2131296344;
    /**
     * The gap widens to 17 here, from add at 2131296344 to alertTitle at 2131296361.
     */
    public static final int alertTitle = 2131296361;
    public static final int async = 2131296372;
    public static final int auto = 2131296378;
    public static final int blocking = 2131296389;
    public static final int bottom = 2131296390;
    public static final int buttonPanel = 2131296402;
    public static final int center = 2131296424;
    public static final int checkbox = 2131296429;
    public static final int chronometer = 2131296436;
    public static final int container = 2131296460;
    public static final int content = 2131296462;
    public static final int contentPanel = 2131296463;
    public static final int content_layout = 2131296464;
    public static final int coordinator = 2131296470;
    public static final int custom = 2131296496;
    public static final int customPanel = 2131296497;
    public static final int decor_content_parent = 2131296508;
    public static final int default_activity_button = 2131296509;
    /**
     * design_bottom_sheet through design_navigation_view take the five consecutive values
     * 2131296514 to 2131296518.
     */
    public static final int design_bottom_sheet = 2131296514;
    public static final int design_menu_item_action_area = 2131296515;
    public static final int design_menu_item_action_area_stub = 2131296516;
    public static final int design_menu_item_text = 2131296517;
    public static final int design_navigation_view = 2131296518;
    public static final int edit_query = 2131296588;
    public static final int end = 2131296591;
    public static final int expand_activities_button = 2131296597;
    public static final int expanded_menu = 2131296600;
    public static final int fill = 2131296605;
    public static final int filled = 2131296608;
    public static final int fixed = 2131296612;
    public static final int forever = 2131296615;
    public static final int ghost_view = 2131296654;
    public static final int group_divider = 2131296660;
    public static final int home = 2131296667;
    public static final int icon = 2131296672;
    public static final int icon_group = 2131296676;
    public static final int image = 2131296682;
    public static final int info = 2131296691;
    public static final int italic = 2131296697;
    public static final int item_touch_helper_previous_elevation = 2131296699;
    public static final int labeled = 2131296714;
    public static final int left = 2131296719;
    public static final int line1 = 2131296726;
    public static final int line3 = 2131296727;
    public static final int listMode = 2131296729;
    public static final int list_item = 2131296732;
    public static final int masked = 2131296757;
    /**
     * materialize_root at 2131296827 sits 70 above masked at 2131296757, one of the widest gaps in
     * the list.
     */
    public static final int materialize_root = 2131296827;
    public static final int message = 2131296873;
    public static final int mini = 2131296875;
    public static final int mtrl_child_content_container = 2131296894;
    public static final int mtrl_internal_children_alpha_tag = 2131296895;
    public static final int multiply = 2131296907;
    public static final int navigation_header_container = 2131296914;
    public static final int none = 2131296927;
    public static final int normal = 2131296928;
    public static final int notification_background = 2131296930;
    public static final int notification_main_column = 2131296931;
    public static final int notification_main_column_container = 2131296932;
    public static final int outline = 2131296950;
    public static final int parallax = 2131296960;
    public static final int parentPanel = 2131296962;
    public static final int parent_matrix = 2131296964;
    public static final int pin = 2131296970;
    public static final int progress_circular = 2131296976;
    public static final int progress_horizontal = 2131296977;
    public static final int radio = 2131296978;
    /**
     * right is the first value at or above 2131297000; every later constant is larger.
     */
    public static final int right = 2131297000;
    public static final int right_icon = 2131297002;
    public static final int right_side = 2131297003;
    public static final int save_non_transition_alpha = 2131297007;
    public static final int screen = 2131297015;
    public static final int scrollIndicatorDown = 2131297017;
    public static final int scrollIndicatorUp = 2131297018;
    public static final int scrollView = 2131297019;
    public static final int scrollable = 2131297020;
    /**
     * The ten search_ names take consecutive values 2131297021 through 2131297030.
     */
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
    public static final int selected = 2131297034;
    public static final int shortcut = 2131297043;
    public static final int snackbar_action = 2131297061;
    public static final int snackbar_text = 2131297062;
    public static final int spacer = 2131297066;
    public static final int split_action_bar = 2131297074;
    public static final int src_atop = 2131297079;
    public static final int src_in = 2131297080;
    public static final int src_over = 2131297081;
    public static final int start = 2131297083;
    public static final int stretch = 2131297097;
    public static final int submenuarrow = 2131297098;
    public static final int submit_area = 2131297099;
    public static final int tabMode = 2131297108;
    public static final int tag_transition_group = 2131297118;
    public static final int tag_unhandled_key_event_manager = 2131297119;
    public static final int tag_unhandled_key_listeners = 2131297120;
    public static final int text = 2131297126;
    public static final int text2 = 2131297127;
    public static final int textSpacerNoButtons = 2131297129;
    public static final int textSpacerNoTitle = 2131297130;
    public static final int textinput_counter = 2131297141;
    public static final int textinput_error = 2131297142;
    public static final int textinput_helper_text = 2131297143;
    public static final int time = 2131297147;
    public static final int title = 2131297148;
    public static final int titleDividerNoCustom = 2131297149;
    public static final int title_template = 2131297150;
    public static final int top = 2131297154;
    public static final int topPanel = 2131297155;
    public static final int touch_outside = 2131297157;
    /**
     * The five transition_ names run consecutively from 2131297160 to 2131297164.
     */
    public static final int transition_current_scene = 2131297160;
    public static final int transition_layout_save = 2131297161;
    public static final int transition_position = 2131297162;
    public static final int transition_scene_layoutid_cache = 2131297163;
    public static final int transition_transform = 2131297164;
    public static final int uniform = 2131297171;
    public static final int unlabeled = 2131297172;
    public static final int up = 2131297173;
    public static final int view_offset_helper = 2131297182;
    public static final int visible = 2131297188;
    /**
     * The largest value, 2131297197, is below Integer.MAX_VALUE of 2147483647, so every constant
     * fits an int without overflow.
     */
    public static final int wrap_content = 2131297197;
}
