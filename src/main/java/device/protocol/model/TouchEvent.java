package device.protocol.model;

import androidx.core.util.Pools;
import timber.log.Timber;
import core.common.debug.check.assertion.Assert;


/**
 * A single touch contact carries a phase, the attribute bits derived from it, an id and a
 * position. TouchReport serializes it as 8 bytes.
 */
public class TouchEvent {

    public TouchPhase phase;
    public byte attrib;
    public byte contactId;
    public Short xPos;
    public Short yPos;
    /**
     * An instance idle in the pool has refCount 0. obtain and copyOf hand it out at 1, and each
     * retain adds one holder.
     */
    public int refCount = 0;

    /**
     * Began and moved both set in-range, confidence and tip-switch. Stationary drops tip-switch,
     * and ended and cancelled carry no bits.
     */
    public static final byte beganAttrib = (byte) (TouchAttribute
            .BYPD_TOUCH_ATTRIB_IN_RANGE
            .value
            | TouchAttribute.BYPD_TOUCH_ATTRIB_CONFIDENCE.value
            | TouchAttribute.BYPD_TOUCH_ATTRIB_TIP_SWITCH.value);

    /**
     * This field is not final and is shared by every event, so reassigning it changes what
     * setPhase assigns from then on.
     */
    public static byte movedAttrib = (byte) (TouchAttribute
            .BYPD_TOUCH_ATTRIB_IN_RANGE
            .value
            | TouchAttribute.BYPD_TOUCH_ATTRIB_CONFIDENCE.value
            | TouchAttribute.BYPD_TOUCH_ATTRIB_TIP_SWITCH.value);

    public static byte stationaryAttrib = (byte) (TouchAttribute
            .BYPD_TOUCH_ATTRIB_IN_RANGE
            .value
            | TouchAttribute.BYPD_TOUCH_ATTRIB_CONFIDENCE.value);

    public static byte endedAttrib =
            (byte) TouchAttribute.BYPD_TOUCH_ATTRIB_NONE.value;

    public static byte cancelledAttrib =
            (byte) TouchAttribute.BYPD_TOUCH_ATTRIB_NONE.value;

    /**
     * Holds at most 100 idle events. A release into a full pool just drops the instance.
     */
    public static final Pools.SynchronizedPool<TouchEvent> pool =
            new Pools.SynchronizedPool<TouchEvent>(100);


    public TouchEvent(TouchPhase phase, byte contactId, short x_pos, short y_pos) {
        set(phase, contactId, x_pos, y_pos);
    }

    /**
     * setPhase runs first because it also overwrites attrib from the phase.
     */
    public void set(TouchPhase phase, byte contactId, short x_pos, short y_pos) {
        setPhase(phase);
        this.contactId = contactId;
        this.xPos = x_pos;
        this.yPos = y_pos;
    }

    /**
     * attrib is copied after set, so the copy keeps the source's attribute bits even if they no
     * longer match its phase. A null source gives a reset, unknown-phase event.
     */
    public TouchEvent(TouchEvent event) {
        if (event == null)
            reset();
        else {
            set(event.phase, event.contactId, event.xPos, event.yPos);
            this.attrib = event.attrib;
        }
    }

    public TouchEvent() {
        reset();
    }

    /**
     * Leaves refCount alone, so a reset does not affect ownership. Phase UNKNOWN goes with attrib
     * 0.
     */
    public void reset() {
        this.phase = TouchPhase.BYPD_TOUCH_UNKNOWN;
        this.xPos = this.yPos = 0;
        this.attrib = 0;
        this.contactId = 0;
    }

    public int retain() {
        return ++refCount;
    }

    /**
     * The instance returns to the pool only when the count reaches exactly 0, and after that
     * obtain may hand it out again. The assertion catches more releases than retains, since a
     * second release brings the count to -1.
     */
    public void release() {
        if (--refCount == 0) {
            pool.release(this);
        }
        Assert.isTrue(null, refCount >= 0);
    }

    /**
     * A pooled instance is overwritten through set, and an empty pool allocates and logs. Either
     * way the count must be 0 on entry and is 1 on return, so the caller owns one reference.
     */
    public static TouchEvent obtain(TouchPhase phase, byte contactId, short x_pos,
                                    short y_pos) {
        TouchEvent event = pool.acquire();
        if (event == null) {
            event = new TouchEvent(phase, contactId, x_pos, y_pos);
            Timber.d("TOUCH EVENT allocated", new Object[0]);
        } else {
            event.set(phase, contactId, x_pos, y_pos);
        }
        Assert.isTrue(null, 0 == event.refCount);
        event.retain();
        return event;
    }

    /**
     * A null source gives an UNKNOWN event with zero fields, which TouchReport uses to pad empty
     * slots. A reused instance copies the fields directly, attrib included, without going through
     * setPhase.
     */
    public static TouchEvent copyOf(TouchEvent src) {
        TouchEvent event = pool.acquire();
        if (event == null) {
            event = new TouchEvent(src);
            Timber.d("TOUCH_EVENT allocated", new Object[0]);
        } else {
            if (src == null) {
                event.reset();
            } else {
                event.phase = src.phase;
                event.attrib = src.attrib;
                event.contactId = src.contactId;
                event.xPos = src.xPos;
                event.yPos = src.yPos;
            }
        }
        Assert.isTrue(null, 0 == event.refCount);
        event.retain();
        return event;
    }


    /**
     * attrib always follows from the phase. UNKNOWN logs a wtf and clears the bits rather than
     * failing.
     */
    public void setPhase(TouchPhase phase) {

        this.phase = phase;

        switch (phase) {
            case BYPD_TOUCH_BEGAN:
                this.attrib = beganAttrib;
                break;

            case BYPD_TOUCH_MOVED:
                this.attrib = movedAttrib;
                break;

            case BYPD_TOUCH_STATIONARY:
                attrib = stationaryAttrib;
                break;

            case BYPD_TOUCH_ENDED:
                attrib = endedAttrib;
                break;

            case BYPD_TOUCH_CANCELLED:
                attrib = cancelledAttrib;
                break;

            case BYPD_TOUCH_UNKNOWN:
                Timber.wtf("touch phase is UNKNOWN", new Object[0]);
                attrib = 0;
                break;
        }
    }

    /**
     * @return size of TouchEvent in bytes
     */
    public static int byteSize() {
        int size = 0;

        size += Short.BYTES;         // Phase
        size += Byte.BYTES;          // Attributes
        size += Byte.BYTES;          // ContactId
        size += Short.BYTES;         // X-position
        size += Short.BYTES;         // Y-position

        return size;
    }

    @Override
    public final String toString() {
        return new StringBuilder("phase : ")
                .append(phase.toString())
                .append(", attr : ")
                .append(attrib)
                .append(", contact_id : ")
                .append(contactId)
                .append(", x_pos : ")
                .append(xPos)
                .append(", y_pos : ")
                .append(yPos)
                .toString();
    }

}
