/*
 * Resolves color state lists by resource id and keeps a per-Context cache of them for older
 * platforms. On API 23 and up, getColorStateList hands the lookup straight to the Context. Below
 * that it checks the cache, then inflates the XML through ColorStateListInflater and stores the
 * result, and finally falls back to ResourceCompat when the id is a plain color or inflation gives
 * nothing. All cache reads and writes run under cacheLock, and each cached entry carries the
 * Configuration it was built under, so a configuration change makes it stale. Drawables go
 * straight to appcompat's ResourceManagerInternal.
 */
package app.colorres;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;

import app.xml.ColorStateListInflater;
import permission.ResourceCompat;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ColorResources {
    /**
     * One reusable TypedValue per thread, because Resources.getValue overwrites the object passed
     * in and a single shared instance would mix results across threads.
     */
    private static final ThreadLocal<TypedValue> typedValueCache;
    /**
     * Contexts are held as weak keys, so a Context's cached lists can be collected together with
     * it. Each SparseArray maps a resource id to its entry, and all access is guarded by
     * cacheLock.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListEntry>> colorCache;
    private static final Object cacheLock;

    static {
        colorCache = new WeakHashMap<>(0);
        typedValueCache = new ThreadLocal<>();
        cacheLock = new Object();
    }

    private static void addToCache(Context context, int i,  ColorStateList colorStateList) {
        // The lock covers both the WeakHashMap and the per-Context SparseArray, neither of which
        // is thread-safe on its own.
        synchronized (cacheLock) {
            SparseArray sparseArray;
            WeakHashMap<Context, SparseArray<ColorStateListEntry>> weakHashMap = colorCache;
            SparseArray<ColorStateListEntry> sparseArray2 = weakHashMap.get(context);
            sparseArray = sparseArray2;
            if (sparseArray2 == null) {
                sparseArray = new SparseArray();
                weakHashMap.put(context, sparseArray);
            }
            // append replaces any earlier entry for the same id. The Configuration recorded here
            // is what getCachedColorStateList compares against later.
            sparseArray.append(i, new ColorStateListEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    /**
     * Returns null on any miss: no array for this Context, an empty array, no entry for the id, or
     * an entry made under a different Configuration.
     */
    private static  ColorStateList getCachedColorStateList(Context context, int i) {
        synchronized (cacheLock) {
            SparseArray<ColorStateListEntry> sparseArray = colorCache.get(context);
            if (sparseArray != null) {
                if (sparseArray.size() > 0) {
                    ColorStateListEntry colorStateListEntry = sparseArray.get(i);
                    if (colorStateListEntry != null) {
                        if (colorStateListEntry.configuration.equals(context.getResources().getConfiguration())) {
                            return colorStateListEntry.colorStateList;
                        }
                        // The stale entry is dropped so that the caller inflates again and
                        // re-caches under the current Configuration.
                        sparseArray.remove(i);
                    }
                    return null;
                }
            }
            return null;
        }
    }

    public static  ColorStateList getColorStateList( Context context, int resId) {
        ColorStateList cachedColorStateList;
        // From API 23 the platform resolves color state lists itself, so the cache below is only
        // used on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }
        ColorStateList cachedColorStateList2 = getCachedColorStateList(context, resId);
        if (cachedColorStateList2 != null) {
            return cachedColorStateList2;
        }
        // Null here means the id is a plain color or the XML could not be inflated. Only
        // successful inflations are cached, so plain colors reach ResourceCompat on every call.
        ColorStateList inflateColorStateList = inflateColorStateList(context, resId);
        if (inflateColorStateList != null) {
            addToCache(context, resId, inflateColorStateList);
            return inflateColorStateList;
        }
        cachedColorStateList = ResourceCompat.loadColorStateList(context, resId);
        return cachedColorStateList;
    }

    private static TypedValue getTypedValue() {
        ThreadLocal<TypedValue> threadLocal = typedValueCache;
        TypedValue typedValue = threadLocal.get();
        if (typedValue == null) {
            TypedValue typedValue2 = new TypedValue();
            threadLocal.set(typedValue2);
            return typedValue2;
        }
        return typedValue;
    }

    /**
     * Lookups outside the try, getValue inside isColorResource and getXml, are not caught, so an
     * unknown id raises Resources.NotFoundException to the caller. Only failures while parsing the
     * XML are logged and turned into null.
     */
    private static ColorStateList inflateColorStateList( Context context, int i) {
        if (isColorResource(context, i)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(i);
        try {
            // The XML is inflated against the Context's theme, so theme attribute references in it
            // resolve there.
            return ColorStateListInflater.createFromXml(resources, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    // True when the value is a plain color int (TypedValue types 28..31), not an XML color state list.
    private static boolean isColorResource( Context context, int i) {
        Resources resources = context.getResources();
        TypedValue typedValue = getTypedValue();
        // Passing true resolves references, so an id that aliases another resource reports the
        // final value's type.
        resources.getValue(i, typedValue, true);
        int i2 = typedValue.type;
        return i2 >= 28 && i2 <= 31;
    }

    private static class ColorStateListEntry {
         final ColorStateList colorStateList;
         final Configuration configuration;

        ColorStateListEntry( ColorStateList colorStateList,  Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }

    /**
     * Delegates to appcompat's ResourceManagerInternal, a restricted appcompat class, which is
     * what the class-level lint suppression covers.
     */
    public static Drawable getDrawable(Context context, int i) {
        return ResourceManagerInternal.get().getDrawable(context, i);
    }
}
