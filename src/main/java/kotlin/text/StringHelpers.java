/*
 * Extends u_2 and adds three static methods, each passing its arguments unchanged to the method of
 * the same name on j_2, r_2 or s_2 and returning any result.
 */
package kotlin.text;

import java.io.IOException;

import app.functions.OneArgFunction;
import org.jetbrains.annotations.NotNull;

public final class StringHelpers extends u_2 {

    public static void appendElement(@NotNull Appendable receiver, Object value, OneArgFunction handler) throws IOException {
        j_2.appendElement(receiver, value, handler);
    }

    @NotNull
    public static String d(@NotNull CharSequence receiver, int startIndex) {
        return r_2.d(receiver, startIndex);
    }

    public static String w(String receiver, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        return s_2.w(receiver, delimiter, missingDelimiterValue, mask, marker);
    }

}
