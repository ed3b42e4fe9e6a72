package common;

/** The result of MuxClient.open: OpenedStream, OpenFailed or ShieldBlocked. */
public abstract class MuxOpenResult {
}
