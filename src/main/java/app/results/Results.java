package app.results;

import kotlin.ResultKt;

/** The Result helper the app's code calls; it hands on to kotlin.ResultKt. */
public final class Results {

    private Results() {
    }

    /** A failed kotlin Result holding error (runCatching's failure branch). */
    public static Object failure(Throwable error) {
        return ResultKt.createFailure(error);
    }
}
