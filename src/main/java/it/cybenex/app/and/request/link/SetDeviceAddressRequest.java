/*
 * Sends sub-command 0x07 with a device serial and address type. Success means response code zero.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class SetDeviceAddressRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x15;

    public SetDeviceAddressRequest(int serial, int addressType) {
        byte[] data = new byte[6];
        data[0] = 0x07;
        // The serial goes little-endian into bytes 1 to 4, so 0x0A0B0C0D is sent as 0D 0C 0B 0A;
        // the address type keeps only its low byte.
        data[1] = (byte) (serial & 0x00FF);
        data[2] = (byte) ((serial >> 8) & 0x00FF);
        data[3] = (byte) ((serial >> 16) & 0x00FF);
        data[4] = (byte) ((serial >> 24) & 0x00FF);
        data[5] = (byte) (addressType & 0x00ff);
        setCommand(opcode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return (responseCode == 0);
    }
}
