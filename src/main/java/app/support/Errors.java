package app.support;

import java.io.Closeable;

import kotlin.ResultKt;
import kotlin.io.CloseableKt;

/** The failure value and close-with-cause the app's code calls; they hand on to kotlin. */
public final class Errors {
    private Errors() {
    }

    public static Object failure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    public static void closeSuppressing(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
