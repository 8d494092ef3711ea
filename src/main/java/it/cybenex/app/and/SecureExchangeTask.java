package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.ByteArrayRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * A two-step exchange: fetch challenge bytes with code, then answer with them encoded under key.
 * Only the final boolean reaches onSuccessDevice.
 */
class SecureExchangeTask
    implements Runnable
{

    final DeviceManager.ResultCallback callback;
    final int code;
    final Context context;
    final ControlDevice device;
    final DeviceManager manager;
    final int key;

    SecureExchangeTask(DeviceManager devicemanager, Context context1, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback, int code1, int key1)
    {
        manager = devicemanager;
        context = context1;
        device = controldevice;
        callback = devicecallback;
        code = code1;
        key = key1;
    }

    @Override
    public void run()
    {
        try
        {
            // A refused connect reports onError and no challenge is requested.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            // The challenge reply goes to RandomChallengeListener, which sends the second request.
            Request request = new ByteArrayRequest(code);
            request.setErrorListener(new SecureExchangeTask$PairingFailureListener(this));
            request.setSuccessListener(new SecureExchangeTask$RandomChallengeListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // Exceptions here map to onError without a disconnect. Second-step failures go through
            // that step's own listeners.
            exception.printStackTrace();
            callback.onError();
        }
    }
}
