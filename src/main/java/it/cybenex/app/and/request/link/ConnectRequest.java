package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

/**
 * Asks the link to reach the paired device with this serial. Success means response code 0.
 */
public class ConnectRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x15;

    public ConnectRequest(int serial) {
        byte[] data = new byte[5];
        data[0] = 0x01;
        // serial goes little-endian into bytes 1 to 4
        data[1] = (byte) (serial & 0x00FF);
        data[2] = (byte) ((serial >> 8) & 0x00FF);
        data[3] = (byte) ((serial >> 16) & 0x00FF);
        data[4] = (byte) ((serial >> 24) & 0x00FF);
        setCommand(opcode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return (responseCode == 0);
    }
}
