package app.text;

import java.util.Iterator;
import java.util.regex.Matcher;

import app.util.FormFieldRegex;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** The matches of a FormFieldRegex in an input from a start index: the first match, then each next one. */
public final class MatchSequence implements Sequence<RegexMatch> {
    private final FormFieldRegex regex;
    private final String input;
    private final int start;

    public MatchSequence(FormFieldRegex regex, String input, int start) {
        this.regex = regex;
        this.input = input;
        this.start = start;
    }

    @Override
    public Iterator<RegexMatch> iterator() {
        Matcher matcher = regex.regex.toPattern().matcher(input);
        RegexMatch first = matcher.find(start) ? new RegexMatch(matcher, input) : null;
        return SequencesKt.generateSequence(first, NextMatch.INSTANCE).iterator();
    }
}
