/*
 * Sends a token after a fixed leading byte 4 under command 0x90 through Request's own path. It
 * returns the 16-bit number held low byte first in the first two payload bytes.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class RequestAddUserWithToken extends Request<Integer> {
    public static byte commandCode =  (byte) 0x90;

    public RequestAddUserWithToken(byte[] token) {
        byte[] payload = new byte[1 + token.length];
        payload[0] = 4;
        System.arraycopy(token, 0, payload, 1, token.length);
        setCommand(commandCode, payload);
    }

    @Override
    public Integer parseResponse(byte responseCode, byte[] payload) throws ParseResponseException {
        // Code 8 throws NoMoreUsersException; other codes fall through to reading the payload.
        if (responseCode == 8) {
            throw new NoMoreUsersException();
        }
        return payload[0] & 0xFF | (payload[1] & 0xFF) << 8;
    }
}
