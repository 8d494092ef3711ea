// Stands for the real Solo, Dory and Link devices around the phone (hardware that can't be had
// here): it puts the simulated devices behind Android's Bluetooth API as Robolectric models it, so
// the app and its device library run unchanged. Advertisements reach the LE scanner, a GATT
// connection to a device's address reaches that device, written characteristic values are the
// frames it receives and its answers come back as characteristic notifications.
package host.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import it.cybenex.controldevicelibrary.sinapsi.ble.BleManager;
import it.cybenex.controldevicelibrary.sinapsi.ble.GattManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static host.ble.DeviceCrypto.concat;

/**
 * The devices of a run. Start them with {@link #add} (or {@link #start} from a text such as
 * {@code "Solo:1001:1234,Dory:2002,Link:3003"}: type, serial, optional master PIN) once Robolectric's
 * application is up; {@link #reset} at the end of a test. Each device advertises every second
 * while it is in range and not connected.
 */
public final class SimulatedDevices {
    /** The raw (firmware) characteristic the app writes in 40-byte pieces (ServiceDiscoveryTask). */
    static final UUID BULK_UUID = UUID.fromString("d973f2e3-b19e-11e2-9e96-0800200c9a66");
    static final long ADVERTISING_INTERVAL_MS = 1000;

    private static final Map<Integer, SimulatedDevice> devices = new LinkedHashMap<>();
    private static final Map<Integer, Air> links = new LinkedHashMap<>();
    private static ScheduledExecutorService radio;

    private SimulatedDevices() {
    }

    /** A new device with a name of its type and serial; pin null leaves it without a master PIN. */
    public static <T extends SimulatedDevice> T add(SimulatedDevice.Type type, int serial, Integer pin) {
        return add(type, serial, type.name() + " " + serial, pin);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends SimulatedDevice> T add(SimulatedDevice.Type type, int serial, String name, Integer pin) {
        SimulatedDevice d = type.isSolo() ? new SimulatedSolo(type, serial, name, pin)
                : type.isDory() ? new SimulatedDory(type, serial, name, pin) : new SimulatedLink(type, serial, name, pin);
        SimulatedDevice old = devices.put(serial, d);
        if (old != null) {
            old.worker.shutdownNow();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        for (BluetoothDevice remote : new BluetoothDevice[]{adapter.getRemoteDevice(d.address),
                adapter.getRemoteLeDevice(d.address, BluetoothDevice.ADDRESS_TYPE_PUBLIC),
                adapter.getRemoteLeDevice(d.address, BluetoothDevice.ADDRESS_TYPE_RANDOM)}) {
            ShadowBluetoothDevice shadowRemote = Shadow.extract(remote);
            shadowRemote.setName(name);
            shadowRemote.setGattConnectionInterceptor(gatt -> connect(d, gatt));
        }
        if (radio == null) {
            radio = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "simulated-radio");
                t.setDaemon(true);
                return t;
            });
            radio.scheduleWithFixedDelay(SimulatedDevices::tick, 0, ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        return (T) d;
    }

    /** Devices from "Type:serial[:pin]" items separated by commas. */
    public static List<SimulatedDevice> start(String spec) {
        List<SimulatedDevice> started = new ArrayList<>();
        for (String item : spec.split(",")) {
            String[] f = item.trim().split(":");
            if (f.length < 2) {
                continue;
            }
            started.add(add(SimulatedDevice.Type.valueOf(f[0]), Integer.parseInt(f[1]), f.length > 2 ? Integer.valueOf(f[2]) : null));
        }
        return started;
    }

    public static synchronized SimulatedDevice find(int serial) {
        return devices.get(serial);
    }

    public static synchronized List<SimulatedDevice> all() {
        return new ArrayList<>(devices.values());
    }

    /** The device breaks the link (out of reach, reset), as a supervision timeout would. */
    public static void drop(int serial) {
        Air air;
        synchronized (SimulatedDevices.class) {
            air = links.get(serial);
        }
        if (air != null) {
            air.device.worker.execute(() -> air.shadow.notifyDisconnection(air.device.address));
        }
    }

    /** Stops every device and the radio; Robolectric resets its Bluetooth state after each test. */
    public static synchronized void reset() {
        if (radio != null) {
            radio.shutdownNow();
            radio = null;
        }
        for (SimulatedDevice d : devices.values()) {
            d.worker.shutdownNow();
        }
        devices.clear();
        links.clear();
    }

    // ---------------------------------------------------------------- advertising

    private static void tick() {
        List<SimulatedDevice> list;
        synchronized (SimulatedDevices.class) {
            list = new ArrayList<>(devices.values());
            for (Map.Entry<Integer, Air> e : new ArrayList<>(links.entrySet())) {
                if (e.getValue().shadow.isClosed()) {
                    e.getValue().close();
                }
            }
        }
        for (SimulatedDevice d : list) {
            try {
                if (!d.inRange) { // out of range: a scan started later no longer finds it either
                    new Handler(Looper.getMainLooper()).post(() -> forget(d.address));
                }
                if (!d.inRange || d.isConnected()) {
                    continue;
                }
                byte[][] parts = d.call(() -> new byte[][]{d.advertData(), d.name.getBytes(StandardCharsets.UTF_8)});
                new Handler(Looper.getMainLooper()).post(() -> advertise(d, parts[0], parts[1]));
            } catch (RuntimeException e) {
                // the device was stopped meanwhile
            }
        }
    }

    private static void forget(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            Set<ScanResult> stored = ReflectionHelpers.getField(Shadow.extract(scanner), "scanResults");
            stored.removeIf(r -> r.getDevice().getAddress().equals(address));
        }
    }

    /** Main thread, as Android calls a ScanCallback. */
    private static void advertise(SimulatedDevice d, byte[] manufacturerData, byte[] name) {
        synchronized (SimulatedDevices.class) {
            if (devices.get(d.serial) != d) {
                return;
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        int nameType = 0x09;
        if (name.length > 14) {
            name = DeviceCrypto.slice(name, 0, 14);
            nameType = 0x08;
        }
        byte[] record = concat(new byte[]{2, 0x01, 0x06}, new byte[]{(byte) (name.length + 1), (byte) nameType}, name,
                new byte[]{(byte) (manufacturerData.length + 3), (byte) 0xFF, (byte) BleManager.COMPANY_ID, (byte) (BleManager.COMPANY_ID >> 8)},
                manufacturerData);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(d.address), ScanRecord.parseFromBytes(record), d.rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        // what a scan started later finds first
        Set<ScanResult> stored = ReflectionHelpers.getField(shadowScanner, "scanResults");
        stored.removeIf(r -> r.getDevice().getAddress().equals(d.address));
        shadowScanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams params : new ArrayList<>(shadowScanner.getActiveScans())) {
            ScanCallback callback = params.scanCallback();
            List<ScanFilter> filters = params.scanFilters();
            if (callback != null && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                // Every match is reported as CALLBACK_TYPE_ALL_MATCHES through onScanResult,
                // whatever the scan's ScanSettings ask for, whereas Android follows those
                // settings, for example batching results into onBatchScanResults when a report
                // delay is set or reporting first-match and match-lost events.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    // ---------------------------------------------------------------- GATT

    /** connectGatt on a device's address (the caller's thread, inside connectGatt). */
    private static void connect(SimulatedDevice d, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(GattManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(GattManager.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(GattManager.RESPONSE_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        response.addDescriptor(new BluetoothGattDescriptor(GattManager.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic bulk = new BluetoothGattCharacteristic(BULK_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(command);
        service.addCharacteristic(response);
        service.addCharacteristic(bulk);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(response);
        Air air = new Air(d, gatt, shadow, shadow.getGattCallback(), response);
        shadow.setGattCallback(new Relay(air));
        d.worker.execute(() -> {
            boolean busy;
            synchronized (SimulatedDevices.class) {
                busy = devices.get(d.serial) != d || !d.inRange || d.isConnected();
                if (!busy) {
                    links.put(d.serial, air);
                }
            }
            if (busy) {
                // not reachable: the stack gives up with GATT_ERROR (133)
                d.worker.schedule(() -> air.app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED), 200, TimeUnit.MILLISECONDS);
                return;
            }
            d.onConnected(air);
            shadow.notifyConnection(d.address);
        });
    }

    /** One GATT connection between the phone and a device. */
    private static final class Air implements SimulatedDevice.Phone {
        final SimulatedDevice device;
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic response;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        volatile int mtu = 23;
        volatile boolean closed;

        Air(SimulatedDevice device, BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app,
            BluetoothGattCharacteristic response) {
            this.device = device;
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
            this.response = response;
        }

        /** Device thread: bytes the phone wrote. Frames come as [length LE16][frame] units. */
        void written(UUID uuid, byte[] value) {
            if (closed) {
                return;
            }
            if (BULK_UUID.equals(uuid)) {
                device.onBulk(value);
                return;
            }
            if (!GattManager.COMMAND_UUID.equals(uuid)) {
                return;
            }
            received.write(value, 0, value.length);
            byte[] all = received.toByteArray();
            int at = 0;
            while (all.length - at >= 2) {
                int length = DeviceCrypto.u16(all, at);
                if (all.length - at - 2 < length) {
                    break;
                }
                byte[] frame = DeviceCrypto.slice(all, at + 2, length);
                at += 2 + length;
                device.onFrame(frame);
            }
            received.reset();
            received.write(all, at, all.length - at);
        }

        /** Device thread: a frame to the phone, notified in pieces of MTU - 3 bytes. */
        @Override
        @SuppressWarnings("deprecation")
        public void send(byte[] frame) {
            byte[] unit = concat(DeviceCrypto.le16(frame.length), frame);
            for (int at = 0; at < unit.length && !closed; at += mtu - 3) {
                byte[] piece = DeviceCrypto.slice(unit, at, Math.min(mtu - 3, unit.length - at));
                response.setValue(piece);
                app.onCharacteristicChanged(gatt, response, piece);
            }
        }

        void close() {
            synchronized (SimulatedDevices.class) {
                if (links.get(device.serial) == this) {
                    links.remove(device.serial);
                }
            }
            if (!closed) {
                closed = true;
                device.worker.execute(device::onDisconnected);
            }
        }
    }

    /** The app's GATT callback as Robolectric calls it, seen by the device on the way. */
    private static final class Relay extends BluetoothGattCallback {
        final Air air;
        final BluetoothGattCallback app;

        Relay(Air air) {
            this.air = air;
            this.app = air.app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                air.close();
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
                UUID uuid = characteristic.getUuid();
                byte[] copy = value.clone();
                air.device.worker.execute(() -> air.written(uuid, copy));
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                air.mtu = Math.min(mtu, 517);
            }
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            app.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            app.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            app.onServiceChanged(gatt);
        }
    }
}
