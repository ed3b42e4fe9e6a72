/*
 * Immutable value holding a downBps, an upBps and a timestampMs, with equals, hashCode and
 * toString based on all three fields.
 */
package app.tunnel2;

public final class SpeedSample {

    public final long downBps;
    public final long upBps;
    public final long timestampMs;

    public SpeedSample(long downBps, long upBps, long timestampMs) {
        this.downBps = downBps;
        this.upBps = upBps;
        this.timestampMs = timestampMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SpeedSample)) {
            return false;
        }
        SpeedSample speedSample = (SpeedSample) obj;
        return this.downBps == speedSample.downBps && this.upBps == speedSample.upBps && this.timestampMs == speedSample.timestampMs;
    }

    public final int hashCode() {
        // Combines the three hashes as (down*31 + up)*31 + timestamp; for example, downBps 1,
        // upBps 2 and timestampMs 3 give (31 + 2)*31 + 3 = 1026.
        return Long.hashCode(this.timestampMs) + ((Long.hashCode(this.upBps) + (Long.hashCode(this.downBps) * 31)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("SpeedSample(downBps=");
        sb.append(this.downBps);
        sb.append(", upBps=");
        sb.append(this.upBps);
        sb.append(", timestampMs=");
        sb.append(this.timestampMs);
        sb.append(')');
        return sb.toString();
    }
}
