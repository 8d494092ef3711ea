package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class SecureExchangeTask$RandomChallengeListener$BooleanSuccessListener implements Request.SuccessListener<Boolean>
{
    final SecureExchangeTask$RandomChallengeListener listener;

    SecureExchangeTask$RandomChallengeListener$BooleanSuccessListener(SecureExchangeTask$RandomChallengeListener secureexchangetask$randomchallengelistener)
    {
        listener = secureexchangetask$randomchallengelistener;
    }

    /**
     * Last step of the exchange. It reports the device's boolean answer for the task's device,
     * keeps the connection open and ignores status.
     */
    @Override
    public void onSuccess(Boolean result, byte status)
    {
        listener.task.callback.onSuccessDevice(listener.task.device, result);
    }
}
