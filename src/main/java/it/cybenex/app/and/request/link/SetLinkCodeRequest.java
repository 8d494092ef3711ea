/*
 * Sends a password to the device as command 0x11 and reports success only when the device answers
 * with response code 0x00.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class SetLinkCodeRequest extends SecureRequest<Boolean> {

    public static byte commandCode = 0x11;

    public SetLinkCodeRequest(String password) {

        // sub-command byte followed by the raw password bytes
        byte[] passwordBytes = password.getBytes();
        // One byte more than the password holds sub-command 0x02 in front. getBytes uses the
        // platform default charset, so "ab" becomes {0x02, 'a', 'b'}.
        byte[] data = new byte[passwordBytes.length + 1];
        data[0] = 0x02;
        System.arraycopy(passwordBytes, 0, data, 1, passwordBytes.length);

        setCommand(commandCode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return responseCode == (byte) 0x00;
    }

}
