/*
 * Holds a contact count, flags, frame index and ten preallocated Contact slots, so slots are never
 * null.
 */
package device.protocol.model;

public class ContactSet {

    public Integer count = 0;
    public byte flags = 0;
    public Integer frameIndex = 0;
    public Contact[] contacts;

    public ContactSet() {
        this.contacts = new Contact[10];
        for (int i = 0; i < 10; ++i) {
            this.contacts[i] = new Contact();
        }
    }
}
