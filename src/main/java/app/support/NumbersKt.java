package app.support;

import kotlin.ranges.RangesKt;

/** The range clamp the app's code calls; it hands on to kotlin.ranges. */
public final class NumbersKt {
    private NumbersKt() {
    }

    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }
}
