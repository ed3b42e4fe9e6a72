package app.text;

import java.util.AbstractList;
import java.util.regex.Matcher;

/** The group values of a match as a list ("" for a group that took no part), as kotlin.text gives them. */
public final class MatchGroupList extends AbstractList<String> {
    private final Matcher matcher;

    public MatchGroupList(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public String get(int index) {
        String value = matcher.group(index);
        return value == null ? "" : value;
    }

    @Override
    public int size() {
        return matcher.groupCount() + 1;
    }
}
