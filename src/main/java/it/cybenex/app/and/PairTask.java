/*
 * Sends a pairing command to a ControlDevice. run connects through the DeviceManager, records the
 * device as manager.connectedDevice, and queues a PairDeviceRequest whose arguments are the stored
 * fields in the order serial, addrType, pin, deviceType, address. PairResultListener forwards the
 * resulting PairDeviceRequest.PairDeviceResult unchanged. FailureListener disconnects and reports
 * onError for parse errors, request errors and timeouts, with no pairing-specific branch.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.PairDeviceRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Connects and sends a PairDeviceRequest built from four ints and an address, all captured at
 * construction.
 */
class PairTask
    implements Runnable
{

    /**
     * The four int fields keep the constructor's values and are read only when run builds the
     * request.
     */
    final int serial;
    final int addrType;
    final int pin;
    final int deviceType;
    final DeviceManager.ResultCallback callback;
    /**
     * The same array object is handed to PairDeviceRequest, so its contents when run executes are
     * what the request receives.
     */
    final byte address[];
    final Context context;
    final ControlDevice device;
    final DeviceManager manager;

    /**
     * The address array is stored by reference. Changes the caller makes to it before run executes
     * are what get sent.
     */
    PairTask(DeviceManager devicemanager, Context context, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback, int serial, int addrType, 
            int pin, int deviceType, byte address[])
    {
        manager = devicemanager;
        this.context = context;
        device = controldevice;
        callback = devicecallback;
        this.serial = serial;
        this.addrType = addrType;
        this.pin = pin;
        this.deviceType = deviceType;
        this.address = address;
    }

    @Override
    public void run()
    {
        try
        {
            // On a failed connect nothing is queued and connectedDevice keeps its previous value.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            // This stays set after a later failure, since FailureListener only calls
            // disconnectDevice.
            manager.connectedDevice = device;
            // The argument order must match PairDeviceRequest's constructor: serial, addrType,
            // pin, deviceType, address.
            Request<PairDeviceRequest.PairDeviceResult> request = new PairDeviceRequest(serial, addrType, pin, deviceType, address);
            request.setErrorListener(new FailureListener(this));
            request.setSuccessListener(new PairResultListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // This also catches anything the PairDeviceRequest constructor throws for the given
            // arguments and reports it as onError without disconnecting.
            exception.printStackTrace();
            callback.onError();
        }
    }

    static class FailureListener implements Request.ErrorListener
    {
        final PairTask task;

        FailureListener(PairTask pairtask)
        {
            task = pairtask;
        }

        @Override
        public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
        {
            // There is no onNeedPairing branch here, so every parse failure of the pairing
            // response is reported as a plain onError.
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

    static class PairResultListener implements Request.SuccessListener<PairDeviceRequest.PairDeviceResult>
    {
        final PairTask task;

        PairResultListener(PairTask pairtask)
        {
            task = pairtask;
        }

        @Override
        public void onSuccess(PairDeviceRequest.PairDeviceResult result, byte status)
        {
            // The connection is left open after a successful response, and the result reaches the
            // callback unchanged.
            task.callback.onSuccessDevice(task.device, result);
        }
    }
}
