/*
 * Sends a token and a 16-bit value under command 0x07 and reports success only for response code
 * 0.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class RequestSetValueWithInt extends SecureRequest<Boolean> {
    public static byte commandCode = 0x07;

    public RequestSetValueWithInt(byte[] token, int value) {
        // Layout is byte 10, the token, then the value low byte first; a value of 513 appends
        // 0x01, 0x02, and bits above 16 are dropped.
        byte[] payload = new byte[token.length + 2 + 1];
        payload[0] = 10;
        System.arraycopy(token, 0, payload, 1, token.length);
        payload[token.length + 1] = (byte) (value & 0xff);
        payload[token.length + 2] = (byte) ((value >> 8) & 0xff);
        setCommand(commandCode, payload);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] responsePayload) throws ParseResponseException {
        return responseCode == 0;
    }
}
