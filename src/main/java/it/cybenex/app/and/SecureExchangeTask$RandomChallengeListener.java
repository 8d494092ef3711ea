package it.cybenex.app.and;

import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.app.and.request.RequestSetValueWithInt;
import it.cybenex.controldevicelibrary.sinapsi.RequestDispatcher;
import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;
import lib.comm.core.request.Request;
import lib.logging.core.util.Logger;

/**
 * Second stage of SecureExchangeTask, run when the challenge bytes arrive.
 */
class SecureExchangeTask$RandomChallengeListener
    implements Request.SuccessListener<byte[]>
{
    final SecureExchangeTask task;

    SecureExchangeTask$RandomChallengeListener(SecureExchangeTask secureexchangetask)
    {
        task = secureexchangetask;
    }

    // Answers the device's random challenge with data derived from it and the task's key
    @Override
    public void onSuccess(byte[] random, byte status)
    {
        // The received challenge is logged in hex before it is used.
        Logger.log(DeviceManager.TAG, (new StringBuilder()).append("random: ").append(ByteUtils.toHexString(random)).toString());
        // The reply depends on both the received bytes and task.key.
        byte[] data = SecurityHelper.getInstance().encode(random, task.key);
        // The reply goes out under the same code used to request the challenge.
        Request<Boolean> request = new RequestSetValueWithInt(data, task.code);
        request.setOnFailureListener(new SecureExchangeTask$RandomChallengeListener$FailureListener(this));
        request.setOnSuccessListener(new SecureExchangeTask$RandomChallengeListener$BooleanSuccessListener(this));
        RequestDispatcher.getInstance().dispatch(request);
    }
}
