package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.link.GetPairDeviceResultRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;

/**
 * Connects, records the device as connected, then asks for the pairing result. The outcome comes
 * back through the listeners.
 */
class PairResultTask
    implements Runnable
{

    final DeviceManager.ResultCallback callback;
    final Context context;
    final ControlDevice device;
    final DeviceManager manager;

    PairResultTask(DeviceManager devicemanager, Context context1, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback)
    {
        manager = devicemanager;
        context = context1;
        device = controldevice;
        callback = devicecallback;
    }

    @Override
    public void run()
    {
        try
        {
            // A refused connect reports onError before connectedDevice changes.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            // Assigned only after a successful connect and before dispatch.
            manager.connectedDevice = device;
            Request<GetPairDeviceResultRequest.PairDeviceResult> request = new GetPairDeviceResultRequest();
            request.setErrorListener(new PairResultTask$FailureListener(this));
            request.setSuccessListener(new PairResultTask$PairResultListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // Exceptions become onError. No disconnect happens on this path.
            exception.printStackTrace();
            callback.onError();
        }
    }
}
