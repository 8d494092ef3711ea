package it.cybenex.app.and.helper.checksum;

import java.util.zip.CRC32;

/**
 * Checksum of a firmware image, sent with its length when an update begins so the device can
 * check what it received.
 */
public class ChecksumHelper {

    /**
     * CRC-32 (the zip/Ethernet polynomial) of the whole array, as the int of its 32 bits.
     */
    public static int compute(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return (int) crc.getValue();
    }
}
