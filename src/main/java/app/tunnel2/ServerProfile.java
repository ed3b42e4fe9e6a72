/*
 * Immutable server connection profile made of an id, a display name, a server URL, a token, a
 * locked flag and a password. The constructor rejects null for every string. copy derives a
 * changed profile from an existing one, and equality and hashing cover all six fields.
 */
package app.tunnel2;

public final class ServerProfile {
    public final String id;
    public final boolean locked;
    public final String name;
    public final String password;
    public final String serverUrl;
    public final String token;

    // Mask bit 4 keeps the current serverUrl, bit 8 the current token.
    public static ServerProfile copy(ServerProfile serverProfile, String serverUrl, String token, boolean locked, int mask) {
        // Example: mask 4 keeps the old URL and takes the token argument, mask 12 keeps both so
        // that only locked can change, and mask 0 takes both arguments. Other bits have no effect.
        String newServerUrl = (mask & 4) != 0 ? serverProfile.serverUrl : serverUrl;
        String newToken = (mask & 8) != 0 ? serverProfile.token : token;
        // id, name and password always come from the original, and locked is always taken from locked,
        // whatever the mask.
        String id = serverProfile.id;
        // The null checks run on the chosen values before construction, so a null argument whose
        // bit is clear fails here and names its parameter.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        String name = serverProfile.name;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(newServerUrl, "serverUrl");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(newToken, "token");
        String password = serverProfile.password;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(password, "password");
        // The constructor takes its arguments in the order id, name, serverUrl, token, locked,
        // password, and this call follows that order.
        return new ServerProfile(id, name, newServerUrl, newToken, locked, password);
    }

    public String toString() {
        return "ServerProfile(id=" + this.id + ", name=" + this.name + ", serverUrl=" + this.serverUrl + ", token=" + this.token + ", locked=" + this.locked + ", password=" + this.password + ")";
    }

    public int hashCode() {
        // Combines id, name, serverUrl, token, locked and password in that order with the
        // multiplier 31.
        return (((((((((this.id.hashCode() * 31) + this.name.hashCode()) * 31) + this.serverUrl.hashCode()) * 31) + this.token.hashCode()) * 31) + Boolean.hashCode(this.locked)) * 31) + this.password.hashCode();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServerProfile)) {
            return false;
        }
        ServerProfile serverProfile = (ServerProfile) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, serverProfile.id)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.name, serverProfile.name)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.serverUrl, serverProfile.serverUrl)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.token, serverProfile.token)) {
            return false;
        }
        if (this.locked != serverProfile.locked) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.password, serverProfile.password);
    }

    public ServerProfile(String id, String name, String serverUrl, String token, boolean locked, String password) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(serverUrl, "serverUrl");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(token, "token");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(password, "password");
        this.id = id;
        this.name = name;
        this.serverUrl = serverUrl;
        this.token = token;
        this.locked = locked;
        this.password = password;
    }
}
