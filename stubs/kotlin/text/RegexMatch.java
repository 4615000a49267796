// Stand-in for kotlin-stdlib's internal kotlin.text.MatcherMatchResult as the g_2 match result
// (kotlin.text.MatchResult) that RegexHelpers hands out: the stdlib class is not a g_2.
package kotlin.text;

import java.util.regex.Matcher;

import range.IntRange;

final class RegexMatch implements g_2 {
    private final Matcher matcher;
    private final CharSequence input;

    RegexMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    /** The range of the whole match. */
    @Override
    public IntRange a() {
        return RegexHelpers.accessRange(matcher);
    }

    /** The next match after this one (one further on after an empty match), or null. */
    @Override
    public g_2 next() {
        int nextIndex = matcher.end() + (matcher.end() == matcher.start() ? 1 : 0);
        return nextIndex <= input.length() ? RegexHelpers.accessFindNext(matcher.pattern().matcher(input), nextIndex, input) : null;
    }
}
