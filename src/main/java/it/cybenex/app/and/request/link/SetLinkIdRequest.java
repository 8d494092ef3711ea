/*
 * Sends command 0x15 with sub-command 0x08, a four-byte link id and a one-byte channel, and treats
 * response code 0x00 as success.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class SetLinkIdRequest extends SecureRequest<Boolean> {

    public static byte commandCode = 0x15;

    public SetLinkIdRequest(int linkId, int channel) {

        // link id is sent little-endian
        byte[] data = new byte[6];
        data[0] = 0x08;
        // For example, linkId 0x01020304 goes out as bytes 04 03 02 01, and a negative id keeps
        // its two's-complement bytes.
        data[1] = (byte) (linkId & 0xFF);
        data[2] = (byte) ((linkId >> 8) & 0xFF);
        data[3] = (byte) ((linkId >> 16) & 0xFF);
        data[4] = (byte) ((linkId >> 24) & 0xFF);
        // Only the low eight bits of channel are sent, so 256 goes out as 0.
        data[5] = (byte) (channel & 0xFF);

        setCommand(commandCode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return responseCode == (byte) 0x00;
    }

}
