/*
 * Packs time, USB timeout and timezone after sub-command 0x15 into a ten-byte command; success
 * means response code zero.
 */
package it.cybenex.app.and.request.dory;

import it.cybenex.app.and.request.SecureRequest;

public class SetDoryTimeRequest extends SecureRequest<Boolean> {
    public static byte opcode = 0x10;

    public SetDoryTimeRequest(int epochTime, int usbTimeout, int timezoneID) {
        byte[] data = new byte[10];
        // Set DateTime
        data[0] = 0x15;
        // Both ints are written little-endian, lowest byte first, so epochTime 0x01020304 becomes
        // 04 03 02 01 in bytes 1 to 4.
        data[1] = (byte) (0x00ff & epochTime);
        data[2] = (byte) ((0x00ff & (epochTime >> 8)));
        data[3] = (byte) ((0x00ff & (epochTime >> 16)));
        data[4] = (byte) ((0x00ff & (epochTime >> 24)));
        // Set USB Timeout
        data[5] = (byte) (0x00ff & usbTimeout);
        data[6] = (byte) ((0x00ff & (usbTimeout >> 8)));
        data[7] = (byte) ((0x00ff & (usbTimeout >> 16)));
        data[8] = (byte) ((0x00ff & (usbTimeout >> 24)));
        // Set TimeZone
        data[9] = (byte) (0x00ff & timezoneID);

        setCommand(opcode, data);
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        return (responseCode == 0);
    }
}
