/*
 * A bus message: a BusEvent plus at most one attached value, chosen by the constructor used; the
 * other fields are left null.
 */
package app.net.socket2;

import device.protocol.model.DisplayReport;
import device.protocol.model.FrameHeader;

import java.io.IOException;

public class StateEvent {
    /**
     * The fields are public and not final, so a receiver should check which one is set before
     * reading it.
     */
    public BusEvent event;
    public FrameHeader payload;
    public String message;
    public DisplayReport report;
    public IOException exception;

    public StateEvent(BusEvent event) {
        this.event = event;
    }

    public StateEvent(BusEvent event, IOException exception) {
        this.event = event;
        this.exception = exception;
    }

    public StateEvent(BusEvent event, DisplayReport report) {
        this.event = event;
        this.report = report;
    }

    public StateEvent(BusEvent event, String message) {
        this.event = event;
        this.message = message;
    }

    public StateEvent(BusEvent event, FrameHeader payload) {
        this.event = event;
        this.payload = payload;
    }
}
