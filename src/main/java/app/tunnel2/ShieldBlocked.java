/*
 * A singleton failure result that MuxClient.open returns when a waiter's reason is
 * "shield_blocked".
 */
package app.tunnel2;

import common.MuxOpenResult;

/** Shield'ın akışı engellediğini bildiren açılış sonucu. */
public final class ShieldBlocked extends MuxOpenResult {

    public static final ShieldBlocked INSTANCE = new ShieldBlocked();

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof ShieldBlocked;
    }

    @Override
    public final int hashCode() {
        // A fixed hash, consistent with equals treating every ShieldBlocked as equal.
        return 499581582;
    }

    @Override
    public final String toString() {
        return "ShieldBlocked";
    }
}
