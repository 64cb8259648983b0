/*
 * Maps stored theme preferences to Android style and colour resource IDs. resolveNightThemeStyle
 * picks a night or black style during a scheduled hour window, and otherwise falls back to the
 * base theme preference. getThemeStyle and getThemeColor map the same user_theme code to a
 * matching accent style and colour, so their two switches need the same cases to stay paired.
 */
package app.core;

import de.quatanor.R;

import java.util.Calendar;

public class ThemeResolver {

    /**
     * Returns the effective style resource ID for the current theme,
     * resolving the night mode based on the current hour and user prefs.
     *
     * @return style resource ID (R.style.*)
     */
    public static int resolveNightThemeStyle() {
        // 0 means no theme chosen yet; Android resource IDs are never 0, so the check below can
        // tell whether the night window applied.
        int resolvedTheme = 0;
        int baseTheme = Preferences.getInt("user_theme_base", 0);

        boolean autoScheduledNightTheme = Preferences.getBoolean("user_auto_night_mode", true);
        if (autoScheduledNightTheme) {
            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int startHour = Preferences.getInt("user_night_mode_start", 22);
            int endHour = Preferences.getInt("user_night_mode_end", 7);
            // Both ends are inclusive whole hours. With the defaults 22 and 7 the window wraps
            // midnight, so hours 22, 23 and 0 through 7 match and hour 12 does not. With start 8
            // and end 17 it is a plain range from 8 through 17.
            if(startHour <= endHour ? (currentHour >= startHour && currentHour <= endHour)
                    : (currentHour >= startHour || currentHour <= endHour)){
                resolvedTheme = Preferences.getBoolean("use_black_theme", false) ? R.style.BlackTheme : R.style.NightTheme;
            }
        }
        if (resolvedTheme == 0) {
            switch (baseTheme) {
                // Codes 111 and 112 match the dark and black codes used by getThemeStyle; any
                // other base value, including the default 0, gives AppTheme.
                case 111 -> resolvedTheme = R.style.NightTheme;
                case 112 -> resolvedTheme = R.style.BlackTheme;
                default -> resolvedTheme = R.style.AppTheme;
            }
        }

        return resolvedTheme;
    }

    /**
     * Code 5 has no case, so like 0 and any unknown value it gets BlueTheme.
     */
    public static int getThemeStyle() {
        return switch (Preferences.getInt("user_theme", 0)) {
            case 1 -> R.style.RedTheme;
            case 2 -> R.style.PurpleTheme;
            case 3 -> R.style.DpTheme;
            case 4 -> R.style.IndigoTheme;
            case 111 -> R.style.DarkModular;
            case 112 -> R.style.BlackModular;
            case 6 -> R.style.LbTheme;
            case 7 -> R.style.CyanTheme;
            case 8 -> R.style.TealTheme;
            case 9 -> R.style.GreenTheme;
            case 10 -> R.style.LgTheme;
            case 11 -> R.style.YellowTheme;
            case 12 -> R.style.AmberTheme;
            case 13 -> R.style.OrangeTheme;
            case 14 -> R.style.DoTheme;
            case 15 -> R.style.PinkTheme;
            case 16 -> R.style.LimeTheme;
            case 17 -> R.style.BlueGreyTheme;
            default -> R.style.BlueTheme;
        };
    }
    /**
     * Colours follow the same codes as getThemeStyle, with 5 and unknown codes also falling back
     * to blue.
     */
    public static int getThemeColor() {
        return switch (Preferences.getInt("user_theme", 0)) {
            case 1 -> R.color.red_500;
            case 2 -> R.color.purple_500;
            case 3 -> R.color.dp_500;
            case 4 -> R.color.indigo_500;
            case 111 -> R.color.grey_900;
            case 112 -> R.color.black;
            case 6 -> R.color.lb_500;
            case 7 -> R.color.cyan_500;
            case 8 -> R.color.teal_500;
            case 9 -> R.color.green_500;
            case 10 -> R.color.lg_500;
            case 11 -> R.color.yellow_500;
            case 12 -> R.color.amber_500;
            case 13 -> R.color.orange_500;
            case 14 -> R.color.do_500;
            case 15 -> R.color.pink_500;
            case 16 -> R.color.lime_500;
            case 17 -> R.color.bg_500;
            default -> R.color.blue_500;
        };
    }
}
