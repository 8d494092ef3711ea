/*
 * Sends the Wi-Fi network name after sub-command 0x2a and reports true only on response code zero.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class SetWifiNameRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x11;

    public SetWifiNameRequest(String name) {
        // The name is encoded with the platform default charset, with no terminator or length byte
        // added; an empty name sends only the sub-command byte.
        byte[] nameBytes = name.getBytes();
        byte[] data = new byte[nameBytes.length + 1];
        data[0] = 0x2a;
        System.arraycopy(nameBytes, 0, data, 1, nameBytes.length);
        setCommand(opcode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return (responseCode == 0);
    }
}
