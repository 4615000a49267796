// Stand-in for the obfuscated kotlin-stdlib type "kotlin.text.d" (RegexOption): each option
// carries the java.util.regex.Pattern flag it stands for.
package kotlin.text;

import java.util.regex.Pattern;

public enum d_2 {
    IGNORE_CASE(Pattern.CASE_INSENSITIVE),
    MULTILINE(Pattern.MULTILINE),
    LITERAL(Pattern.LITERAL),
    UNIX_LINES(Pattern.UNIX_LINES),
    COMMENTS(Pattern.COMMENTS),
    DOT_MATCHES_ALL(Pattern.DOTALL),
    CANON_EQ(Pattern.CANON_EQ);

    private final int value;

    d_2(int value) {
        this.value = value;
    }

    /** The Pattern flag of this option. */
    public int getValue() {
        return value;
    }
}
