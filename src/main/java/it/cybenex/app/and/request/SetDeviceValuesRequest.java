/*
 * Sends a device id and a value, one byte each, after a fixed leading byte 9 under command 0x01.
 * It returns the first response byte unsigned.
 */
package it.cybenex.app.and.request;

public class SetDeviceValuesRequest extends SecureRequest<Integer> {
    public static byte commandCode = 0x01;

    public SetDeviceValuesRequest(int deviceId, int value) {
        byte[] payload = new byte[3];
        payload[0] = 9;
        // Both numbers keep only their low eight bits, so 300 is sent as 44.
        payload[1] = (byte) (deviceId & 0xff);
        payload[2] = (byte) (value & 0xff);
        setCommand(commandCode, payload);
    }

    @Override
    public Integer parseResponse(byte responseCode, byte[] responsePayload) throws ResponseCodeException {
        // Any non-zero code throws here, but SecureRequest hands the caller a plain
        // ParseResponseException.
        if (responseCode != 0)
            throw new ResponseCodeException(responseCode);

        return responsePayload[0] & 0xFF;
    }
}
