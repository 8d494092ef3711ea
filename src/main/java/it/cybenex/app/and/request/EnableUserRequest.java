/*
 * Sends a token after a fixed leading byte 11 under command 0x07; the result is true only for
 * response code 0.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class EnableUserRequest extends SecureRequest<Boolean> {
    public static byte commandCode =  0x07;

    public EnableUserRequest(byte[] token) {
        byte[] payload = new byte[1 + token.length];
        payload[0] = 11;
        System.arraycopy(token, 0, payload, 1, token.length);
        setCommand(commandCode, payload);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] payload) throws ParseResponseException {
        // Code 5 raises TokenAlreadyUsedException, which SecureRequest.parsePacket rethrows with
        // its type kept instead of folding it into ParseResponseException.
        if (responseCode == 5) {
            throw new TokenAlreadyUsedException();
        }
        return responseCode == 0;
    }
}
