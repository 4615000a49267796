// Stand-in for the obfuscated kotlin-stdlib class "kotlin.text.r" (part of StringsKt):
// d(CharSequence, int) = substring(startIndex), the characters from startIndex to the end.
package kotlin.text;

public class r_2 extends j_2 {
    protected r_2() {
    }

    /** substring from startIndex; throws IndexOutOfBoundsException when it is out of range. */
    public static String d(CharSequence receiver, int startIndex) {
        return receiver.subSequence(startIndex, receiver.length()).toString();
    }
}
