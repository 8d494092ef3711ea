/*
 * Sends a string, encoded with the platform default charset, after a fixed leading byte 2 under
 * command 0x10; success means response code 0.
 */
package it.cybenex.app.and.request;

public class SetStringRequest extends SecureRequest<Boolean> {
    public static byte commandCode = 0x10;

    public SetStringRequest(String string) {
        byte[] bytes = string.getBytes();
        byte[] payload = new byte[1 + bytes.length];
        payload[0] = 2;
        System.arraycopy(bytes, 0, payload, 1, bytes.length);

        setCommand(commandCode, payload);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] responsePayload) {
        return responseCode == 0;
    }
}
