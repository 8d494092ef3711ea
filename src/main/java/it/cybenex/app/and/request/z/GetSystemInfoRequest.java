/*
 * Requests system information with command 0x14 and a single 0xFF data byte. It decodes the reply
 * into a SoloSystemInfo by fixed offsets, or returns null when the response code is not 0x00.
 */
package it.cybenex.app.and.request.z;

import it.cybenex.app.and.model.SoloSystemInfo;
import it.cybenex.app.and.request.SecureRequest;

public class GetSystemInfoRequest extends SecureRequest<SoloSystemInfo> {

    public static byte commandCode = 0x14;

    public GetSystemInfoRequest() {
        byte[] data = new byte[1];
        data[0] = (byte)0xFF;

        setCommand(commandCode, data);
    }

    @Override
    public SoloSystemInfo parseResponse(byte responseCode, byte[] data) {
        if (responseCode == (byte) 0x00) {
            // multi-byte fields are little-endian; the name fills the bytes after offset 17
            int serial = (data[0] & 0xFF)
                    | ((data[1] & 0xFF) << 8)
                    | ((data[2] & 0xFF) << 16)
                    | ((data[3] & 0xFF) << 24);
            // The version is a 16-bit unsigned value widened to double, so bytes 0x0C 0x00 give
            // 12.0.
            double ver = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);

            int deviceType = data[6] & 0xFF;
            int numChannels = data[7] & 0xFF;
            int blockTime = (data[8] & 0xFF) | ((data[9] & 0xFF) << 8);
            // Both four-byte fields come out negative when their top byte is 0x80 or more, because
            // that bit lands in the int sign bit.
            int secTimes = (data[10] & 0xFF)
                    | ((data[11] & 0xFF) << 8)
                    | ((data[12] & 0xFF) << 16)
                    | ((data[13] & 0xFF) << 24);
            int secRole = data[14] & 0xFF;
            // Only the value 1 counts as initialized; 0, 2 or 0xFF all read as false.
            boolean initialized = (data[15] & 0xFF) == 1;
            int reserved = data[16] & 0xFF;
            // The payload must hold at least 17 bytes. With exactly 17 the name is empty; any
            // further bytes are decoded with the platform default charset.
            int nameLength = data.length - 17;
            byte[] nameBytes = new byte[nameLength];
            System.arraycopy(data, 17, nameBytes, 0, nameLength);
            String name = new String(nameBytes);
            return new SoloSystemInfo(serial, ver, deviceType, numChannels, blockTime, secTimes, secRole, reserved, initialized, name);
        } else {
            return null;
        }
    }

}
