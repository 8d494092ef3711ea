/*
 * Runs one authentication attempt against a ControlDevice. run opens the link through the shared
 * DeviceManager, queues a single Boolean request on the RequestManager singleton and returns, and
 * the two nested listeners later report the outcome to the ResultCallback. Every listener error
 * path disconnects before reporting, while the success path reports without disconnecting. Unlike
 * the scan and pair tasks, run never sets manager.connectedDevice.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.app.and.request.SetNamedValueRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Connects, then sends a SetNamedValueRequest built from index and name. A parse error that
 * signals missing pairing surfaces as onNeedPairing.
 */
class AuthenticateTask
    implements Runnable
{

    /**
     * run reports to this callback only when setup fails; every other report comes from the
     * listeners once the queued request completes.
     */
    final DeviceManager.ResultCallback callback;
    final Context context;
    final ControlDevice device;
    final int index;
    final DeviceManager manager;
    final String name;

    AuthenticateTask(DeviceManager devicemanager, Context context, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback, int index, String name)
    {
        manager = devicemanager;
        this.context = context;
        device = controldevice;
        callback = devicecallback;
        this.index = index;
        this.name = name;
    }

    @Override
    public void run()
    {
        try
        {
            // A false result ends the attempt at once: no request is built or queued, so neither
            // listener can fire and onError is the only report.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            Request<Boolean> request = new SetNamedValueRequest(index, name);
            // Both listeners are attached before addRequest, so they are already in place whenever
            // the manager reports on this request.
            request.setErrorListener(new PairingFailureListener(this));
            request.setSuccessListener(new BooleanSuccessListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // Anything thrown while connecting or building the request becomes a plain onError,
            // and disconnectDevice is not called on this path, unlike in the listeners.
            exception.printStackTrace();
            callback.onError();
        }
    }

    static class PairingFailureListener implements Request.ErrorListener
    {
        final AuthenticateTask task;

        PairingFailureListener(AuthenticateTask authenticatetask)
        {
            task = authenticatetask;
        }

        @Override
        public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
        {
            // Disconnecting first means the link is already closed by the time the callback sees
            // the failure.
            task.manager.disconnectDevice();
            // Only the NeedPairingException subtype maps to onNeedPairing. Any other parse
            // failure, including a null exception (instanceof is false for null), falls through to
            // onError.
            if(parseresponseexception instanceof NeedPairingException)
                task.callback.onNeedPairing();
            else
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

    static class BooleanSuccessListener implements Request.SuccessListener<Boolean>
    {
        final AuthenticateTask task;

        BooleanSuccessListener(AuthenticateTask authenticatetask)
        {
            task = authenticatetask;
        }

        @Override
        public void onSuccess(Boolean result, byte status)
        {
            // The connection is left open, and the device's Boolean is passed on unchanged
            // together with the task's device.
            task.callback.onSuccessDevice(task.device, result);
        }
    }
}
