// Stand-in for the maker's device library (it.cybenex.controldevicelibrary), which can't be had:
// only the members the app calls, written from its callers.
package it.cybenex.controldevicelibrary.sinapsi;

import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * What RequestManager queues: a stored outgoing frame, whose first (clear) byte is the command a
 * response must carry, and the parse and the listeners of the typed Request.
 */
public abstract class SinapsiRequest {
    /** How long the device has to answer, counted from the write. */
    public static final long TIMEOUT_MS = 5000;

    protected byte[] packet;

    /** Stores the frame; it is written when the request's turn in the queue comes. */
    protected void sendPacket(byte[] frame) {
        packet = frame;
    }

    public byte[] getPacket() {
        return packet;
    }

    public byte getCommand() {
        return packet[0];
    }

    public abstract Object parsePacket(byte[] frame) throws ParseResponseException;

    abstract void deliverSuccess(Object result);

    abstract void deliverParseError(byte[] frame, ParseResponseException e);

    abstract void deliverRequestError(RequestException e);

    abstract void deliverTimeout();
}
