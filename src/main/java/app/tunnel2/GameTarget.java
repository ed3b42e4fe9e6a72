/*
 * Immutable description of a game server to probe, holding its id, display name, region and host.
 * Targets compare by value. equals and hashCode read every field, so all four must be non-null.
 * The port is not stored, and toString always reports it as 443.
 */
package app.tunnel2;

public final class GameTarget {
    public final String id;
    public final String name;
    public final String region;
    public final String host;

    public GameTarget(String id, String name, String region, String host) {
        this.id = id;
        this.name = name;
        this.region = region;
        this.host = host;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GameTarget)) {
            return false;
        }
        GameTarget gameTarget = (GameTarget) obj;
        return this.id.equals(gameTarget.id) && this.name.equals(gameTarget.name) && this.region.equals(gameTarget.region) && this.host.equals(gameTarget.host);
    }

    @Override
    public final int hashCode() {
        // Folds the four field hashes together with multiplier 31, then adds the hash of 443,
        // which is 443, so equal targets always get equal hashes.
        return Integer.hashCode(443) + (((((this.id.hashCode() * 31) + this.name.hashCode()) * 31 + this.region.hashCode()) * 31 + this.host.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("GameTarget(id=");
        sb.append(this.id);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", region=");
        sb.append(this.region);
        sb.append(", host=");
        sb.append(this.host);
        sb.append(", port=443)");
        return sb.toString();
    }
}
