/*
 * Builds a set-virtual-display request of candidate resolutions: addBoundaries adds the full
 * screen size and its 75% and 50% scalings through addEntry, then flags one of them with
 * markEntry, all in a shared ContactSet.
 */
package device.protocol.model;

import android.graphics.Point;

public class DisplayScaler {
    public int entryCount = 0;
    public RequestMessage virtualDisplayRequest;
    public ContactSet entries;

    public DisplayScaler() {
        virtualDisplayRequest = new RequestMessage(MessageId.BYPD_MESSAGE_ID_SET_VIRTUAL_DISPLAY, getRequestSize() - 20);

        entries = new ContactSet();
    }

    /**
     * The header's length is this size minus the 20-byte header, so only the payload is counted.
     */
    public static int getRequestSize() {
        // ten entries, 9 further bytes and the 20-byte message header
        return Contact.byteSize() * 10
                + 9
                + 20;
    }

    public void addEntry(int x, int y, int id) {
        Contact contact = entries.contacts[entryCount];
        contact.contactId = x;
        contact.xCoordinate = y;
        contact.yCoordinate = id;

        entryCount++;
        entries.frameIndex = entryCount;
    }

    public void addBoundaries(Point screenSize) {
        addEntry(screenSize.x, screenSize.y, 0);

        int resolutionX = ((int) (screenSize.x * 0.75));
        int resolutionY = ((int) (screenSize.y * 0.75));

        // Odd scaled sizes are raised by one to stay even, e.g. 1366*0.5 = 683 becomes 684.
        addEntry(resolutionX + (resolutionX % 2), resolutionY + (resolutionY % 2), 0);

        resolutionX = ((int) (screenSize.x * 0.5));
        resolutionY = ((int) (screenSize.y * 0.5));

        addEntry(resolutionX + (resolutionX % 2), resolutionY + (resolutionY % 2), 0);

        // The tests use the size before that raise: for 1920x1080 the half size 960x540 fails the
        // 600 test, but 1.5 times it, 1440x810, passes, so entry 1 is flagged.
        if((resolutionX) >= 800 && (resolutionY) >= 600) {
            markEntry(2);
        }else if((resolutionX) * 1.5 >= 800.0 && (resolutionY) * 1.5 >= 600.0) {
            markEntry(1);
        } else {
            markEntry(0);
        }
    }

    /**
     * Sets entry id's third value, stored as 0 by addBoundaries, to 1.
     */
    public final void markEntry(int id) {
        entries.contacts[id].yCoordinate = 1;
    }
}
