package app.support;

import kotlin.ranges.RangesKt;

/** The lower bound the app's code applies; it hands on to kotlin.ranges. */
public final class MathUtils {
    private MathUtils() {
    }

    public static long atLeast(long value, long minimumValue) {
        return RangesKt.coerceAtLeast(value, minimumValue);
    }
}
