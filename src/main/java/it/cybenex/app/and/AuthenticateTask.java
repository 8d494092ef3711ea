package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.AuthenticateRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestDispatcher;
import lib.comm.core.request.Request;

/**
 * Connects, then sends an AuthenticateRequest built from index and name. A parse error that
 * signals missing pairing surfaces as onNeedPairing.
 */
class AuthenticateTask
    implements Runnable
{

    final DeviceManager.DeviceCallback callback;
    final Context context;
    final ControlDevice device;
    final int index;
    final DeviceManager manager;
    final String name;

    AuthenticateTask(DeviceManager devicemanager, Context context1, ControlDevice controldevice, DeviceManager.DeviceCallback devicecallback, int index1, String name1)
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
            Request<Boolean> request = new AuthenticateRequest(index, name);
            request.setOnFailureListener(new AuthenticateTask$PairingFailureListener(this));
            request.setOnSuccessListener(new AuthenticateTask$BooleanSuccessListener(this));
            RequestDispatcher.getInstance().dispatch(request);
        }
        catch(Exception exception)
        {
            // Exceptions from connect or dispatch become onError without a disconnect.
            exception.printStackTrace();
            callback.onError();
        }
    }
}
