package app.tunnel2;

/** A DNS answer kept by TunnelRelay: the response bytes (its ID is replaced per query) and expiry. */
public final class CachedDnsEntry {

    public final byte[] responseTemplate;
    public final long expiresAtEpochMs;

    public CachedDnsEntry(byte[] responseTemplate, long expiresAtEpochMs) {
        this.responseTemplate = responseTemplate;
        this.expiresAtEpochMs = expiresAtEpochMs;
    }
}
