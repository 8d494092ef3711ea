/*
 * Sends an acknowledgement under command 0x07. The payload is a fixed leading byte 7 followed by
 * the given bytes, and the result is true only when the response code is 0.
 */
package it.cybenex.app.and.request;

public class AckRequest extends SecureRequest<Boolean> {
    public static byte commandCode = 0x07;

    public AckRequest(byte[] ack) {
        byte[] payload = new byte[1 + ack.length];
        payload[0] = 7;

        System.arraycopy(ack, 0, payload, 1, ack.length);

        setCommand(commandCode, payload);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] responsePayload) {
        return responseCode == 0;
    }
}
