/*
 * Asks for the link name with sub-command 0x06; response code 0x04 means no name and gives an
 * empty string.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class GetLinkNameRequest extends SecureRequest<String> {
    public static byte opcode = 0x11;
    public GetLinkNameRequest() {
        byte[] data = new byte[1];
        data[0] = 0x06;
        setCommand(opcode, data);
    }
    @Override
    public String parseResponse(byte responseCode, byte[] data) {
        // Only 0x04 is special-cased; every other response code, zero or not, goes on to decode
        // the payload.
        if (responseCode == 0x04) {
            return "";
        }
        // The last byte (the terminating NUL) is dropped. Empty data throws.
        byte[] linkNameBytes = new byte[data.length - 1];
        System.arraycopy(data, 0, linkNameBytes, 0, data.length - 1);
        return new String(linkNameBytes);
    }
}
