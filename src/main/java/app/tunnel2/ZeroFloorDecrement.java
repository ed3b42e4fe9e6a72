/*
 * Decrements an int, stopping at zero; negative inputs also return zero.
 */
package app.tunnel2;

import java.util.function.IntUnaryOperator;

public final class ZeroFloorDecrement implements IntUnaryOperator {
    @Override
    public final int applyAsInt(int current) {
        return current > 0 ? current - 1 : 0;
    }
}
