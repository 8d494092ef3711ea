package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class GetLinkNameRequest extends SecureRequest<String> {
    public static byte opcode = 0x11;
    public GetLinkNameRequest() {
        byte[] data = new byte[1];
        data[0] = 0x06;
        setRequest(opcode, data);
    }
    @Override
    public String parseResponse(byte responseCode, byte[] data) {
        // Code 0x04 gives an empty name. Every other code is parsed as a name.
        if (responseCode == 0x04) {
            return "";
        }
        byte[] linkNameBytes = new byte[data.length];
        // Copies all but the last byte into a full-length array, so the string ends in one U+0000
        // character. Empty data throws.
        System.arraycopy(data, 0, linkNameBytes, 0, data.length - 1);
        return new String(linkNameBytes);
    }
}
