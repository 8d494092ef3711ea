/*
 * Prepares a data transfer over BLE. It measures and checksums the payload, connects, and looks up
 * a fixed GATT service and characteristic, storing the characteristic on the DeviceManager for
 * later writes. It then sends a command whose answer ServiceDiscoveryListener turns into a
 * SetDoryTimeRequest. Failures before the command is sent are reported through the write
 * callback's onError.
 */
package it.cybenex.app.and;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import it.cybenex.app.and.helper.checksum.ChecksumHelper;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.controldevicelibrary.sinapsi.ble.BleManager;

import java.util.UUID;

class ServiceDiscoveryTask implements Runnable {

    final DeviceManager deviceManager;
    final byte[] data;
    final Context context;
    final ControlDevice device;
    final DeviceManager.WriteCallback callback;
    final int index;

    ServiceDiscoveryTask(DeviceManager deviceManager, byte[] data, Context context, ControlDevice device, DeviceManager.WriteCallback callback, int index) {
        this.deviceManager = deviceManager;
        this.data = data;
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            // Length and checksum are taken before connecting, so the listener later sends values
            // describing this exact array; a null array throws here and the catch block reports it
            // as onError.
            int dataLen = data.length;
            int crc = ChecksumHelper.compute(data);

            if (!deviceManager.connectToDevice(context, device)) {
                callback.onError();
                return;
            }

            UUID serviceUUID = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a66");
            UUID characteristicUUID = UUID.fromString("d973f2e3-b19e-11e2-9e96-0800200c9a66");

            BluetoothGattService service = BleManager.getInstance().getService(serviceUUID);

            deviceManager.writeCharacteristic = service.getCharacteristic(characteristicUUID);

            // A missing characteristic stops the task before any command is sent, with onError as
            // the only report.
            if (deviceManager.writeCharacteristic == null) {
                callback.onError();
                return;
            }

            BleManager.getInstance().sendCommand(43, new ServiceDiscoveryListener(this, dataLen, crc));
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }
}
