package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.GetScanDeviceResultRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Connects, records the device as connected, then requests the scan result. The result or error
 * arrives later through the listeners.
 */
class ScanTask
    implements Runnable
{

    final DeviceManager.ResultCallback callback;
    final Context context;
    final ControlDevice device;
    final DeviceManager manager;

    ScanTask(DeviceManager devicemanager, Context context1, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback)
    {
        manager = devicemanager;
        context = context1;
        device = controldevice;
        callback = devicecallback;
    }

    @Override
    public void run()
    {
        try
        {
            // A failed connect reports onError without touching connectedDevice.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            // Set before dispatch, so the manager names this device while the request is
            // outstanding.
            manager.connectedDevice = device;
            Request<GetScanDeviceResultRequest.ScannedDevice> request = new GetScanDeviceResultRequest();
            request.setErrorListener(new ScanTask$FailureListener(this));
            request.setSuccessListener(new ScanTask$ScanResultListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // Exceptions from connect or dispatch map to onError. No disconnect is issued here.
            exception.printStackTrace();
            callback.onError();
        }
    }
}
