/*
 * Starts pairing a scanned device with sub-command 0x03. The reply maps to Running on success,
 * NoMoreDevices when the first byte is 0x20, and Error otherwise.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

public class PairDeviceRequest extends SecureRequest<PairDeviceRequest.PairDeviceResult> {
    public static byte opcode = 0x15;

    public enum PairDeviceResult {
        Running,
        NoMoreDevices,
        Error
    }

    public PairDeviceRequest(int serial, int addrType, int pin, int deviceType, byte[] address) {
        byte[] data = new byte[17];
        data[0] = 0x03; // pair
        // Layout: serial little-endian in bytes 1 to 4, pin little-endian in bytes 5 to 8, address
        // type in byte 9, device type in byte 10, and address in bytes 11 to 16.
        data[1] = (byte) (serial & 0x00FF);
        data[2] = (byte) ((serial >> 8) & 0x00FF);
        data[3] = (byte) ((serial >> 16) & 0x00FF);
        data[4] = (byte) ((serial >> 24) & 0x00FF);
        data[5] = (byte) (pin & 0x00FF);
        data[6] = (byte) ((pin >> 8) & 0x00FF);
        data[7] = (byte) ((pin >> 16) & 0x00FF);
        data[8] = (byte) ((pin >> 24) & 0x00FF);
        data[9] = (byte) (addrType & 0x00ff);
        data[10] = (byte) (deviceType & 0x00ff);
        // address must hold at least six bytes or the copy throws; bytes past the sixth are
        // ignored.
        System.arraycopy(address, 0, data, 11, 6);
        setCommand(opcode, data);
    }

    @Override
    public PairDeviceResult parseResponse(byte responseCode, byte[] data) {
        if (responseCode == 0) {
            return PairDeviceResult.Running;
        }
        if (data[0] == 0x20) {
            return PairDeviceResult.NoMoreDevices;
        }
        return PairDeviceResult.Error;
    }
}
