/*
 * Resolves color state lists and drawables for a Context. On API 23 and above, color state lists
 * come straight from Context.getColorStateList. Below that they are looked up in a per-Context
 * cache, else inflated from XML against the context's theme and cached, else taken from
 * ContextCompat. Cache entries are keyed by resource id inside a WeakHashMap keyed by Context,
 * carry the Configuration seen when they were stored, and are read or written only while holding
 * cacheLock.
 */
package app.theme.tint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ThemedResources {
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
    /**
     * Weak keys let a Context drop out of the cache once nothing else references it; WeakHashMap
     * is not thread-safe, hence cacheLock around every access.
     */
    public static final WeakHashMap<Context, SparseArray<CacheEntry>> colorStateListCache = new WeakHashMap<>(0);
    public static final Object cacheLock = new Object();

    public static void addCachedColorStateList(
            final Context context, final int resId, final ColorStateList colorStateList) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> cacheEntries = colorStateListCache.get(context);
            if (cacheEntries == null) {
                cacheEntries = new SparseArray<>();
                colorStateListCache.put(context, cacheEntries);
            }
            cacheEntries.append(resId, new CacheEntry(
                    colorStateList, context.getResources().getConfiguration()));
        }
    }

    public static ColorStateList getCachedColorStateList(final Context context, final int resId) {
        synchronized (cacheLock) {
            final SparseArray<CacheEntry> cacheEntries = colorStateListCache.get(context);
            if (cacheEntries != null && cacheEntries.size() > 0) {
                final CacheEntry entry = cacheEntries.get(resId);
                if (entry != null) {
                    // An entry is valid only while the context's current configuration equals the
                    // one recorded at insert time. On a mismatch, such as after a configuration
                    // change, the entry is removed and null is returned so the caller inflates
                    // again.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    } else {
                        cacheEntries.remove(resId);
                    }
                }
            }
            return null;
        }
    }

    public static ColorStateList getColorStateList(final Context context, final int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return context.getColorStateList(resId);

        final ColorStateList cachedColorStateList = getCachedColorStateList(context, resId);
        if (cachedColorStateList != null) return cachedColorStateList;

        final ColorStateList colorStateList = loadColorStateList(context, resId);
        if (colorStateList != null) {
            addCachedColorStateList(context, resId, colorStateList);
            return colorStateList;
        }

        // Reached when the id resolves to a plain color, or when XML inflation failed.
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(final Context context, final int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    /**
     * Returns one reused TypedValue per thread, so a caller must finish with it before the next
     * call on the same thread overwrites it.
     */
    public static TypedValue obtainTypedValue() {
        TypedValue tv = typedValueCache.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueCache.set(tv);
        }
        return tv;
    }

    public static ColorStateList loadColorStateList(final Context context, final int resId) {
        // A resource whose value resolves (references followed) to a literal color int is not XML,
        // so no parser is opened and null sends the caller to its fallback.
        if (isColorResource(context, resId)) return null;

        final Resources res = context.getResources();
        final XmlResourceParser parser = res.getXml(resId);
        try {
            return ColorStateListInflaterCompat.createFromXml(res, parser, context.getTheme());
        } catch (final Exception e) {
            return null;
        } finally {
            // Closed on every path, including when inflation throws and null is returned.
            parser.close();
        }
    }

    public static boolean isColorResource(final Context context, final int resId) {
        final Resources res = context.getResources();
        final TypedValue value = obtainTypedValue();
        res.getValue(resId, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    public static class CacheEntry {
        public final ColorStateList colorStateList;
        public final Configuration configuration;

        public CacheEntry(
                final ColorStateList colorStateList, final Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
