/*
 * Queries a ControlDevice for the entry at a given index. run connects through the DeviceManager
 * without recording connectedDevice and queues a UserByIndexRequest on the RequestManager
 * singleton. PairingFailureListener reports NeedPairingException parse failures as onNeedPairing
 * and every other failure as onError, and BooleanSuccessListener reports the device's Boolean.
 */
package it.cybenex.app.and;

import android.content.Context;

import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.app.and.request.UserByIndexRequest;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;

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
    /**
     * The index is passed unchanged to UserByIndexRequest and is not used anywhere else.
     */
    final int index;
    final DeviceManager manager;

    VerifyTask(DeviceManager devicemanager, Context context, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback, int index)
    {
        manager = devicemanager;
        this.context = context;
        device = controldevice;
        callback = devicecallback;
        this.index = index;
    }

    @Override
    public void run()
    {
        try
        {
            // A refused connect ends with onError before any request exists, so neither listener
            // fires.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            Request<Boolean> request = new UserByIndexRequest(index);
            // Both listeners are attached before queuing, so a reply cannot arrive with no handler
            // in place.
            request.setErrorListener(new PairingFailureListener(this));
            request.setSuccessListener(new BooleanSuccessListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // Setup exceptions report onError without calling disconnectDevice, which differs from
            // the listener paths.
            exception.printStackTrace();
            callback.onError();
        }
    }

    static class PairingFailureListener implements Request.ErrorListener
    {
        final VerifyTask task;

        PairingFailureListener(VerifyTask verifytask)
        {
            task = verifytask;
        }

        @Override
        public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
        {
            task.manager.disconnectDevice();
            // Only the NeedPairingException subtype leads to onNeedPairing; a null or any other
            // parse exception gives onError.
            if(parseresponseexception instanceof NeedPairingException)
                task.callback.onNeedPairing();
            else
                task.callback.onError();
        }

        @Override
        public void onRequestError(SinapsiRequest command, RequestException requestexception)
        {
            // Request errors and timeouts never map to onNeedPairing, even though a parse error
            // can.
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
        final VerifyTask task;

        BooleanSuccessListener(VerifyTask verifytask)
        {
            task = verifytask;
        }

        @Override
        public void onSuccess(Boolean result, byte status)
        {
            // Because disconnecting happens before the callback, the callback already sees the
            // link closed when it receives the result.
            task.manager.disconnectDevice();
            task.callback.onSuccessDevice(task.device, result);
        }
    }
}
