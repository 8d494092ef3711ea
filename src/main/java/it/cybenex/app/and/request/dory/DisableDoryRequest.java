/*
 * Sends sub-command 0x29 under opcode 0x10 and reports true only when the response code is zero;
 * the reply payload is not read.
 */
package it.cybenex.app.and.request.dory;

import it.cybenex.app.and.request.SecureRequest;

public class DisableDoryRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x10;

    public DisableDoryRequest() {
        byte[] data = new byte[1];
        data[0] = 0x29;
        setCommand(opcode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return (responseCode == 0);
    }
}
