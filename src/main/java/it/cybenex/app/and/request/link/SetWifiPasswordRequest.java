/*
 * Sends the Wi-Fi password after sub-command 0x0c and reports true only on response code zero.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class SetWifiPasswordRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x11;

    public SetWifiPasswordRequest(String password) {
        // The password is encoded with the platform default charset and sent with no terminator,
        // so the payload length equals its byte length plus one.
        byte[] passwordBytes = password.getBytes();
        byte[] data = new byte[passwordBytes.length + 1];
        data[0] = 0x0c;
        System.arraycopy(passwordBytes, 0, data, 1, passwordBytes.length);
        setCommand(opcode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return (responseCode == 0);
    }
}
