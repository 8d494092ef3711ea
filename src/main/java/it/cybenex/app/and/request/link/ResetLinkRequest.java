/*
 * Sends reset sub-command 0x14 under opcode 0x11 and reports true only when the response code is
 * zero.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class ResetLinkRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x11;

    public ResetLinkRequest() {
        byte[] data = new byte[1];
        data[0] = 0x14;
        setCommand(opcode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return (responseCode == 0);
    }
}
