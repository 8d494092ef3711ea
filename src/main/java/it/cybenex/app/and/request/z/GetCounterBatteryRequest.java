/*
 * Asks the device for a counter and battery reading on one channel, using command 0x01 with
 * sub-command 0x01 and an optional acc value. A successful reply is decoded by parseResponse into
 * counterBattery, which getCounterBattery returns afterwards; a nonzero response code returns
 * false and leaves it unchanged.
 */
package it.cybenex.app.and.request.z;

import android.util.Log;

import it.cybenex.app.and.request.SecureRequest;

public class GetCounterBatteryRequest extends SecureRequest<Boolean> {

    protected static final String TAG2 = "j";
    public static byte commandCode = 0x01;

    public class CounterBatteryInfo {
        public int counter;
        public double battery;
    }

    /**
     * Set only by a successful parseResponse, so it is null before that.
     */
    protected CounterBatteryInfo counterBattery;

    public GetCounterBatteryRequest(int channel) {

        byte[] data = new byte[2];
        data[0] = 0x01;
        data[1] = (byte) (channel & 0xFF);

        setCommand(commandCode, data);
    }

    /**
     * An acc of zero or below sends the same two-byte payload as the channel-only constructor. A
     * positive acc appends its low 16 bits little-endian: 300 gives 0x2C 0x01, and 70000 is cut to
     * 4464.
     */
    public GetCounterBatteryRequest(int channel, long acc) {

        if (acc > 0) {
            byte[] data = new byte[4];
            data[0] = 0x01;
            data[1] = (byte) (channel & 0xFF);
            data[2] = (byte) (acc & 0xFF);
            data[3] = (byte) ((acc >> 8) & 0xFF);

            setCommand(commandCode, data);
        } else {
            byte[] data = new byte[2];
            data[0] = 0x01;
            data[1] = (byte) (channel & 0xFF);

            setCommand(commandCode, data);
        }

    }

    public CounterBatteryInfo getCounterBattery() {
        return counterBattery;
    }

    @Override
    public Boolean parseResponse(byte responseCode, byte[] data) {
        if (responseCode == (byte) 0x00) {
            // The payload needs at least three bytes: one unsigned counter byte (0–255) and two
            // battery bytes. For example, 0x05 0xE8 0x0B gives counter 5 and 3048 mV.
            int counter = data[0] & 0xFF;
            // battery voltage in mV, little-endian
            double battery = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);

            Log.d(TAG2, "counter: " + counter);
            Log.d(TAG2, "battery: " + battery + "mV");

            counterBattery = new CounterBatteryInfo();
            counterBattery.counter = counter;
            counterBattery.battery = battery;

            return true;
        } else {
            return false;
        }
    }

}
