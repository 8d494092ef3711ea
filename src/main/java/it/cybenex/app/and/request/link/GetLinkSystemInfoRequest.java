/*
 * Requests link system information and decodes a success reply into a LinkSystemInfo; any non-zero
 * response code gives null. The reply holds a 12-byte header, with a four-byte serial, a two-byte
 * firmware version, a four-byte addressing mask and two single bytes, all little-endian, followed
 * by the name text.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.model.link.LinkSystemInfo;
import it.cybenex.app.and.request.SecureRequest;

public class GetLinkSystemInfoRequest extends SecureRequest<LinkSystemInfo> {
    public static byte opcode = 0x14;

    public GetLinkSystemInfoRequest() {
        byte[] data = new byte[1];
        data[0] = (byte) 0x00ff;
        setCommand(opcode, data);
    }

    @Override
    public LinkSystemInfo parseResponse(byte responseCode, byte[] data) {
        if (responseCode == 0) {
            int serialNumber = (data[0] & 0x000000FF) |
                    ((data[1] & 0x000000FF) << 8) |
                    ((data[2] & 0x000000FF) << 16) |
                    ((data[3] & 0x000000FF) << 24);
            int firmwareVersion = (data[4] & 0x00FF) |
                    ((data[5] & 0x00FF) << 8);
            // Masking each byte before shifting keeps the value exact: FF 00 00 00 gives 255, not
            // -1.
            int addressingMask = (data[6] & 0x000000FF) |
                    ((data[7] & 0x000000FF) << 8) |
                    ((data[8] & 0x000000FF) << 16) |
                    ((data[9] & 0x000000FF) << 24);
            int deviceType = data[10] & 0x00ff;
            int status = data[11] & 0x00ff;
            // A 12-byte reply yields an empty name; the text is decoded with the platform default
            // charset.
            byte[] idenBytes = new byte[data.length - 12];
            System.arraycopy(data, 12, idenBytes, 0, idenBytes.length);
            String idenName = new String(idenBytes);
            // The mask is passed before the firmware version, which is the reverse of the order
            // the fields are parsed in.
            return new LinkSystemInfo(
                    serialNumber,
                    addressingMask,
                    firmwareVersion,
                    deviceType,
                    status,
                    idenName
            );
        }
        return null;
    }
}
