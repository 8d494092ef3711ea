package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.SetNamedValueRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Connects, then sends a SetNamedValueRequest built from index and name. A parse error that
 * signals missing pairing surfaces as onNeedPairing.
 */
class AuthenticateTask
    implements Runnable
{

    final DeviceManager.ResultCallback callback;
    final Context context;
    final ControlDevice device;
    final int index;
    final DeviceManager manager;
    final String name;

    AuthenticateTask(DeviceManager devicemanager, Context context1, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback, int index1, String name1)
    {
        manager = devicemanager;
        context = context1;
        device = controldevice;
        callback = devicecallback;
        index = index1;
        name = name1;
    }

    @Override
    public void run()
    {
        try
        {
            // On a refused connect onError is reported and no request is sent.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            // Unlike ConnectCheckTask, manager.connectedDevice is left as it was.
            Request<Boolean> request = new SetNamedValueRequest(index, name);
            request.setErrorListener(new AuthenticateTask$PairingFailureListener(this));
            request.setSuccessListener(new AuthenticateTask$BooleanSuccessListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // Exceptions from connect or dispatch become onError without a disconnect.
            exception.printStackTrace();
            callback.onError();
        }
    }
}
