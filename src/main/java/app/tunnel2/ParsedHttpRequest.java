/*
 * Immutable result of parsing an HTTP request: the target host and port plus the header bytes
 * after rewriting, with generated equality, hashing and string form.
 */
package app.tunnel2;

import java.util.Arrays;

public final class ParsedHttpRequest {
    public final String host;
    public final int port;
    public final byte[] rewrittenHeaderBytes;

    public String toString() {
        // Arrays.toString prints every header byte as a signed decimal, so this string grows with
        // the header size.
        return "ParsedHttpRequest(host=" + this.host + ", port=" + this.port + ", rewrittenHeaderBytes=" + Arrays.toString(this.rewrittenHeaderBytes) + ")";
    }

    public int hashCode() {
        return (((this.host.hashCode() * 31) + Integer.hashCode(this.port)) * 31) + Arrays.hashCode(this.rewrittenHeaderBytes);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParsedHttpRequest)) {
            return false;
        }
        ParsedHttpRequest parsedHttpRequest = (ParsedHttpRequest) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.host, parsedHttpRequest.host)) {
            return false;
        }
        if (this.port != parsedHttpRequest.port) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.rewrittenHeaderBytes, parsedHttpRequest.rewrittenHeaderBytes);
    }

    public ParsedHttpRequest(String host, int port, byte[] rewrittenHeaderBytes) {
        this.host = host;
        this.port = port;
        this.rewrittenHeaderBytes = rewrittenHeaderBytes;
    }
}
