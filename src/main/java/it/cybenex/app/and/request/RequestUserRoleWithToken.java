/*
 * Sends a token after a fixed leading byte 5 under command 0x90. It maps response codes to
 * exceptions before reading a little-endian 16-bit result from the first two payload bytes.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

/**
 * Extends Request directly, so SecureRequest's encryption does not apply to it.
 */
public class RequestUserRoleWithToken extends Request<Integer> {
    public static byte commandCode = (byte) 0x90;

    /**
     * These exceptions are inner, not static, so each instance is tied to the request whose
     * parseResponse creates it.
     */
    public class MaxUsersReachedException extends ParseResponseException {
    }

    public class MaxAdminsReachedException extends ParseResponseException {
    }

    public RequestUserRoleWithToken(byte[] token) {
        byte[] payload = new byte[1 + token.length];
        payload[0] = 5;
        System.arraycopy(token, 0, payload, 1, token.length);
        setCommand(commandCode, payload);
    }

    @Override
    public Integer parseResponse(byte responseCode, byte[] payload) throws ParseResponseException {
        // Codes 6, 8 and 9 each get their own exception, and any other non-zero code gets a plain
        // ParseResponseException; only code 0 reaches the payload read.
        if (responseCode == 6) {
            throw new TokenAlreadyUsedException();
        } else if (responseCode == 8) {
            throw new MaxUsersReachedException();
        } else if (responseCode == 9) {
            throw new MaxAdminsReachedException();
        } else if (responseCode != 0) {
            throw new ParseResponseException();
        }
        // Low byte first, so bytes 0x02, 0x01 give 258.
        return payload[0] & 0xFF | (payload[1] & 0xFF) << 8;
    }
}
