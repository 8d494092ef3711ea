/*
 * Sends one byte value after a fixed leading byte 10 under command 0x01 and returns the first
 * response byte as an unsigned number, such as 0xFF read as 255.
 */
package it.cybenex.app.and.request;

public class ByteValueRequest extends SecureRequest<Integer> {
    public static byte commandCode = 0x01;

    public ByteValueRequest(int value) {
        byte[] payload = new byte[2];
        payload[0] = 10;
        // Only the low eight bits are kept, so 258 is sent as 2.
        payload[1] = (byte) (value & 0xff);
        setCommand(commandCode, payload);
    }

    @Override
    public Integer parseResponse(byte responseCode, byte[] responsePayload) throws ResponseCodeException {
        // SecureRequest.parsePacket catches this and rethrows it as a plain
        // ParseResponseException, so the code does not reach the caller.
        if (responseCode != 0)
            throw new ResponseCodeException(responseCode);

        return responsePayload[0] & 0xFF;
    }
}
