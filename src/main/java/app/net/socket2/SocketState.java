/*
 * Socket states with their disconnect reasons as sub-states; subState lives on the shared enum
 * constant, so every user sees the same value.
 */
package app.net.socket2;

public enum SocketState {
    NONE(0),
    SOCKET_DISCONNECTED(1),
    SOCKET_CONNECT_COMPLETE(4);

    public SocketSubState subState = SocketSubState.NONE;

    SocketState(int value) {
    }

    public enum SocketSubState {
        NONE,
        SOCKET_CLOSED,
        KEEPALIVE_TIMEOUT,
        INVALID_PROTOCOL,
        DISPLAY_CHANGED,
        TERMINATE_ASKED;
    }
}
