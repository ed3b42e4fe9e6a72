/*
 * Lists the four connection states: disconnected, connecting, connected and error.
 */
package app.tunnel2;

public enum ConnectionStatus {
    DISCONNECTED, CONNECTING, CONNECTED, ERROR
}
