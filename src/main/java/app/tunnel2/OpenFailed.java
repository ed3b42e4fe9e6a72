/*
 * The failure result of MuxClient.open, carrying a reason such as "stopped", "connect_failed",
 * "send_failed", "open_timeout" or the text given to failAllPending. Equality compares only the
 * reason.
 */
package app.tunnel2;

import app.format.DataClassHelpers;
import kotlin.jvm.internal.Intrinsics;
import common.MuxOpenResult;

public final class OpenFailed extends MuxOpenResult {

    public final String reason;
    public OpenFailed(String reason) { this.reason = reason; }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OpenFailed)) return false;
        return Intrinsics.areEqual(reason, ((OpenFailed) o).reason);
    }

    @Override
    public final int hashCode() {
        return reason.hashCode();
    }

    @Override
    public final String toString() {
        return DataClassHelpers.appendAndBuild(new StringBuilder("Failed(reason="), reason, ")");
    }
}
