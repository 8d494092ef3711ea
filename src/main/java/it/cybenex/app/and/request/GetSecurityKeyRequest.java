/*
 * Asks for the security key with command 0x90, the code whose packets SecureRequest leaves
 * unencrypted. This class extends Request directly, so Request's own framing and parsing apply.
 * The reply must carry code 0 and at least 64 payload bytes.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class GetSecurityKeyRequest extends Request<byte[]> {
    public static byte commandCode =  (byte) 0x90;

    public GetSecurityKeyRequest(byte[] id) {
        // Fixed size of 65 bytes: the leading byte 1 plus room for a 64-byte id. A longer id makes
        // arraycopy throw, and a shorter one leaves the tail zero.
        byte[] payload = new byte[65];
        payload[0] = 1;
        System.arraycopy(id, 0, payload, 1, id.length);
        setCommand(commandCode, payload);
    }

    @Override
    public byte[] parseResponse(byte responseCode, byte[] payload) throws ParseResponseException {
        return checkKeyResponse(responseCode, payload);
    }

    public byte[] checkKeyResponse(byte responseCode, byte[] payload) throws ParseResponseException {
        // The whole payload is returned, including any bytes beyond the first 64.
        if (responseCode != 0 || payload.length < 64)
            throw new ParseResponseException();

        return payload;
    }

}
