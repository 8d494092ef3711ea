/*
 * Sends sub-command 0x28 with a fixed argument byte of 0x01 and reports true only on response code
 * zero.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class SetLinkFeatureRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x11;

    public SetLinkFeatureRequest() {
        byte[] data = new byte[2];
        data[0] = 0x28;
        data[1] = 0x01;
        setCommand(opcode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return (responseCode == 0);
    }
}
