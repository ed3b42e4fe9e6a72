package app.tunnel2;

/**
 * Immutable server entry. Equality covers all six fields, including token and password.
 */
public final class ServerProfile {
    public final String id;
    public final boolean locked;
    public final String name;
    public final String password;
    public final String serverUrl;
    public final String token;

    // Mask bit 4 keeps the current serverUrl, bit 8 the current token.
    public static ServerProfile copy$default(ServerProfile serverProfile, String str3, String str4, boolean z, int i) {
        String newServerUrl = (i & 4) != 0 ? serverProfile.serverUrl : str3;
        String newToken = (i & 8) != 0 ? serverProfile.token : str4;
        // id, name and password always come from the original, and locked is always taken from z,
        // whatever the mask.
        String id = serverProfile.id;
        b1.h_2.e(id, "id");
        String name = serverProfile.name;
        b1.h_2.e(name, "name");
        b1.h_2.e(newServerUrl, "serverUrl");
        b1.h_2.e(newToken, "token");
        String password = serverProfile.password;
        b1.h_2.e(password, "password");
        return new ServerProfile(id, name, newServerUrl, newToken, z, password);
    }

    public String toString() {
        // The string includes token and password verbatim.
        return "ServerProfile(id=" + this.id + ", name=" + this.name + ", serverUrl=" + this.serverUrl + ", token=" + this.token + ", locked=" + this.locked + ", password=" + this.password + ")";
    }

    public int hashCode() {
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
        if (!b1.h_2.a(this.id, serverProfile.id)) {
            return false;
        }
        if (!b1.h_2.a(this.name, serverProfile.name)) {
            return false;
        }
        if (!b1.h_2.a(this.serverUrl, serverProfile.serverUrl)) {
            return false;
        }
        if (!b1.h_2.a(this.token, serverProfile.token)) {
            return false;
        }
        if (this.locked != serverProfile.locked) {
            return false;
        }
        return b1.h_2.a(this.password, serverProfile.password);
    }

    public ServerProfile(String id, String name, String serverUrl, String token, boolean locked, String password) {
        b1.h_2.e(id, "id");
        b1.h_2.e(name, "name");
        b1.h_2.e(serverUrl, "serverUrl");
        b1.h_2.e(token, "token");
        b1.h_2.e(password, "password");
        this.id = id;
        this.name = name;
        this.serverUrl = serverUrl;
        this.token = token;
        this.locked = locked;
        this.password = password;
    }
}
