package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * The ResourceHelper class holds static APIs to make the use of resources in the non-activity
 * of the application, way easier.
 * <p>Even though this is somehow bad practice, here's an example on why it's beneficial:
 * <br/>
 * You have a static helper class and want to resolve a string resource id...
 * {@link ResourceHelper#getString(int)} will save you the trouble
 * to passing a context to every single static function.
 * Normally the context would be needed to get hold of the resources.
 */
@SuppressWarnings("unused")
public class ResourceHelper {

    /**
     * Stays null until init. getString and getFormattedString then return "", while getColor
     * throws.
     */
    public static Resources resources;

    public static Resources getResources() {
        return resources;
    }

    /**
     * Resolves against the given context's theme rather than the stored resources, so themed
     * values follow that context.
     */
    public static int resolveAttribute(int attr, Context context) {
        TypedValue typedValue = new TypedValue();

        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    public static String getString(int id) {
        return resources == null ? "" : resources.getString(id);
    }

    public static String getFormattedString(int id, Object... args) {
        return resources == null ? "" : resources.getString(id, args);
    }

    public static void init(Context context) {
        // AppInit passes the application context, so the stored resources outlive any single
        // activity.
        resources = context.getResources();
    }

    public static int getColor(int id) {
        return resources.getColor(id);
    }
}
