/*
 * The success result of MuxClient.open, wrapping the new MuxStream. MuxStream does not override
 * equals, so two results are equal only when they wrap the same stream object.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;
import common.MuxOpenResult;

public final class OpenedStream extends MuxOpenResult {

    public final MuxStream stream;
    public OpenedStream(MuxStream stream) { this.stream = stream; }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OpenedStream)) return false;
        return Intrinsics.areEqual(stream, ((OpenedStream) o).stream);
    }

    @Override
    public final int hashCode() {
        return stream.hashCode();
    }

    @Override
    public final String toString() {
        return "Opened(stream=" + stream + ")";
    }
}
