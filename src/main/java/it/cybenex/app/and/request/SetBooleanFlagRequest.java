/*
 * Sends a flag as byte 1 or 0 after a fixed leading byte 3 under command 0x10; the result is true
 * only when the response code is 0.
 */
package it.cybenex.app.and.request;

public class SetBooleanFlagRequest extends SecureRequest<Boolean> {
    public static byte commandCode = 0x10;

    public SetBooleanFlagRequest(boolean flag) {
        byte[] payload = new byte[2];
        payload[0] = 3;
        payload[1] = (byte) (flag ? 0x01 : 0x00);

        setCommand(commandCode, payload);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] responsePayload) {
        return responseCode == 0;
    }
}
