package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class VerifyTask$BooleanSuccessListener implements Request.SuccessListener<Boolean>
{
    final VerifyTask task;

    VerifyTask$BooleanSuccessListener(VerifyTask verifytask)
    {
        task = verifytask;
    }

    /**
     * Verification closes the link even on success, and does so before the result is reported.
     */
    @Override
    public void onSuccess(Boolean result, byte status)
    {
        task.manager.disconnectDevice();
        task.callback.onSuccessDevice(task.device, result);
    }
}
