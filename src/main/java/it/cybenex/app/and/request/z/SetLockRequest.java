/*
 * Sends command 0x01 with sub-command 0x06 and one channel byte, taken modulo 256, and returns
 * true only for response code 0x00.
 */
package it.cybenex.app.and.request.z;

import it.cybenex.app.and.request.SecureRequest;

public class SetLockRequest extends SecureRequest<Boolean> {

    public static byte commandCode = 0x01;

    public SetLockRequest(int channel) {

        byte[] data = new byte[2];
        data[0] = 0x06;
        data[1] = (byte) (channel & 0xFF);

        setCommand(commandCode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return responseCode == (byte) 0x00;
    }

}
