/*
 * Sends the single sub-command 0x17 under opcode 0x10 and reports true only when the response code
 * is zero.
 */
package it.cybenex.app.and.request.dory;

import it.cybenex.app.and.request.SecureRequest;

public class SetDoryStateRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x10;

    public SetDoryStateRequest() {
        byte[] data = new byte[1];
        data[0] = 0x17;
        setCommand(opcode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return (responseCode == 0);
    }
}
