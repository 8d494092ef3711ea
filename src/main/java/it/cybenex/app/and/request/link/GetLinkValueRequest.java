/*
 * Reads a one-byte link value with sub-command 0x0a, returned as 0..255.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class GetLinkValueRequest extends SecureRequest<Integer> {
    public static byte opcode = 0x11;
    public GetLinkValueRequest(){
        byte[] data = new byte[1];
        data[0] = 0x0a;
        setCommand(opcode, data);
    }

    @Override
    public Integer parseResponse(byte responseCode, byte[] data) {
        if ( responseCode == 0 ){
            return data[0] & 0x00ff;
        }
        // A failed request also returns 0, so a stored value of zero and a failure look the same
        // to callers.
        return 0;
    }
}
