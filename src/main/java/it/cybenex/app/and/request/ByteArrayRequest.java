/*
 * Asks for a block of bytes by a 16-bit index under command 0x07 and returns the response payload
 * as received.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class ByteArrayRequest extends SecureRequest<byte[]> {
    public static byte commandCode = 0x07;

    public ByteArrayRequest(int index) {
        // The index goes out little-endian in two bytes, so 300 becomes 0x2C, 0x01 and bits above
        // 16 are dropped.
        byte[] payload = new byte[3];
        payload[0] = 6;
        payload[1] = (byte) (index & 0xFF);
        payload[2] = (byte) ((index >> 8) & 0xFF);
        setCommand(commandCode, payload);
    }

    @Override
    public byte[] parseResponse(byte responseCode, byte[] responsePayload) throws ParseResponseException {
        return checkResponse(responseCode, responsePayload);
    }

    /**
     * Returns the payload unchanged; it is null when the reply held only the response code.
     */
    public byte[] checkResponse(byte responseCode, byte[] responsePayload) {
        return responsePayload;
    }
}
