package app.text;

import java.util.regex.Matcher;

/** The groups of a match; group(i) is null for a group that took no part in it. */
public final class RegexGroups {
    private final Matcher matcher;

    public RegexGroups(Matcher matcher) {
        this.matcher = matcher;
    }

    public RegexGroup group(int index) {
        String value = matcher.group(index);
        return value == null ? null : new RegexGroup(value);
    }
}
