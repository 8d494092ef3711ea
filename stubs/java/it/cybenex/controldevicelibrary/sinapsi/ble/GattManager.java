// Stand-in for the maker's device library (it.cybenex.controldevicelibrary), which can't be had:
// only the members the app calls, written from its callers.
package it.cybenex.controldevicelibrary.sinapsi.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * The GATT link to one device, over Android's public Bluetooth API.
 * <p>
 * Connecting: connectGatt (LE, no auto-connect) -> discoverServices -> service SERVICE_UUID with
 * the characteristics COMMAND_UUID (the app writes, with response) and RESPONSE_UUID (the device
 * notifies or indicates) -> notifications on RESPONSE_UUID (its CCCD 0x2902 written when the
 * device has one) -> requestMtu(MTU) -> ready. The bulk (OTA) characteristic d973f2e3 of the same
 * service is written raw by the app through write().
 * <p>
 * Transport of frames in both directions: each frame is sent as the unit [length LE16][frame],
 * cut into writes or notifications of at most (MTU - 3) bytes; the receiver joins the pieces and
 * takes a frame once length bytes have come.
 */
public class GattManager {
    public static final UUID SERVICE_UUID = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a66");
    public static final UUID COMMAND_UUID = UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a66");
    public static final UUID RESPONSE_UUID = UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a66");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int MTU = 247;

    private static GattManager instance;

    protected Context context;
    private volatile BluetoothGatt gatt;
    private volatile LinkListener linkListener;
    private volatile boolean ready;
    private volatile int mtu = 23;
    private volatile WriteListener pendingWrite;
    private volatile BleManager.ResultListener mtuListener;
    private BluetoothGattCharacteristic commandCharacteristic;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public interface WriteListener {
        void onWriteSuccess();

        void onWriteFailure();
    }

    /** Link events, for SinapsiManager. */
    public interface LinkListener {
        void onReady();

        void onFailed();

        void onDisconnected();

        void onReceive(byte[] frame);
    }

    public static synchronized GattManager getInstance() {
        if (instance == null) {
            instance = new GattManager();
        }
        return instance;
    }

    /** Starts the GATT layer for a new user of it (the app's DeviceManager, made anew on each home screen): a link left open is closed. */
    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        disconnect();
    }

    BluetoothAdapter getAdapter() {
        if (context != null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                return manager.getAdapter();
            }
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Bluetooth is present and switched on. */
    public boolean isReady() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void connect(BleDevice device, LinkListener listener) {
        disconnect();
        linkListener = listener;
        mtu = 23;
        synchronized (received) {
            received.reset();
        }
        try {
            BluetoothDevice remote = getAdapter().getRemoteDevice(device.getAddress());
            BluetoothGatt g = remote.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (g == null) {
                listener.onFailed();
            } else if (gatt == null) {
                gatt = g;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            listener.onFailed();
        }
    }

    public void disconnect() {
        BluetoothGatt g = gatt;
        gatt = null;
        ready = false;
        commandCharacteristic = null;
        if (g != null) {
            try {
                g.disconnect();
                g.close();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        failPendingWrite();
    }

    public boolean isConnected() {
        return ready;
    }

    /** The address of the device connected and ready, or null. */
    public String getConnectedAddress() {
        BluetoothGatt g = gatt;
        return ready && g != null ? g.getDevice().getAddress() : null;
    }

    public BluetoothGattService getService(UUID uuid) {
        BluetoothGatt g = gatt;
        return g == null ? null : g.getService(uuid);
    }

    /** Asks for an ATT MTU of mtu bytes; the listener gets the MTU granted. */
    public void requestMtu(int mtu, BleManager.ResultListener listener) {
        BluetoothGatt g = gatt;
        mtuListener = listener;
        if (g == null || !g.requestMtu(mtu)) {
            mtuListener = null;
            listener.onError();
        }
    }

    /** Sends one frame to COMMAND_UUID as [length LE16][frame], in pieces of MTU - 3 bytes. */
    public void writeFrame(byte[] frame, WriteListener listener) {
        byte[] unit = new byte[frame.length + 2];
        unit[0] = (byte) frame.length;
        unit[1] = (byte) (frame.length >> 8);
        System.arraycopy(frame, 0, unit, 2, frame.length);
        writePiece(unit, 0, listener);
    }

    private void writePiece(final byte[] unit, final int offset, final WriteListener listener) {
        final int size = Math.min(mtu - 3, unit.length - offset);
        byte[] piece = new byte[size];
        System.arraycopy(unit, offset, piece, 0, size);
        write(commandCharacteristic, piece, new WriteListener() {
            @Override
            public void onWriteSuccess() {
                if (offset + size < unit.length) {
                    writePiece(unit, offset + size, listener);
                } else {
                    listener.onWriteSuccess();
                }
            }

            @Override
            public void onWriteFailure() {
                listener.onWriteFailure();
            }
        });
    }

    /** One write with response; the listener hears of it in onCharacteristicWrite. */
    @SuppressWarnings("deprecation")
    public void write(BluetoothGattCharacteristic characteristic, byte[] value, WriteListener listener) {
        BluetoothGatt g = gatt;
        if (g == null || characteristic == null) {
            listener.onWriteFailure();
            return;
        }
        pendingWrite = listener;
        boolean started;
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                started = g.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
            } else {
                characteristic.setValue(value);
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                started = g.writeCharacteristic(characteristic);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            started = false;
        }
        if (!started && pendingWrite == listener) {
            pendingWrite = null;
            listener.onWriteFailure();
        }
    }

    private void failPendingWrite() {
        WriteListener w = pendingWrite;
        pendingWrite = null;
        if (w != null) {
            w.onWriteFailure();
        }
    }

    private void fail(BluetoothGatt g) {
        LinkListener l = linkListener;
        if (gatt == g) {
            gatt = null;
        }
        ready = false;
        try {
            g.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (l != null) {
            l.onFailed();
        }
    }

    private void setReady() {
        ready = true;
        LinkListener l = linkListener;
        if (l != null) {
            l.onReady();
        }
    }

    private void receive(byte[] piece) {
        if (piece == null) {
            return;
        }
        LinkListener l = linkListener;
        synchronized (received) {
            received.write(piece, 0, piece.length);
            byte[] all = received.toByteArray();
            int offset = 0;
            while (all.length - offset >= 2) {
                int length = (all[offset] & 0xFF) | (all[offset + 1] & 0xFF) << 8;
                if (all.length - offset - 2 < length) {
                    break;
                }
                byte[] frame = new byte[length];
                System.arraycopy(all, offset + 2, frame, 0, length);
                offset += 2 + length;
                if (l != null) {
                    l.onReceive(frame);
                }
            }
            received.reset();
            received.write(all, offset, all.length - offset);
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (gatt == null && !ready && linkListener != null && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
            }
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) {
                    fail(g);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                boolean wasReady = ready;
                failPendingWrite();
                if (wasReady) {
                    gatt = null;
                    ready = false;
                    g.close();
                    LinkListener l = linkListener;
                    if (l != null) {
                        l.onDisconnected();
                    }
                } else {
                    fail(g);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) {
                return;
            }
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(SERVICE_UUID) : null;
            BluetoothGattCharacteristic response = service == null ? null : service.getCharacteristic(RESPONSE_UUID);
            commandCharacteristic = service == null ? null : service.getCharacteristic(COMMAND_UUID);
            if (response == null || commandCharacteristic == null || !g.setCharacteristicNotification(response, true)) {
                fail(g);
                return;
            }
            BluetoothGattDescriptor cccd = response.getDescriptor(CCCD_UUID);
            if (cccd == null) {
                askMtu(g);
                return;
            }
            byte[] value = (response.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            if (!writeDescriptor(g, cccd, value)) {
                fail(g);
            }
        }

        @SuppressWarnings("deprecation")
        private boolean writeDescriptor(BluetoothGatt g, BluetoothGattDescriptor d, byte[] value) {
            if (Build.VERSION.SDK_INT >= 33) {
                return g.writeDescriptor(d, value) == BluetoothStatusCodes.SUCCESS;
            }
            d.setValue(value);
            return g.writeDescriptor(d);
        }

        private void askMtu(BluetoothGatt g) {
            if (!g.requestMtu(MTU)) {
                setReady();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g != gatt || ready) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                askMtu(g);
            } else {
                fail(g);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (g != gatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
            }
            if (!ready) {
                setReady();
                return;
            }
            BleManager.ResultListener l = mtuListener;
            mtuListener = null;
            if (l != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    l.onResult(newMtu);
                } else {
                    l.onError();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            WriteListener w = pendingWrite;
            pendingWrite = null;
            if (w != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    w.onWriteSuccess();
                } else {
                    w.onWriteFailure();
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (g == gatt && RESPONSE_UUID.equals(characteristic.getUuid())) {
                receive(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (g == gatt && RESPONSE_UUID.equals(characteristic.getUuid())) {
                receive(value);
            }
        }
    };
}
