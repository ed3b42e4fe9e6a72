/*
 * Immutable outcome of a server check: whether it passed, whether the server supports mux, and a
 * message. TunnelStartTask shows the message as the error text when ok is false and passes
 * supportsMux to ProxyServer; equality, hashing and text form cover all three fields.
 */
package app.tunnel2;

import app.format.DataClassHelpers;
import kotlin.jvm.internal.Intrinsics;

public final class VerifyProbeResult {

    public final String message;
    public final boolean ok;
    public final boolean supportsMux;

    public VerifyProbeResult(boolean ok, boolean supportsMux, String message) {
        // message must be non-null because it is published directly as status text and hashed
        // without a null check.
        Intrinsics.checkNotNullParameter(message, "message");
        this.ok = ok;
        this.supportsMux = supportsMux;
        this.message = message;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VerifyProbeResult)) {
            return false;
        }
        VerifyProbeResult verifyProbeResult = (VerifyProbeResult) obj;
        return this.ok == verifyProbeResult.ok && this.supportsMux == verifyProbeResult.supportsMux && Intrinsics.areEqual(this.message, verifyProbeResult.message);
    }

    public final int hashCode() {
        // The flags fold first and message is added last; for ok true and supportsMux false that
        // is (1237 + 1231*31)*31 = 1221338 plus message's hash.
        return this.message.hashCode() + ((Boolean.hashCode(this.supportsMux) + (Boolean.hashCode(this.ok) * 31)) * 31);
    }

    public final String toString() {
        return DataClassHelpers.appendAndBuild(new StringBuilder("VerifyProbeResult(ok=").append(this.ok).append(", supportsMux=").append(this.supportsMux).append(", message="), this.message, ")");
    }
}
