/*
 * Requests the paired device at an index and decodes its serial and type, keeping the result in
 * pairedDevice as well as returning it.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.request.SecureRequest;

public class GetPairedDeviceRequest extends SecureRequest<LinkPairedDevice> {
    public static byte opcode = 0x15;
    protected LinkPairedDevice pairedDevice;

    public GetPairedDeviceRequest(int deviceIndex) {
        byte[] data = new byte[2];
        data[0] = 0x06;
        // Only the low byte of deviceIndex is sent, so 300 becomes 44.
        data[1] = (byte) deviceIndex;
        setCommand(opcode, data);
    }

    @Override
    public LinkPairedDevice parseResponse(byte responseCode, byte[] data) {
        // The reply is read without checking the response code; it needs at least five bytes.
        int deviceSerial = (data[0] & 0x000000FF) |
                ((data[1] & 0x000000FF) << 8) |
                ((data[2] & 0x000000FF) << 16) |
                ((data[3] & 0x000000FF) << 24);
        int deviceType = data[4] & 0x00ff;
        pairedDevice = new LinkPairedDevice(deviceSerial, deviceType);
        return pairedDevice;
    }
}
