/*
 * Sends command 0x01 with sub-command 0x0E for one channel, truncated to eight bits, and returns
 * true only for response code 0x00.
 */
package it.cybenex.app.and.request.z;

import it.cybenex.app.and.request.SecureRequest;

public class SetDimmerRequest extends SecureRequest<Boolean> {

    public static byte commandCode = 0x01;

    public SetDimmerRequest(int channel) {

        byte[] data = new byte[2];
        data[0] = 0x0E;
        data[1] = (byte) (channel & 0xFF);

        setCommand(commandCode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return responseCode == (byte) 0x00;
    }

}
