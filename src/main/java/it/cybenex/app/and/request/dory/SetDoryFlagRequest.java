/*
 * Sends an enable flag followed by a zero byte. On success it stores the reply's 16-bit value for
 * getResponseValue and returns true; otherwise it returns false.
 */
package it.cybenex.app.and.request.dory;

import it.cybenex.app.and.request.SecureRequest;

public class SetDoryFlagRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x01;

    protected int responseValue = 0;

    public SetDoryFlagRequest(boolean enable) {
        byte[] data = new byte[2];
        data[0] = (byte) (enable ? 0x01 : 0x00);
        data[1] = 0x00;
        setCommand(opcode, data);
    }

    public int getResponseValue() {
        return responseValue;
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        if (responseCode == 0) {
            byte flagID = data[0];
            // Bytes 1 and 2 form a little-endian value: 0x34 0x12 gives 0x1234 = 4660. It stays 0
            // until a successful parse runs.
            responseValue = data[1] & 0x000000FF;
            responseValue = responseValue | ((data[2] & 0x000000FF) << 8);
            return true;
        }
        return false;
    }
}
