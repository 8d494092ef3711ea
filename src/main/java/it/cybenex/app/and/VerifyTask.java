package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.VerifyRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestDispatcher;
import lib.comm.core.request.Request;

/**
 * Connects and sends a VerifyRequest for index. Both listeners call disconnectDevice before
 * reporting, so a completed verify leaves nothing connected.
 */
class VerifyTask
    implements Runnable
{

    final DeviceManager.DeviceCallback callback;
    final Context context;
    final ControlDevice device;
    final int index;
    final DeviceManager manager;

    VerifyTask(DeviceManager devicemanager, Context context1, ControlDevice controldevice, DeviceManager.DeviceCallback devicecallback, int index1)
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
            Request<Boolean> request = new VerifyRequest(index);
            request.setOnFailureListener(new VerifyTask$PairingFailureListener(this));
            request.setOnSuccessListener(new VerifyTask$BooleanSuccessListener(this));
            RequestDispatcher.getInstance().dispatch(request);
        }
        catch(Exception exception)
        {
            // Exceptions map to onError. This path does not disconnect.
            exception.printStackTrace();
            callback.onError();
        }
    }
}
