/*
 * Sends a one-byte payload of value 12 under command 0x07 and splits the reply into a 16-bit value
 * and a 16-byte key.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class ReadInfoRequest extends SecureRequest<ReadInfoRequest.InfoResult> {
    public static byte commandCode = 0x07;

    public ReadInfoRequest() {
        byte[] payload = new byte[1];
        payload[0] = 12;
        setCommand(commandCode, payload);
    }

    /**
     * Non-static inner class, so each instance needs an enclosing ReadInfoRequest, which
     * parseResponse supplies.
     */
    public class InfoResult {
        public int value;
        public byte[] key = new byte[16];
    }

    @Override
    public InfoResult parseResponse(byte responseCode, byte[] responsePayload) throws ParseResponseException {
        InfoResult infoResult = new InfoResult();
        infoResult.value = (responsePayload[0] & 0xFF) | (responsePayload[1] & 0xFF) << 8;

        // Needs at least 18 payload bytes; a shorter or null payload throws here, and
        // SecureRequest reports that as ParseResponseException.
        System.arraycopy(responsePayload, 2, infoResult.key, 0, 16);

        return infoResult;
    }
}
