// Stand-in for the obfuscated kotlin-stdlib class "kotlin.text.s" (part of StringsKt):
// w(String, char, String, int, Object) = substringAfter$default: the part after the first
// delimiter, or missingDelimiterValue when there is none; bit 2 of the mask means the
// missingDelimiterValue argument was left out, which makes it the string itself.
// The stdlib's substringAfter$default is synthetic, which javac will not call, so this stays.
package kotlin.text;

public class s_2 extends r_2 {
    protected s_2() {
    }

    public static String w(String receiver, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        if ((mask & 2) != 0) {
            missingDelimiterValue = receiver;
        }
        int index = receiver.indexOf(delimiter);
        return index == -1 ? missingDelimiterValue : receiver.substring(index + 1);
    }
}
