/*
 * Sends a 16-bit index, low byte first, after a fixed leading byte 6 under command 0x07. These are
 * the same bytes ByteArrayRequest builds, but the result is only whether the response code is 0.
 */
package it.cybenex.app.and.request;

public class UserByIndexRequest extends SecureRequest<Boolean> {
    public static byte commandCode = 0x07;

    public UserByIndexRequest(int index) {
        byte[] payload = new byte[3];
        payload[0] = 6;
        payload[1] = (byte) (index & 0xff);
        payload[2] = (byte) ((index >> 8) & 0xff);

        setCommand(commandCode, payload);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] responsePayload) {
        return responseCode == 0;
    }
}
