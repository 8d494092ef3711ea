/*
 * Asks a ControlDevice for a scan result. run connects, records the device as
 * manager.connectedDevice and queues a GetScanDeviceResultRequest; ScanResultListener passes the
 * returned ScannedDevice to onSuccessDevice. FailureListener disconnects and reports onError on
 * parse errors, request errors and timeouts. Failures during setup, whether a refused connect or a
 * thrown exception, are reported as onError directly from run.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.GetScanDeviceResultRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

class ScanTask
    implements Runnable
{

    final DeviceManager.ResultCallback callback;
    final Context context;
    final ControlDevice device;
    final DeviceManager manager;

    ScanTask(DeviceManager devicemanager, Context context, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback)
    {
        manager = devicemanager;
        this.context = context;
        device = controldevice;
        callback = devicecallback;
    }

    @Override
    public void run()
    {
        try
        {
            // A refused connect reports onError and skips both the connectedDevice update and the
            // request.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            // This is set before queuing, so the manager already names this device while the scan
            // request is pending.
            manager.connectedDevice = device;
            Request<GetScanDeviceResultRequest.ScannedDevice> request = new GetScanDeviceResultRequest();
            // Both listeners are attached before the request is handed to RequestManager.
            request.setErrorListener(new FailureListener(this));
            request.setSuccessListener(new ScanResultListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // A thrown exception reports onError but does not undo connectedDevice or disconnect.
            exception.printStackTrace();
            callback.onError();
        }
    }

    static class FailureListener implements Request.ErrorListener
    {
        final ScanTask task;

        FailureListener(ScanTask scantask)
        {
            task = scantask;
        }

        @Override
        public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
        {
            // Each failure kind closes the link before reporting, so the callback always sees a
            // disconnected device on error.
            task.manager.disconnectDevice();
            task.callback.onError();
        }

        @Override
        public void onRequestError(SinapsiRequest command, RequestException requestexception)
        {
            task.manager.disconnectDevice();
            task.callback.onError();
        }

        @Override
        public void onTimeout(SinapsiRequest command)
        {
            task.manager.disconnectDevice();
            task.callback.onError();
        }
    }

    static class ScanResultListener implements Request.SuccessListener<GetScanDeviceResultRequest.ScannedDevice>
    {
        final ScanTask task;

        ScanResultListener(ScanTask scantask)
        {
            task = scantask;
        }

        @Override
        public void onSuccess(GetScanDeviceResultRequest.ScannedDevice scanneddevice, byte status)
        {
            // The ScannedDevice is forwarded as received, and the connection stays open.
            task.callback.onSuccessDevice(task.device, scanneddevice);
        }
    }
}
