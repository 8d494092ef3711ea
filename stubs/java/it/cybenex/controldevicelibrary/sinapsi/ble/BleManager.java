// Stand-in for the maker's device library (it.cybenex.controldevicelibrary), which can't be had:
// only the members the app calls, written from its callers.
package it.cybenex.controldevicelibrary.sinapsi.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * BLE scan for the devices. A device advertises manufacturer-specific data under COMPANY_ID:
 * <pre>
 * [0]    CATEGORY (28)
 * [1]    raw device type (1 Solo, 2 SoloMini, 3 SoloEvo, 4 SoloLite, 11 Dory, 12 DoryMini, 31 Link)
 * [2..5] serial, LE32
 * [6]    flags: bit0 need PIN, bit1 need date, bit2 and bit3 the third and fourth flag
 * [7]    counter / version
 * </pre>
 * and its local name. A device of a supported type is reported in range on every advertisement
 * and, while the phone is connected to it, every second; out of range once it has not been seen
 * (nor connected, see saveLastConnect) for OUT_OF_RANGE_MS. The GATT operations of the connected
 * device are GattManager's.
 */
public class BleManager {
    /** The Bluetooth SIG's company id for tests and internal use. */
    public static final int COMPANY_ID = 0xFFFF;
    public static final int CATEGORY = 28;
    public static final long OUT_OF_RANGE_MS = 10000;

    private static BleManager instance;

    protected final ScanListener listener;
    protected final List<Integer> supportedTypes = new ArrayList<>();
    protected final Map<String, Long> lastSeen = new HashMap<>();
    protected final Map<String, Long> lastConnect = new HashMap<>();
    /** Each device's last report, given again while the phone is connected to it and it does not advertise. */
    protected final Map<String, Runnable> lastReport = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sinapsi-scan");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> rangeCheck;
    private BluetoothLeScanner scanner;

    public interface ScanListener {
        void onOutOfRange(String address);

        void onDeviceInRange(int type, String address, String name, int rssi, int serial, boolean flag0, boolean flag1, boolean flag2, boolean flag3, int counter);
    }

    public interface ResultListener {
        void onResult(int n);

        void onError();
    }

    public BleManager(ScanListener listener) {
        this.listener = listener;
        instance = this;
    }

    public static BleManager getInstance() {
        return instance;
    }

    public void setSupportedTypes(List<Integer> types) {
        synchronized (supportedTypes) {
            supportedTypes.clear();
            supportedTypes.addAll(types);
        }
    }

    public synchronized void startScan() {
        if (scanner != null) {
            return;
        }
        BluetoothAdapter adapter = GattManager.getInstance().getAdapter();
        BluetoothLeScanner s = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (s == null) {
            return;
        }
        // set first: a listener may stop the scan from within startScan, on a result it already holds
        scanner = s;
        rangeCheck = timer.scheduleWithFixedDelay(this::checkRange, 1, 1, TimeUnit.SECONDS);
        try {
            s.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        } catch (RuntimeException e) {
            e.printStackTrace();
            stopScan();
        }
    }

    public synchronized void stopScan() {
        if (scanner == null) {
            return;
        }
        try {
            scanner.stopScan(scanCallback);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        scanner = null;
        rangeCheck.cancel(false);
    }

    /** A connected device stops advertising: it counts as seen at its connect and disconnect times. */
    public void saveLastConnect(String address, long time) {
        synchronized (lastSeen) {
            lastConnect.put(address, time);
        }
    }

    public BluetoothGattService getService(UUID uuid) {
        return GattManager.getInstance().getService(uuid);
    }

    /** Asks the connected device for an ATT MTU of mtu bytes (payload mtu - 3). */
    public void sendCommand(int mtu, ResultListener resultListener) {
        GattManager.getInstance().requestMtu(mtu, resultListener);
    }

    private void checkRange() {
        long now = System.currentTimeMillis();
        List<String> gone = new ArrayList<>();
        String connected = GattManager.getInstance().getConnectedAddress();
        Runnable report;
        synchronized (lastSeen) {
            report = connected == null ? null : lastReport.get(connected);
            if (report != null) {
                lastSeen.put(connected, now);
            }
        }
        if (report != null) {
            report.run();
        }
        synchronized (lastSeen) {
            for (Map.Entry<String, Long> e : lastSeen.entrySet()) {
                Long connect = lastConnect.get(e.getKey());
                long seen = Math.max(e.getValue(), connect == null ? 0 : connect);
                if (now - seen > OUT_OF_RANGE_MS) {
                    gone.add(e.getKey());
                }
            }
            for (String address : gone) {
                lastSeen.remove(address);
            }
        }
        for (String address : gone) {
            listener.onOutOfRange(address);
        }
    }

    private void onAdvert(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(COMPANY_ID);
        if (data == null || data.length < 8 || (data[0] & 0xFF) != CATEGORY) {
            return;
        }
        int type = data[1] & 0xFF;
        synchronized (supportedTypes) {
            if (!supportedTypes.contains(type)) {
                return;
            }
        }
        String address = result.getDevice().getAddress();
        int serial = (data[2] & 0xFF) | (data[3] & 0xFF) << 8 | (data[4] & 0xFF) << 16 | (data[5] & 0xFF) << 24;
        int flags = data[6];
        String name = record.getDeviceName() != null ? record.getDeviceName() : "";
        int rssi = result.getRssi(), counter = data[7] & 0xFF;
        Runnable report = () -> listener.onDeviceInRange(type, address, name, rssi, serial,
                (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0, counter);
        synchronized (lastSeen) {
            lastSeen.put(address, System.currentTimeMillis());
            lastReport.put(address, report);
        }
        report.run();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onAdvert(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results) {
                onAdvert(r);
            }
        }
    };
}
