package it.cybenex.app.and;

import it.cybenex.app.and.request.link.PairDeviceRequest;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class PairTask$PairResultListener implements Request.SuccessListener<PairDeviceRequest.PairDeviceResult>
{
    final PairTask task;

    PairTask$PairResultListener(PairTask pairtask)
    {
        task = pairtask;
    }

    /**
     * Passes the PairDeviceResult on with the task's device. Status is ignored and the link stays
     * open.
     */
    @Override
    public void onSuccess(PairDeviceRequest.PairDeviceResult paircategory, byte status)
    {
        task.callback.onSuccessDevice(task.device, paircategory);
    }
}
