/*
 * Null-safe equality and hashing helpers, plus toString with a fallback text for null.
 */
package app.util;

import android.os.Build;

import java.util.Arrays;

public class ObjectUtils {
    /** Null-safe equivalent of {@code a.equals(b)}. */
    public static boolean equal(Object a, Object b) {
        // Both branches give the same result; java.util.Objects exists only from API 19, so older
        // devices use the inline check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return java.util.Objects.equals(a, b);
        else
            return a == b || (a != null && a.equals(b));
    }

    /** Null-safe hash code generation */
    public static int hash(Object... objects) {
        // Objects.hash delegates to Arrays.hashCode, so hashes match on every API level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return java.util.Objects.hash(objects);
        else
            return Arrays.hashCode(objects);
    }

    public static String toStringOrDefault(Object o, String stringOnNull) {
        if(o != null)
            return o.toString();
        else
            return stringOnNull;
    }
}
