/*
 * Sends an eight-byte token after a fixed leading byte 2 under command 0x90 via Request. It
 * returns the reply payload once checkTokenResponse accepts it.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class SendTokenRequest extends Request<byte[]> {
    public static byte commandCode =  (byte) 0x90;

    public SendTokenRequest(byte[] token) {
        byte[] payload = new byte[1 + 8];
        payload[0] = 2;
        // Copies exactly eight bytes: a shorter token makes arraycopy throw, and extra bytes are
        // ignored.
        System.arraycopy(token, 0, payload, 1, 8);
        setCommand(commandCode, payload);
    }

    @Override
    public byte[] parseResponse(byte responseCode, byte[] payload) throws ParseResponseException {
        return checkTokenResponse(responseCode, payload);
    }

    public byte[] checkTokenResponse(byte responseCode, byte[] payload) throws ParseResponseException {
        // Needs code 0 and at least eight bytes; the whole payload is returned, not just the first
        // eight bytes.
        if (responseCode != 0 || payload.length < 8)
            throw new ParseResponseException();

        return payload;
    }
}
