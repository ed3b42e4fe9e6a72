package app.function;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kotlin.Pair;

import kotlin.jvm.functions.Function1;

/**
 * The small joinToString transforms the code passes by kind: 3 a byte as two lower-case hex
 * digits, 5 a form field pair as name=value (URL-encoded), 6 a cookie map entry as name=value.
 */
public final class JoinToStringTransform implements Function1<Object, CharSequence> {
    private final int kind;

    public JoinToStringTransform(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Object item) {
        switch (kind) {
            case 3:
                return String.format("%02x", ((Byte) item) & 0xff);
            case 5:
                Pair pair = (Pair) item;
                return encode((String) pair.getFirst()) + "=" + encode((String) pair.getSecond());
            default:
                Map.Entry entry = (Map.Entry) item;
                return entry.getKey() + "=" + entry.getValue();
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
