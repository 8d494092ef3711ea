/*
 * Polls a device scan with sub-command 0x02 and returns a fresh ScannedDevice on each parse. The
 * device fields are filled only when status byte 0x08 reports a found device.
 */
package it.cybenex.app.and.request.link;

import it.cybenex.app.and.request.SecureRequest;

import java.io.Serializable;

public class GetScanDeviceResultRequest extends SecureRequest<GetScanDeviceResultRequest.ScannedDevice> {
    public static byte opcode = 0x15;

    public enum ScanDeviceResult {
        NotScanningDevice,
        Running,
        DeviceFound,
        DeviceNotFound,
        Error
    }

    /**
     * Only result is set for statuses other than DeviceFound; the numeric fields stay 0 and
     * address stays six zero bytes.
     */
    public static class ScannedDevice implements Serializable {
        public ScanDeviceResult result;
        public int serial;
        public int addrType;
        public int rssi;
        public int deviceType;
        public byte[] address = new byte[6];
    }

    /**
     * Replaced on every parse, so it holds only the most recent reply.
     */
    protected ScannedDevice lastDevice;

    public GetScanDeviceResultRequest() {
        final byte[] data = new byte[1];
        data[0] = 0x02;
        setCommand(opcode, data);
    }

    @Override
    public ScannedDevice parseResponse(byte responseCode, byte[] data) {
        lastDevice = new ScannedDevice();
        if (data[0] == 0x07) {
            lastDevice.result = ScanDeviceResult.NotScanningDevice;
        } else if (data[0] == 0x08) {
            lastDevice.result = ScanDeviceResult.DeviceFound;
            lastDevice.serial = (data[1] & 0x000000FF) |
                    ((data[2] & 0x000000FF) << 8) |
                    ((data[3] & 0x000000FF) << 16) |
                    ((data[4] & 0x000000FF) << 24);
            lastDevice.addrType = data[5] & 0x000000FF;
            // The reply byte is an unsigned offset from -100: 0x3C (60) gives an rssi of -40.
            lastDevice.rssi = (data[6] & 0x000000FF) - 100;
            lastDevice.deviceType = data[8] & 0x000000FF;
            // The six address bytes start at offset 9, so a found-device reply must be at least 15
            // bytes long.
            System.arraycopy(data, 9, lastDevice.address, 0, 6);
        } else if (data[0] == 0x09) {
            lastDevice.result = ScanDeviceResult.Running;
        } else if (data[0] == 0x0a) {
            lastDevice.result = ScanDeviceResult.DeviceNotFound;
        } else {
            lastDevice.result = ScanDeviceResult.Error;
        }
        return lastDevice;
    }
}
