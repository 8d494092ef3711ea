/*
 * Sends a token after a fixed leading byte 5 under command 0x07 and returns the little-endian
 * 16-bit value in the first two response bytes.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class VerifyTokenRequest extends SecureRequest<Integer> {
    public static byte commandCode =  0x07;

    public VerifyTokenRequest(byte[] token) {
        byte[] payload = new byte[1 + token.length];
        payload[0] = 5;
        System.arraycopy(token, 0, payload, 1, token.length);
        setCommand(commandCode, payload);
    }

    @Override
    public Integer parseResponse(byte responseCode, byte[] payload) throws ParseResponseException {
        // Code 6 throws TokenAlreadyUsedException, which keeps its type through SecureRequest;
        // other codes go on to read the payload.
        if (responseCode == 6) {
            throw new TokenAlreadyUsedException();
        }
        return payload[0] & 0xFF | (payload[1] & 0xFF) << 8;
    }
}
