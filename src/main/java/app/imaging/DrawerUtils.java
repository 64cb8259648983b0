/*
 * Static helpers for the navigation drawer: reading a boolean from the MaterialDrawer theme
 * attributes, capping the drawer width, building the person avatar, selection colour lists,
 * start/end padding, a screen-shape test, and the drawables behind a drawer item.
 * applyItemBackground reads the legacy-style flag through getThemeBoolean. It then builds a
 * selected layer and an unselected layer, and stacks them according to the API level.
 */
package app.imaging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.R;
import com.mikepenz.materialdrawer.icons.MaterialDrawerFont;
import com.mikepenz.materialize.util.UIUtils;

@SuppressLint("InlinedApi")
public class DrawerUtils {
    /**
     * The attribute argument is an index into the R.styleable.MaterialDrawer array, such as
     * MaterialDrawer_material_drawer_legacy_style, not an attr id; the fallback is returned when
     * the theme does not set it.
     */
    public static boolean getThemeBoolean(Context context, int attribute, boolean fallback) {
        return context.getTheme().obtainStyledAttributes(R.styleable.MaterialDrawer).getBoolean(attribute, fallback);
    }

    /**
     * The drawer never gets wider than the screen minus the action bar height, so some content
     * stays visible. For example, a 1080px screen with a 168px action bar caps it at 912px, and
     * the smaller of that and the dimension resource wins.
     */
    public static int getDrawerWidth(Context context) {
        int maxWdith = UIUtils.getScreenWidth(context) - UIUtils.getActionBarHeight(context);
        int defaultWidth = context.getResources().getDimensionPixelSize(R.dimen.material_drawer_width);
        return Math.min(maxWdith, defaultWidth);
    }

    /**
     * A 56dp square with 16dp padding on every side, which leaves 24dp for the person glyph, drawn
     * in the accent colour on the primary colour.
     */
    public static Drawable createPersonPlaceholder(Context context) {
        return new IconicsDrawable(context, MaterialDrawerFont.Icon.mdf_person)
                .colorRes(R.color.accent)
                .backgroundColorRes(R.color.primary)
                .sizeDp(56)
                .paddingDp(16);
    }

    /**
     * ColorStateList takes the first spec that matches, and the empty spec matches every state.
     * The selected spec therefore has to come first, or selectedColor would never show.
     */
    public static ColorStateList createSelectorColors(int normalColor, int selectedColor) {
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        },
                new int[]{
                        selectedColor,
                        normalColor
                }
        );
    }

    /**
     * Reads the default display size in pixels from the window manager and the smallest width in
     * dp from the configuration, and combines them in the expression below.
     */
    public static boolean isTablet(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        Configuration configuration = context.getResources().getConfiguration();
        // true for square screens, a smallest width of at least 600dp, or portrait orientation
        boolean result = (metrics.widthPixels == metrics.heightPixels || configuration.smallestScreenWidthDp >= 600) ||
                (metrics.widthPixels < metrics.heightPixels);
        return (result);
    }

    /**
     * Only left and right get the drawer padding; top and bottom are set to 0.
     */
    public static void setDefaultPadding(View view) {
        int padding =
                view.getContext().getResources().getDimensionPixelSize(R.dimen.material_drawer_vertical_padding);
        view.setPadding(padding, 0, padding, 0);
    }

    /**
     * Start padding grows with the indent level, while end padding stays at one unit. With a
     * padding of 8px and indent 2, start is 16px and end is 8px. On API 17+ relative padding is
     * used so the indent follows RTL layouts; an indent of 0 leaves no start padding.
     */
    public static void setIndentPadding(View view, int indent) {
        int padding =
                view.getContext().getResources().getDimensionPixelSize(R.dimen.material_drawer_vertical_padding);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setPaddingRelative(indent * padding, 0, padding, 0);
        } else {
            view.setPadding(indent * padding, 0, padding, 0);
        }
    }

    /**
     * Builds a selected layer in colour bg and an unselected press layer, then installs them on
     * item. With the legacy style the layers are a flat colour and the theme's selectable
     * background. Otherwise both are rounded shapes inset by the item padding. showRipple only
     * adds fade durations to StateListDrawable transitions.
     */
    public static void applyItemBackground(Context context, View item, int bg, boolean showRipple) {
        Drawable selected, unselected;
        if (DrawerUtils.getThemeBoolean(context, R.styleable.MaterialDrawer_material_drawer_legacy_style, false)) {
            selected = new ColorDrawable(bg);
            unselected = UIUtils.getSelectableBackground(context);

        } else {
            int outerRadius = context.getResources().getDimensionPixelSize(R.dimen.material_drawer_item_corner_radius);
            int verticalInsets =
                    context.getResources().getDimensionPixelSize(R.dimen.material_drawer_item_background_padding_top_bottom);
            int horizontalInsets =
                    context.getResources().getDimensionPixelSize(R.dimen.material_drawer_item_background_padding_start_end);
            GradientDrawable selectedShape = new GradientDrawable();
            selectedShape.setColor(bg);
            selectedShape.setCornerRadius(outerRadius);

            // The inset keeps the rounded highlight clear of the item edges on all four sides, so
            // neighbouring items show gaps between their highlights.
            selected = new InsetDrawable(selectedShape, horizontalInsets, verticalInsets, horizontalInsets, verticalInsets);

            // With a null content layer, the RippleDrawable draws nothing at rest and clips the
            // colorControlHighlight ripple to the black mask. Only the mask's shape matters, not
            // its colour.
            if (Build.VERSION.SDK_INT >= 21) {
                GradientDrawable unselectedMask = new GradientDrawable();
                unselectedMask.setColor(Color.BLACK);
                unselectedMask.setCornerRadius(outerRadius);

                InsetDrawable insetDrawable =
                        new InsetDrawable(unselectedMask, horizontalInsets, verticalInsets, horizontalInsets, verticalInsets);
                ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}},
                        new int[]{UIUtils.getThemeColor(context, R.attr.colorControlHighlight)});
                unselected = new RippleDrawable(colorStateList, null, insetDrawable);
            } else {
                // Before API 21 there is no RippleDrawable, so the rounded shape itself is filled
                // with the highlight colour and shown as a pressed state.
                GradientDrawable unselectedMask = new GradientDrawable();
                unselectedMask.setColor(UIUtils.getThemeColor(context, R.attr.colorControlHighlight));
                unselectedMask.setCornerRadius(outerRadius);

                InsetDrawable insetDrawable =
                        new InsetDrawable(unselectedMask, horizontalInsets, verticalInsets, horizontalInsets, verticalInsets);

                StateListDrawable background = new StateListDrawable();
                if (showRipple) {
                    int animationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
                    background.setEnterFadeDuration(animationDuration);
                    background.setExitFadeDuration(animationDuration);
                }

                // show the highlight only while the item is pressed
                background.addState(new int[]{android.R.attr.state_pressed}, insetDrawable);
                // The empty state set comes last because it matches every state and would hide the
                // pressed highlight if it were added first.
                background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));

                unselected = background;
            }
        }
        // This outer list decides between the selected colour and the resting look, using the same
        // short fade when showRipple is true.
        StateListDrawable background = new StateListDrawable();
        if (showRipple) {
            int animationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
            background.setEnterFadeDuration(animationDuration);
            background.setExitFadeDuration(animationDuration);
        }

        // if this item is selected, set its color; on API 23+ the unselected drawable goes on top as foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            background.addState(new int[]{android.R.attr.state_selected}, selected);
            background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            UIUtils.setBackground(item, background);
            item.setForeground(unselected);
        } else {
            // View.setForeground exists only from API 23, so older versions fall back to the
            // unselected drawable as the default state. On those versions the press highlight is
            // hidden while the item is selected.
            background.addState(new int[]{android.R.attr.state_selected}, selected);
            background.addState(new int[]{}, unselected);
            UIUtils.setBackground(item, background);
        }
    }
}
