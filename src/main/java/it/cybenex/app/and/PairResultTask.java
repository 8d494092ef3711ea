/*
 * Fetches the outcome of a pairing from a ControlDevice. run connects, marks the device as
 * manager.connectedDevice and queues a GetPairDeviceResultRequest; PairResultListener forwards its
 * typed PairDeviceResult to onSuccessDevice. Parse errors, request errors and timeouts all
 * disconnect and report onError through FailureListener. The task holds nothing beyond the device
 * and callback, so the request carries no arguments.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.GetPairDeviceResultRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

class PairResultTask
    implements Runnable
{

    final DeviceManager.ResultCallback callback;
    final Context context;
    final ControlDevice device;
    final DeviceManager manager;

    PairResultTask(DeviceManager devicemanager, Context context, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback)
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
            // Returning early on a failed connect means neither listener is ever attached or
            // called.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            // This is recorded only after the connect succeeds, and it stays set if the request
            // later fails, because the listeners only disconnect.
            manager.connectedDevice = device;
            // The request's generic type, PairDeviceResult, must match the SuccessListener type of
            // PairResultListener for the setter below to compile.
            Request<GetPairDeviceResultRequest.PairDeviceResult> request = new GetPairDeviceResultRequest();
            request.setErrorListener(new FailureListener(this));
            request.setSuccessListener(new PairResultListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // Exceptions from connecting or from building the request end here as onError, with no
            // disconnect.
            exception.printStackTrace();
            callback.onError();
        }
    }

    static class FailureListener implements Request.ErrorListener
    {
        final PairResultTask task;

        FailureListener(PairResultTask pairresulttask)
        {
            task = pairresulttask;
        }

        @Override
        public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
        {
            // Every failure kind is handled the same way: the link is closed first, then onError
            // is reported.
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

    static class PairResultListener
        implements Request.SuccessListener<GetPairDeviceResultRequest.PairDeviceResult>
    {
        final PairResultTask task;

        PairResultListener(PairResultTask pairresulttask)
        {
            task = pairresulttask;
        }

        @Override
        public void onSuccess(GetPairDeviceResultRequest.PairDeviceResult result, byte status)
        {
            // The result object is handed over as received, together with the task's device, and
            // the connection stays open.
            task.callback.onSuccessDevice(task.device, result);
        }
    }
}
