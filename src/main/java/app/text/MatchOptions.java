package app.text;

import kotlin.jvm.functions.Function1;

/** The step from one match to the next in a MatchSequence. */
public final class MatchOptions implements Function1<RegexMatch, RegexMatch> {
    public static final MatchOptions INSTANCE = new MatchOptions();

    private MatchOptions() {
    }

    @Override
    public RegexMatch invoke(RegexMatch match) {
        return match.next();
    }
}
