// Stand-in for the maker's device library (it.cybenex.controldevicelibrary), which can't be had:
// only the members the app calls, written from its callers.
package it.cybenex.controldevicelibrary.sinapsi.ble;

/**
 * A device to connect to, by Bluetooth address.
 */
public class BleDevice {
    protected final String address;

    public BleDevice(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
