/*
 * Sends command 0x01 with sub-command 0x04 for one channel plus a 16-bit little-endian time, and
 * returns true on response code 0x00.
 */
package it.cybenex.app.and.request.z;

import it.cybenex.app.and.request.SecureRequest;

public class SetTimedRequest extends SecureRequest<Boolean> {

    public static byte commandCode = 0x01;

    public SetTimedRequest(int channel, long time) {

        byte[] data = new byte[4];
        data[0] = 0x04;
        data[1] = (byte) (channel & 0xFF);
        // Only the low 16 bits of time are sent: 600 goes out as 0x58 0x02, and 65536 as 0.
        data[2] = (byte) (time & 0xFF);
        data[3] = (byte) ((time >> 8) & 0xFF);

        setCommand(commandCode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return responseCode == (byte) 0x00;
    }

}
