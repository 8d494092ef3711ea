/*
 * Performs a challenge-response exchange with a ControlDevice using two queued requests. run
 * connects and queues a ByteArrayRequest for userId. When its byte[] arrives,
 * RandomChallengeListener derives a reply with SecurityHelper and queues a RequestSetValueWithInt,
 * whose own nested listeners end the exchange. The second request is queued only from inside the
 * first one's success handler, so the order of the two requests is fixed. Each stage has its own
 * error listener, every error path disconnects first, and only the first stage can report
 * onNeedPairing.
 */
package it.cybenex.app.and;

import android.content.Context;

import common.android.util.log.Logger;
import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.request.ByteArrayRequest;
import it.cybenex.app.and.request.NeedPairingException;
import it.cybenex.app.and.request.RequestSetValueWithInt;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.controldevicelibrary.sinapsi.SinapsiRequest;
import it.cybenex.controldevicelibrary.sinapsi.exception.ParseResponseException;
import it.cybenex.controldevicelibrary.sinapsi.exception.RequestException;
import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;

/**
 * A two-step exchange: fetch challenge bytes with userId, then answer with them encoded under pin.
 * Only the final boolean reaches onSuccessDevice.
 */
class SecureExchangeTask
    implements Runnable
{

    /**
     * Both stages share this callback; the second stage's listeners reach it through
     * listener.task.
     */
    final DeviceManager.ResultCallback callback;
    /**
     * userId is read twice, once for the challenge request and once for the reply, so both stages
     * address the same user.
     */
    final int userId;
    final Context context;
    final ControlDevice device;
    final DeviceManager manager;
    /**
     * The pin is never sent as it is; it is used only as input to derivePinKey in the second
     * stage.
     */
    final int pin;

    SecureExchangeTask(DeviceManager devicemanager, Context context, ControlDevice controldevice, DeviceManager.ResultCallback devicecallback, int userId, int pin)
    {
        manager = devicemanager;
        this.context = context;
        device = controldevice;
        callback = devicecallback;
        this.userId = userId;
        this.pin = pin;
    }

    @Override
    public void run()
    {
        try
        {
            // Unlike the pair and scan tasks, this task does not set manager.connectedDevice after
            // connecting.
            if(!manager.connectToDevice(context, device))
            {
                callback.onError();
                return;
            }
            // Because the request is declared with the raw Request type, RandomChallengeListener,
            // a SuccessListener<byte[]>, can be attached without a generic type check.
            Request request = new ByteArrayRequest(userId);
            request.setErrorListener(new PairingFailureListener(this));
            request.setSuccessListener(new RandomChallengeListener(this));
            RequestManager.getInstance().addRequest(request);
        }
        catch(Exception exception)
        {
            // Only setup failures end up here. Failures during either stage arrive later through
            // the listeners.
            exception.printStackTrace();
            callback.onError();
        }
    }

    static class PairingFailureListener implements Request.ErrorListener
    {
        final SecureExchangeTask task;

        PairingFailureListener(SecureExchangeTask secureexchangetask)
        {
            task = secureexchangetask;
        }

        @Override
        public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
        {
            // A parse error of the challenge request is the only place in this task where
            // NeedPairingException becomes onNeedPairing.
            task.manager.disconnectDevice();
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

    static class RandomChallengeListener
        implements Request.SuccessListener<byte[]>
    {
        final SecureExchangeTask task;

        RandomChallengeListener(SecureExchangeTask secureexchangetask)
        {
            task = secureexchangetask;
        }

        // Answers the device's random challenge with data derived from it and the task's pin
        @Override
        public void onSuccess(byte[] random, byte status)
        {
            // The challenge bytes are logged as hex under DeviceManager.TAG before they are used.
            Logger.debug(DeviceManager.TAG, (new StringBuilder()).append("random: ").append(ByteUtils.toHexString(random)).toString());
            // The reply depends on both the received bytes and task.pin.
            byte[] data = SecurityHelper.getInstance().derivePinKey(random, task.pin);
            // The reply goes out under the same userId used to request the challenge.
            Request<Boolean> request = new RequestSetValueWithInt(data, task.userId);
            // These second-stage listeners hold the RandomChallengeListener rather than the task,
            // and reach the shared fields through listener.task.
            request.setErrorListener(new FailureListener(this));
            request.setSuccessListener(new BooleanSuccessListener(this));
            // The link opened in run is reused, since no connect happens between the two stages.
            RequestManager.getInstance().addRequest(request);
        }

        static class FailureListener implements Request.ErrorListener
        {
            final RandomChallengeListener listener;

            FailureListener(RandomChallengeListener randomchallengelistener)
            {
                listener = randomchallengelistener;
            }

            @Override
            public void onParseError(SinapsiRequest command, byte response[], ParseResponseException parseresponseexception)
            {
                // Any failure of the reply, a parse error of any subtype included, ends as onError
                // after disconnecting.
                listener.task.manager.disconnectDevice();
                listener.task.callback.onError();
            }

            @Override
            public void onRequestError(SinapsiRequest command, RequestException requestexception)
            {
                listener.task.manager.disconnectDevice();
                listener.task.callback.onError();
            }

            @Override
            public void onTimeout(SinapsiRequest command)
            {
                listener.task.manager.disconnectDevice();
                listener.task.callback.onError();
            }
        }

        static class BooleanSuccessListener implements Request.SuccessListener<Boolean>
        {
            final RandomChallengeListener listener;

            BooleanSuccessListener(RandomChallengeListener randomchallengelistener)
            {
                listener = randomchallengelistener;
            }

            @Override
            public void onSuccess(Boolean result, byte status)
            {
                // This is the only onSuccessDevice call in the task. It reports the reply's
                // Boolean with the task's device and leaves the connection open.
                listener.task.callback.onSuccessDevice(listener.task.device, result);
            }
        }
    }
}
