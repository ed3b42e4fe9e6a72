package app.model;

/** A UDP datagram held until its SOCKS5 association is ready: destination ip, port and payload. */
public final class PacketEntry {
    public final Object first;
    public final Object second;
    public final Object third;

    public PacketEntry(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
