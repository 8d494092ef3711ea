/*
 * Sends the single sub-command 0x0b under opcode 0x11 and reports true only when the response code
 * is zero.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class SetLinkModeRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x11;

    public SetLinkModeRequest() {
        byte[] data = new byte[1];
        data[0] = 0x0b;
        setCommand(opcode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return (responseCode == 0);
    }
}
