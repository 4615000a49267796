package kotlin.text;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import range.IntRange;
import app.range.RangesKt;

/**
 * Helpers over java.util.regex that build match results and ranges from a Matcher or MatchResult.
 */
public final class h_2 {

    /**
     * ORs the values of all options into one flag mask; an empty iterable gives 0, and repeated
     * options add nothing.
     */
    private static final int j(Iterable<? extends RegexOption> options) {
        int value = 0;
        for (RegexOption option : options) {
            value |= option.getValue();
        }
        return value;
    }

    public static final g_2 a(Matcher receiver, int startIndex, CharSequence input) {
        return f(receiver, startIndex, input);
    }

    public static final g_2 b(Matcher receiver, CharSequence input) {
        return g(receiver, input);
    }

    public static final IntRange c(MatchResult receiver) {
        return h(receiver);
    }

    public static final IntRange d(MatchResult receiver, int index) {
        return i(receiver, index);
    }

    public static final int e(Iterable options) {
        return j(options);
    }

    /**
     * Returns null when no match starts at or after index; otherwise the result wraps the matcher
     * in its current state.
     */
    private static final g_2 f(Matcher receiver, int index, CharSequence input) {
        return !receiver.find(index) ? null : new RegexMatch(receiver, input);
    }

    /**
     * Returns null unless the whole input matches.
     */
    private static final g_2 g(Matcher receiver, CharSequence input) {
        return !receiver.matches() ? null : new RegexMatch(receiver, input);
    }

    /**
     * Builds a half-open range, so the match [2, 5) becomes 2..4; an empty match gives an empty
     * range.
     */
    private static final IntRange h(MatchResult receiver) {
        return RangesKt.until(receiver.start(), receiver.end());
    }

    /**
     * Same half-open range, taken for the given group index.
     */
    private static final IntRange i(MatchResult receiver, int groupIndex) {
        return RangesKt.until(receiver.start(groupIndex), receiver.end(groupIndex));
    }

}
