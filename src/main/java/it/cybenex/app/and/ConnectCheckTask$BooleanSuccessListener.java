package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class ConnectCheckTask$BooleanSuccessListener implements Request.SuccessListener<Boolean>
{
    final ConnectCheckTask task;

    ConnectCheckTask$BooleanSuccessListener(ConnectCheckTask connectchecktask)
    {
        task = connectchecktask;
    }

    /**
     * Passes the boolean result on with the task's device. The status byte is ignored and the
     * connection stays open.
     */
    @Override
    public void onSuccess(Boolean result, byte status)
    {
        task.callback.onSuccessDevice(task.device, result);
    }
}
