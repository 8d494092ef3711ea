/*
 * Sends two 32-bit values under command 0x10 and reports success only for response code 0.
 */
package it.cybenex.app.and.request;

import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;

public class SetTwoIntsRequest extends SecureRequest<Boolean> {
    public static byte commandCode = 0x10;

    public SetTwoIntsRequest(int value1, int value2) {
        // Nine bytes: the fixed byte 10, then each value as four little-endian bytes.
        byte[] payload = new byte[2 * 4 + 1];

        payload[0] = 10;
        // For example, value1 = 0x12345678 fills bytes 1 to 4 with 0x78, 0x56, 0x34, 0x12;
        // negative values go out in two's complement.
        payload[1] = (byte)(value1 & 0xFF);
        payload[2] = (byte)((value1 >> 8) & 0xFF);
        payload[3] = (byte)((value1 >> 16) & 0xFF);
        payload[4] = (byte)((value1 >> 24) & 0xFF);
        payload[5] = (byte)(value2 & 0xFF);
        payload[6] = (byte)((value2 >> 8) & 0xFF);
        payload[7] = (byte)((value2 >> 16) & 0xFF);
        payload[8] = (byte)((value2 >> 24) & 0xFF);

        setCommand(commandCode, payload);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] payload) throws ParseResponseException {
        return responseCode == 0;
    }
}
