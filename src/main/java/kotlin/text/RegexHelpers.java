/*
 * Static helpers that turn java.util.regex results into g_2 matches and IntRanges; the public
 * access-prefixed methods only forward to the private ones.
 */
package kotlin.text;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import range.IntRange;
import app.range.RangesKt;

public final class RegexHelpers {

    /**
     * ORs every option's value into one flag word, e.g. values 2 and 8 give 10; an empty iterable
     * gives 0.
     */
    private static final int toInt(Iterable<? extends RegexOption> options) {
        int value = 0;
        for (RegexOption option : options) {
            value |= option.getValue();
        }
        return value;
    }

    public static final g_2 accessFindNext(Matcher receiver, int startIndex, CharSequence input) {
        return findNext(receiver, startIndex, input);
    }

    public static final g_2 accessMatchEntire(Matcher receiver, CharSequence input) {
        return matchEntire(receiver, input);
    }

    public static final IntRange accessRange(MatchResult receiver) {
        return range(receiver);
    }

    public static final IntRange accessRange(MatchResult receiver, int index) {
        return range(receiver, index);
    }

    public static final int accessToInt(Iterable options) {
        return toInt(options);
    }

    /**
     * Matcher.find(index) resets the matcher and searches from index; no match gives null.
     */
    private static final g_2 findNext(Matcher receiver, int index, CharSequence input) {
        return !receiver.find(index) ? null : new RegexMatch(receiver, input);
    }

    /**
     * matches() must consume the whole input region, otherwise null is returned.
     */
    private static final g_2 matchEntire(Matcher receiver, CharSequence input) {
        return !receiver.matches() ? null : new RegexMatch(receiver, input);
    }

    /**
     * Built from start() and end() of the whole match through RangesKt.until.
     */
    private static final IntRange range(MatchResult receiver) {
        return RangesKt.until(receiver.start(), receiver.end());
    }

    private static final IntRange range(MatchResult receiver, int groupIndex) {
        return RangesKt.until(receiver.start(groupIndex), receiver.end(groupIndex));
    }

}
