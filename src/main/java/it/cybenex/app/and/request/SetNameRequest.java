/*
 * Sends an icon id and a name under command 0x01 and returns the first response byte unsigned; any
 * non-zero code throws ResponseCodeException.
 */
package it.cybenex.app.and.request;

public class SetNameRequest extends SecureRequest<Integer> {
    public static byte commandCode = 0x01;

    public SetNameRequest(int iconId, String name) {
        // Name bytes come from the platform default charset, so non-ASCII characters may take
        // several bytes. There is no length field; the name fills the rest of the payload after
        // the low byte of iconId.
        byte[] nameBytes = name.getBytes();
        byte[] payload = new byte[2 + nameBytes.length];
        payload[0] = 8;
        payload[1] = (byte) (iconId & 0xff);
        System.arraycopy(nameBytes, 0, payload, 2, nameBytes.length);

        setCommand(commandCode, payload);
    }

    @Override
    public Integer parseResponse(byte responseCode, byte[] responsePayload) throws ResponseCodeException {
        if (responseCode != 0)
            throw new ResponseCodeException(responseCode);

        return responsePayload[0] & 0xFF;
    }
}
