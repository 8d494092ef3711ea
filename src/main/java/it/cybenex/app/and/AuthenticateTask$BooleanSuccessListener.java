package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class AuthenticateTask$BooleanSuccessListener implements Request.SuccessListener<Boolean>
{
    final AuthenticateTask task;

    AuthenticateTask$BooleanSuccessListener(AuthenticateTask authenticatetask)
    {
        task = authenticatetask;
    }

    /**
     * Passes the boolean outcome on. The connection is left open and status is ignored.
     */
    @Override
    public void onSuccess(Boolean result, byte status)
    {
        task.callback.onSuccessDevice(task.device, result);
    }
}
