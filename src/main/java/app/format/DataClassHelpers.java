package app.format;

/** The hashCode and toString steps of the app's data classes. */
public final class DataClassHelpers {
    private DataClassHelpers() {
    }

    /** One step of a data-class hashCode: (acc + value's hash, 0 for null) * multiplier. */
    public static int hashStep(Object value, int acc, int multiplier) {
        return (acc + (value == null ? 0 : value.hashCode())) * multiplier;
    }

    public static String format(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }

    /** Appends value and suffix to sb and returns the built string. */
    public static String appendAndBuild(StringBuilder sb, String value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }
}
