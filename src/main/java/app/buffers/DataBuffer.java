package app.buffers;

import okio.Buffer;

/** The byte buffer the app's code writes text into; each call hands on to an okio Buffer. */
public final class DataBuffer {
    private final Buffer buffer = new Buffer();

    public DataBuffer appendByte(int b) {
        buffer.writeByte(b);
        return this;
    }

    public DataBuffer appendHex(long v) {
        buffer.writeHexadecimalUnsignedLong(v);
        return this;
    }

    public String readText() {
        return buffer.readUtf8();
    }
}
