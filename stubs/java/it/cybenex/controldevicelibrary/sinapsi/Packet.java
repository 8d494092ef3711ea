// Stand-in for the maker's device library (it.cybenex.controldevicelibrary), which can't be had:
// only the members the app calls, written from its callers.
package it.cybenex.controldevicelibrary.sinapsi;

import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;

/**
 * A plain (clear or decrypted) frame: [command][payload...]. In a response the payload starts
 * with the response code.
 */
public class Packet {
    public byte command;
    protected byte[] payload;

    public static Packet parse(byte[] frame) {
        Packet p = new Packet();
        p.command = frame[0];
        p.payload = new byte[frame.length - 1];
        System.arraycopy(frame, 1, p.payload, 0, p.payload.length);
        return p;
    }

    public byte getType() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "Packet{command=" + ByteUtils.toHexString(new byte[]{command}) + ", payload=" + ByteUtils.toHexString(payload) + '}';
    }
}
