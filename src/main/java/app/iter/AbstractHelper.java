package app.iter;

/** Base of the static converter holders in this package. */
public abstract class AbstractHelper {
}
