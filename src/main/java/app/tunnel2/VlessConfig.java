/*
 * Immutable value holding nineteen settings: an id, an address and port, a set of string options,
 * an alpn list, an allowInsecure flag, a remark and a mode. The constructor checks nothing. equals
 * and hashCode treat uuid, address, encryption, security and network as required, and every other
 * reference field as nullable. toString prints every field, uuid and publicKey included.
 */
package app.tunnel2;

import java.util.ArrayList;

public final class VlessConfig {

    public final String uuid;

    public final String address;
    public final int port;

    public final String encryption;

    public final String flow;

    public final String security;

    public final String network;

    public final String sni;

    public final String fingerprint;

    public final String publicKey;

    public final String shortId;

    public final String spiderX;

    public final String path;

    public final String hostHeader;

    public final String serviceName;

    /**
     * Compared by list equality, so order matters; null is allowed.
     */
    public final ArrayList<String> alpn;
    public final boolean allowInsecure;

    public final String remark;

    public final String mode;

    /**
     * Stores every argument as given; alpn keeps the caller's list object, so later changes to
     * that list show through here.
     */
    public VlessConfig(String uuid, String address, int port, String encryption, String flow, String security, String network, String sni, String fingerprint, String publicKey, String shortId, String spiderX, String path, String hostHeader, String serviceName, ArrayList<String> alpn, boolean allowInsecure, String remark, String mode) {
        this.uuid = uuid;
        this.address = address;
        this.port = port;
        this.encryption = encryption;
        this.flow = flow;
        this.security = security;
        this.network = network;
        this.sni = sni;
        this.fingerprint = fingerprint;
        this.publicKey = publicKey;
        this.shortId = shortId;
        this.spiderX = spiderX;
        this.path = path;
        this.hostHeader = hostHeader;
        this.serviceName = serviceName;
        this.alpn = alpn;
        this.allowInsecure = allowInsecure;
        this.remark = remark;
        this.mode = mode;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VlessConfig)) {
            return false;
        }
        VlessConfig vlessConfig = (VlessConfig) obj;
        // The five required fields are compared with equals directly and must be non-null in this
        // object; the other fields use the null-safe areEqual.
        return this.uuid.equals(vlessConfig.uuid) && this.address.equals(vlessConfig.address) && this.port == vlessConfig.port && this.encryption.equals(vlessConfig.encryption) && kotlin.jvm.internal.Intrinsics.areEqual(this.flow, vlessConfig.flow) && this.security.equals(vlessConfig.security) && this.network.equals(vlessConfig.network) && kotlin.jvm.internal.Intrinsics.areEqual(this.sni, vlessConfig.sni) && kotlin.jvm.internal.Intrinsics.areEqual(this.fingerprint, vlessConfig.fingerprint) && kotlin.jvm.internal.Intrinsics.areEqual(this.publicKey, vlessConfig.publicKey) && kotlin.jvm.internal.Intrinsics.areEqual(this.shortId, vlessConfig.shortId) && kotlin.jvm.internal.Intrinsics.areEqual(this.spiderX, vlessConfig.spiderX) && kotlin.jvm.internal.Intrinsics.areEqual(this.path, vlessConfig.path) && kotlin.jvm.internal.Intrinsics.areEqual(this.hostHeader, vlessConfig.hostHeader) && kotlin.jvm.internal.Intrinsics.areEqual(this.serviceName, vlessConfig.serviceName) && kotlin.jvm.internal.Intrinsics.areEqual(this.alpn, vlessConfig.alpn) && this.allowInsecure == vlessConfig.allowInsecure && kotlin.jvm.internal.Intrinsics.areEqual(this.remark, vlessConfig.remark) && kotlin.jvm.internal.Intrinsics.areEqual(this.mode, vlessConfig.mode);
    }

    @Override
    public final int hashCode() {
        // Combines hashes in constructor order with multiplier 31, and each nullable field
        // contributes 0 when null.
        int upToFlow = ((((((((this.uuid.hashCode() * 31) + this.address.hashCode()) * 31) + Integer.hashCode(this.port)) * 31) + this.encryption.hashCode()) * 31) + (this.flow == null ? 0 : this.flow.hashCode())) * 31;
        int upToNetwork = ((((upToFlow + this.security.hashCode()) * 31) + this.network.hashCode()) * 31);
        String sni = this.sni;
        int upToSni = (upToNetwork + (sni == null ? 0 : sni.hashCode())) * 31;
        String fingerprint = this.fingerprint;
        int upToFingerprint = (upToSni + (fingerprint == null ? 0 : fingerprint.hashCode())) * 31;
        String publicKey = this.publicKey;
        int upToPublicKey = (upToFingerprint + (publicKey == null ? 0 : publicKey.hashCode())) * 31;
        String shortId = this.shortId;
        int upToShortId = (upToPublicKey + (shortId == null ? 0 : shortId.hashCode())) * 31;
        String spiderX = this.spiderX;
        int upToSpiderX = (upToShortId + (spiderX == null ? 0 : spiderX.hashCode())) * 31;
        String path = this.path;
        int upToPath = (upToSpiderX + (path == null ? 0 : path.hashCode())) * 31;
        String hostHeader = this.hostHeader;
        int upToHostHeader = (upToPath + (hostHeader == null ? 0 : hostHeader.hashCode())) * 31;
        String serviceName = this.serviceName;
        ArrayList<String> alpn = this.alpn;
        int upToAlpn = (((upToHostHeader + (serviceName == null ? 0 : serviceName.hashCode())) * 31) + (alpn == null ? 0 : alpn.hashCode())) * 31;
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        int upToAllowInsecure = (upToAlpn + Boolean.hashCode(this.allowInsecure)) * 31;
        String remark = this.remark;
        int upToRemark = (upToAllowInsecure + (remark == null ? 0 : remark.hashCode())) * 31;
        String mode = this.mode;
        // The last field is added without a further multiply, which completes the standard
        // 31-based fold.
        return upToRemark + (mode != null ? mode.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "VlessConfig(uuid=" + this.uuid + ", address=" + this.address + ", port=" + this.port + ", encryption=" + this.encryption + ", flow=" + this.flow + ", security=" + this.security + ", network=" + this.network + ", sni=" + this.sni + ", fingerprint=" + this.fingerprint + ", publicKey=" + this.publicKey + ", shortId=" + this.shortId + ", spiderX=" + this.spiderX + ", path=" + this.path + ", hostHeader=" + this.hostHeader + ", serviceName=" + this.serviceName + ", alpn=" + this.alpn + ", allowInsecure=" + this.allowInsecure + ", remark=" + this.remark + ", mode=" + this.mode + ")";
    }
}
