/*
 * Sends a one-byte payload of value 3 under command 0x90 and returns the raw response payload once
 * checkResponse has accepted it.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

/**
 * Extends Request directly, so SecureRequest's encryption does not apply to it.
 */
public class GetUserDataRequest extends Request<byte[]> {
    public static byte commandCode =  (byte) 0x90;

    public GetUserDataRequest() {
        byte[] payload = new byte[1];
        payload[0] = 3;
        setCommand(commandCode, payload);
    }

    @Override
    public byte[] parseResponse(byte responseCode, byte[] payload) throws ParseResponseException {
        return checkResponse(responseCode, payload);
    }

    public byte[] checkResponse(byte responseCode, byte[] payload) throws ParseResponseException {
        // Accepts only response code 0 with at least eight bytes, and anything else throws
        // ParseResponseException; longer payloads come back whole.
        if (responseCode != 0 || payload.length < 8)
            throw new ParseResponseException();

        return payload;
    }
}
