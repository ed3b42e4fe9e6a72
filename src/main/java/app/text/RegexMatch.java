package app.text;

import java.util.regex.Matcher;

/** A regex match as the app's code reads it: the java.util.regex Matcher standing on the match. */
public final class RegexMatch {
    public final Matcher matcher;
    public final RegexGroups groups;
    private final String input;

    public RegexMatch(Matcher matcher, String input) {
        this.matcher = matcher;
        this.input = input;
        this.groups = new RegexGroups(matcher);
    }

    public MatchGroupList groupValues() {
        return new MatchGroupList(matcher);
    }

    /** The next match in the input (one further on after an empty match, as kotlin.text does), or null. */
    public RegexMatch next() {
        int from = matcher.end() + (matcher.end() == matcher.start() ? 1 : 0);
        Matcher nextMatcher = matcher.pattern().matcher(input);
        return from <= input.length() && nextMatcher.find(from) ? new RegexMatch(nextMatcher, input) : null;
    }
}
