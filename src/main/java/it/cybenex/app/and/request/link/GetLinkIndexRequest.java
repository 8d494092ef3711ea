/*
 * Asks for the link index with sub-command 0x05 and returns the first reply byte without checking
 * the response code.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class GetLinkIndexRequest extends SecureRequest<Integer> {
    public static byte opcode = 0x15;

    public GetLinkIndexRequest() {
        byte[] data = new byte[1];
        data[0] = 0x05;
        setCommand(opcode, data);
    }

    @Override
    public Integer parseResponse(byte responseCode, byte[] data) {
        // The byte is widened with its sign, so 0xFF returns -1 rather than 255.
        return (int) data[0];
    }
}
