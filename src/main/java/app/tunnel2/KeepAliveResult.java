/*
 * A value type with field-by-field equals, hashCode and toString, so two results with the same
 * flag, status and message compare equal.
 */
package app.tunnel2;

import app.format.DataClassHelpers;
import kotlin.jvm.internal.Intrinsics;

/**
 * Ayrıntılı keep-alive sonucu: başarı bayrağı, durum ve mesaj.
 */
public final class KeepAliveResult {
    public final boolean ok;
    public final String status;
    public final String message;
    /**
     * The parameter order (status, message, ok) differs from the field order; callers must pass ok
     * last.
     */
    public KeepAliveResult(String status, String message, boolean ok) {
        this.ok = ok; this.status = status; this.message = message;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeepAliveResult)) return false;
        KeepAliveResult other = (KeepAliveResult) o;
        if (ok != other.ok) return false;
        if (!status.equals(other.status)) return false;
        return Intrinsics.areEqual(message, other.message);
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the order ok, status, message with multiplier 31, the same fields
        // equals compares. status and message must be non-null here, since hashStep and
        // message.hashCode() read them.
        int result = Boolean.hashCode(ok) * 31;
        result = DataClassHelpers.hashStep(status, result, 31);
        return message.hashCode() + result;
    }

    @Override
    public final String toString() {
        return DataClassHelpers.appendAndBuild(new StringBuilder("KeepAliveResult(ok=").append(ok).append(", status=").append(status)
                .append(", message="), message, ")");
    }
}
