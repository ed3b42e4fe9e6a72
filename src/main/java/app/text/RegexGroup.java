package app.text;

/** One group of a match, read as its value. */
public final class RegexGroup {
    public final String value;

    public RegexGroup(String value) {
        this.value = value;
    }
}
