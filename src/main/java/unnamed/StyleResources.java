/*
 * Integer style ids for notification text and widget styles, held as fixed values that must agree
 * with the style resources they name.
 */
package unnamed;

public abstract class StyleResources {
    public static final int TextAppearance_Compat_Notification = 2131952097;
    public static final int TextAppearance_Compat_Notification_Info = 2131952098;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131952100;
    public static final int TextAppearance_Compat_Notification_Time = 2131952103;
    public static final int TextAppearance_Compat_Notification_Title = 2131952105;
    public static final int Widget_Compat_NotificationActionContainer = 2131952470;
    public static final int Widget_Compat_NotificationActionText = 2131952471;
    public static final int Widget_Support_CoordinatorLayout;

    static {
        // Because it is assigned here rather than inline, this field is not a constant variable,
        // so other classes read it at run time instead of embedding the number.
        Widget_Support_CoordinatorLayout = 2131952780;
    }
}
