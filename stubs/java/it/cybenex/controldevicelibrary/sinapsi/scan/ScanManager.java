// Stand-in for the maker's device library (it.cybenex.controldevicelibrary), which can't be had:
// only the members the app calls, written from its callers.
package it.cybenex.controldevicelibrary.sinapsi.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import it.cybenex.controldevicelibrary.sinapsi.ble.BleManager;

/**
 * A raw BLE scan that starts when it is built: every advertisement with manufacturer data under
 * BleManager.COMPANY_ID goes to the listener as it is (see BleManager for its layout).
 */
public class ScanManager {
    protected final ScanListener listener;

    public interface ScanListener {
        void onScanStart();

        void onDeviceFound(String address, String name, int rssi, byte[] data);

        void onScanStop();
    }

    public ScanManager(ScanListener listener) {
        this.listener = listener;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.onScanStop();
            return;
        }
        try {
            scanner.startScan(callback);
            listener.onScanStart();
        } catch (RuntimeException e) {
            e.printStackTrace();
            listener.onScanStop();
        }
    }

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            byte[] data = record == null ? null : record.getManufacturerSpecificData(BleManager.COMPANY_ID);
            if (data != null) {
                listener.onDeviceFound(result.getDevice().getAddress(), record.getDeviceName(), result.getRssi(), data);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            listener.onScanStop();
        }
    };
}
