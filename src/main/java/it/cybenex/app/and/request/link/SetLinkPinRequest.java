/*
 * Sends sub-command 0x2b with a one-byte pin and reports true only on response code zero.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class SetLinkPinRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x11;

    public SetLinkPinRequest(int pin) {
        byte[] data = new byte[2];
        data[0] = 0x2b;
        // Only the low eight bits are sent, so a pin of 300 goes out as 44.
        data[1] = (byte) (pin & 0x00ff);
        setCommand(opcode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return (responseCode == 0);
    }
}
