/*
 * Sends a name for a 16-bit position under command 0x07; the result is true only for response code
 * 0.
 */
package it.cybenex.app.and.request;

public class SetNamedValueRequest extends SecureRequest<Boolean> {
    public static byte commandCode = 0x07;

    public SetNamedValueRequest(int pos, String name) {
        byte[] nameBytes = name.getBytes();
        // Layout is byte 4, the position low then high byte, then the name in the default charset
        // to the end; position 258 gives 0x02, 0x01.
        byte[] payload = new byte[3 + nameBytes.length];

        payload[0] = 4;
        payload[1] = (byte) (pos & 0xFF);
        payload[2] = (byte) ((pos >> 8) & 0xFF);
        System.arraycopy(nameBytes, 0, payload, 3, nameBytes.length);

        setCommand(commandCode, payload);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] responsePayload) {
        return responseCode == 0;
    }
}
