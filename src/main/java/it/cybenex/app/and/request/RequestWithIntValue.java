/*
 * Sends a caller-supplied byte block followed by a 16-bit value under command 0x90 via Request. It
 * returns the 16-bit number in the first two response bytes.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class RequestWithIntValue extends Request<Integer> {
    public static byte commandCode =  (byte) 0x90;

    public RequestWithIntValue(byte[] request, int value) {
        // Layout is byte 6, the request bytes, then the value low byte first; only the low 16 bits
        // of the value are sent.
        byte[] payload = new byte[1 + request.length + 2];
        payload[0] = 6;
        System.arraycopy(request, 0, payload, 1, request.length);
        payload[1 + request.length] = (byte) (value & 0xff);
        payload[1 + request.length + 1] = (byte) ((value >> 8) & 0xff);
        setCommand(commandCode, payload);
    }

    @Override
    public Integer parseResponse(byte responseCode, byte[] payload) throws ParseResponseException {
        // Reads the low byte then the high byte, so the payload needs at least two bytes.
        return payload[0] & 0xFF | (payload[1] & 0xFF) << 8;
    }
}
