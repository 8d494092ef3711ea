/*
 * Checks that a ControlDevice accepts a connection for a given serial. run connects through the
 * DeviceManager, records the device as manager.connectedDevice and queues a ConnectRequest on the
 * RequestManager singleton. FailureListener disconnects and reports onError for parse errors,
 * request errors and timeouts alike, and BooleanSuccessListener forwards the device's answer.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.ConnectRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

/**
 * Connects to one device, then sends a ConnectRequest carrying the serial. The outcome
 * reaches the callback through the listeners, not from run.
 */
class ConnectCheckTask
    implements Runnable
{

    final DeviceManager.ResultCallback callback;
    /**
     * This value is only passed unchanged into the ConnectRequest and is not read anywhere else.
     */
    final int serial;
    final Context context;
    final ControlDevice device;
    final DeviceManager manager;

    ConnectCheckTask(DeviceManager devicemanager, Context context, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback, int serial)
    {
        manager = devicemanager;
        this.context = context;
        device = controldevice;
        callback = devicecallback;
        this.serial = serial;
    }

    @Override
    public void run()
    {
        try
        {
            // When the connect fails, connectedDevice keeps its previous value and nothing is
            // queued.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            // This is set only after a successful connect and before queuing, so manager state
            // names this device while the request is in flight. The listeners disconnect but never
            // reset it.
            manager.connectedDevice = device;
            Request<Boolean> request = new ConnectRequest(serial);
            request.setErrorListener(new FailureListener(this));
            request.setSuccessListener(new BooleanSuccessListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // A failure thrown after connectedDevice was set also ends here, reported as onError
            // without a disconnect.
            exception.printStackTrace();
            callback.onError();
        }
    }

    static class FailureListener implements Request.ErrorListener
    {
        final ConnectCheckTask task;

        FailureListener(ConnectCheckTask connectchecktask)
        {
            task = connectchecktask;
        }

        @Override
        public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
        {
            // Unlike the authenticate and verify tasks, a parse error here is never mapped to
            // onNeedPairing.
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

    static class BooleanSuccessListener implements Request.SuccessListener<Boolean>
    {
        final ConnectCheckTask task;

        BooleanSuccessListener(ConnectCheckTask connectchecktask)
        {
            task = connectchecktask;
        }

        @Override
        public void onSuccess(Boolean result, byte status)
        {
            // A false answer still arrives through onSuccessDevice rather than onError, and the
            // connection stays open.
            task.callback.onSuccessDevice(task.device, result);
        }
    }
}
