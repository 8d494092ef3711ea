package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.ConnectRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Connects to one device, then sends a ConnectRequest carrying the request code. The outcome
 * reaches the callback through the listeners, not from run.
 */
class ConnectCheckTask
    implements Runnable
{

    final DeviceManager.ResultCallback callback;
    final int code;
    final Context context;
    final ControlDevice device;
    final DeviceManager manager;

    ConnectCheckTask(DeviceManager devicemanager, Context context1, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback, int requestcode)
    {
        manager = devicemanager;
        context = context1;
        device = controldevice;
        callback = devicecallback;
        code = requestcode;
    }

    @Override
    public void run()
    {
        try
        {
            // A refused connect ends here with onError, before any request is built.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            // Assigned only after a successful connect and before dispatch.
            manager.connectedDevice = device;
            Request<Boolean> request = new ConnectRequest(code);
            request.setErrorListener(new ConnectCheckTask$FailureListener(this));
            request.setSuccessListener(new ConnectCheckTask$BooleanSuccessListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // Any exception from connect or dispatch becomes onError. Nothing is disconnected on
            // this path.
            exception.printStackTrace();
            callback.onError();
        }
    }
}
