/*
 * Immutable value holding the keep-alive settings: an on/off switch, an auto-login flag,
 * credentials and a portal URL. Equality, hashing and the text form cover all five fields, in the
 * manner of a data class. ServiceTask reloads one with KeepAlive.loadConfig on each 90-second tick
 * while connected or connecting, and runs the keep-alive only when enabled is true.
 */
package app.tunnel2;

import app.format.DataClassHelpers;
import kotlin.jvm.internal.Intrinsics;

public final class KeepAliveConfig {
    public final boolean enabled;
    public final boolean autoLogin;
    public final String username;
    public final String password;
    public final String portalUrl;

    /**
     * The three strings are rejected up front if null, so hashCode can call portalUrl.hashCode()
     * and equals can compare them without null handling.
     */
    public KeepAliveConfig(boolean enabled, boolean autoLogin, String username, String password, String portalUrl) {
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        Intrinsics.checkNotNullParameter(portalUrl, "portalUrl");
        this.enabled = enabled;
        this.autoLogin = autoLogin;
        this.username = username;
        this.password = password;
        this.portalUrl = portalUrl;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeepAliveConfig)) {
            return false;
        }
        KeepAliveConfig other = (KeepAliveConfig) obj;
        // Two configs are equal only when both flags and all three strings match.
        return this.enabled == other.enabled && this.autoLogin == other.autoLogin && Intrinsics.areEqual(this.username, other.username) && Intrinsics.areEqual(this.password, other.password) && Intrinsics.areEqual(this.portalUrl, other.portalUrl);
    }

    public final int hashCode() {
        // Fields are folded in declaration order, multiplying by 31 between steps: the flags start
        // the chain as (autoLogin + enabled*31)*31, so with both false that is (1237 + 38347)*31 =
        // 1227104; hashStep then mixes in username and password, and portalUrl's hash is added
        // last.
        return this.portalUrl.hashCode() + DataClassHelpers.hashStep(this.password, DataClassHelpers.hashStep(this.username, (Boolean.hashCode(this.autoLogin) + (Boolean.hashCode(this.enabled) * 31)) * 31, 31), 31);
    }

    public final String toString() {
        // Fields appear in declaration order, with portalUrl last and closed by ")".
        return DataClassHelpers.appendAndBuild(new StringBuilder("KeepAliveConfig(enabled=").append(this.enabled).append(", autoLogin=").append(this.autoLogin).append(", username=").append(this.username).append(", password=").append(this.password).append(", portalUrl="), this.portalUrl, ")");
    }

}
