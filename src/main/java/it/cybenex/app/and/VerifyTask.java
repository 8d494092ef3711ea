package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.UserByIndexRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Connects and sends a UserByIndexRequest for index. Both listeners call disconnectDevice before
 * reporting, so a completed verify leaves nothing connected.
 */
class VerifyTask
    implements Runnable
{

    final DeviceManager.ResultCallback callback;
    final Context context;
    final ControlDevice device;
    final int index;
    final DeviceManager manager;

    VerifyTask(DeviceManager devicemanager, Context context1, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback, int index1)
    {
        manager = devicemanager;
        context = context1;
        device = controldevice;
        callback = devicecallback;
        index = index1;
    }

    @Override
    public void run()
    {
        try
        {
            // A refused connect reports onError and sends nothing.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            // manager.connectedDevice is not assigned by this task.
            Request<Boolean> request = new UserByIndexRequest(index);
            request.setErrorListener(new VerifyTask$PairingFailureListener(this));
            request.setSuccessListener(new VerifyTask$BooleanSuccessListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // Exceptions map to onError. This path does not disconnect.
            exception.printStackTrace();
            callback.onError();
        }
    }
}
