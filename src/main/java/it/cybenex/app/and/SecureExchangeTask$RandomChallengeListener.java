package it.cybenex.app.and;

import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.app.and.request.RequestSetValueWithInt;
import it.cybenex.controldevicelibrary.sinapsi.RequestManager;
import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;
import it.cybenex.controldevicelibrary.sinapsi.Request;
import common.android.util.log.Logger;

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
        Logger.debug(DeviceManager.TAG, (new StringBuilder()).append("random: ").append(ByteUtils.toHexString(random)).toString());
        // The reply depends on both the received bytes and task.key.
        byte[] data = SecurityHelper.getInstance().derivePinKey(random, task.key);
        // The reply goes out under the same code used to request the challenge.
        Request<Boolean> request = new RequestSetValueWithInt(data, task.code);
        request.setErrorListener(new SecureExchangeTask$RandomChallengeListener$FailureListener(this));
        request.setSuccessListener(new SecureExchangeTask$RandomChallengeListener$BooleanSuccessListener(this));
        RequestManager.getInstance().addRequest(request);
    }
}
