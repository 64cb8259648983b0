/*
 * Gathers int constants named for text appearance and widget styles, mostly notification ones, in
 * place of literal numbers.
 */
package resources.ids;

/**
 * As with any static final int set from a literal, callers hold inlined copies of these values.
 */
public final class StyleIds {
    public static final int TextAppearance_Compat_Notification_Info = 0x7f110220;
    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f110222;
    public static final int TextAppearance_Compat_Notification_Time = 0x7f110225;
    public static final int TextAppearance_Compat_Notification_Title = 0x7f110227;
    public static final int Widget_Compat_NotificationActionContainer = 0x7f11031d;
    public static final int Widget_Compat_NotificationActionText = 0x7f11031e;
    public static final int TextAppearance_Compat_Notification = 0x7f11021f;
    public static final int Widget_Support_CoordinatorLayout = 0x7f1103b0;
}
