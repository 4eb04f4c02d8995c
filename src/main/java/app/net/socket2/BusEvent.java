/*
 * Events posted on the app's bus for socket, display, frame-rate and cursor changes.
 */
package app.net.socket2;

public enum BusEvent {
    EVENT_BUS_CONTROL_SOCKET_CONNECTED,
    EVENT_BUS_SOCKET_CONNECT_COMPLETE,
    EVENT_BUS_SOCKET_DISCONNECTED,
    EVENT_BUS_START_DISPLAY,
    EVENT_BUS_DISPLAY_CHANGED,
    EVENT_BUS_FPS,
    EVENT_BUS_CURSOR,
}
