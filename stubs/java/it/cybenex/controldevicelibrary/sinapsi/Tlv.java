// Stand-in for the maker's device library (it.cybenex.controldevicelibrary), which can't be had:
// only the members the app calls, written from its callers.
package it.cybenex.controldevicelibrary.sinapsi;

/**
 * One frame received from the device outside a request (an indication). The type is the frame's
 * first, clear byte; the value is the whole frame, type byte included, as the app decrypts it.
 */
public class Tlv {
    protected final byte[] value;

    public Tlv(byte[] frame) {
        value = frame;
    }

    public int getType() {
        return value[0] & 0xFF;
    }

    public int getLength() {
        return value.length;
    }

    public byte[] getValue() {
        return value;
    }
}
