package app.support;

import kotlin.ResultKt;

/** The failure value the decompiled code builds; it hands on to kotlin.Result. */
public final class Errors {
    private Errors() {
    }

    public static Object failure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}
