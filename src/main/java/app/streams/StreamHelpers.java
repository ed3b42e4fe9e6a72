package app.streams;

import java.io.Closeable;
import java.io.Reader;

import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

/** Reader helpers the app's code calls; each hands on to kotlin.io / kotlin.Result. */
public final class StreamHelpers {
    private StreamHelpers() {
    }

    public static String readText(Reader reader) {
        return TextStreamsKt.readText(reader);
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static Object failure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}
