/*
 * Uses the same command code 0x11 as the link code request and differs only in sub-command 0x03,
 * followed by the key's default-charset bytes; response code 0x00 means success.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class SetLinkKeyRequest extends SecureRequest<Boolean> {

    public static byte commandCode = 0x11;

    public SetLinkKeyRequest(String key) {
        // sub-command byte followed by the raw key bytes
        byte[] keyBytes = key.getBytes();
        byte[] data = new byte[keyBytes.length + 1];
        data[0] = 0x03;
        System.arraycopy(keyBytes, 0, data, 1, keyBytes.length);

        setCommand(commandCode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return responseCode == (byte) 0x00;
    }

}
