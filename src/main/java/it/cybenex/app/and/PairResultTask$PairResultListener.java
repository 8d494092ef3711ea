package it.cybenex.app.and;

import it.cybenex.app.and.request.link.GetPairDeviceResultRequest;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class PairResultTask$PairResultListener
    implements Request.SuccessListener<GetPairDeviceResultRequest.PairDeviceResult>
{
    final PairResultTask task;

    PairResultTask$PairResultListener(PairResultTask pairresulttask)
    {
        task = pairresulttask;
    }

    /**
     * Reports the pairing result for the task's device. The status byte is ignored and the
     * connection is kept.
     */
    @Override
    public void onSuccess(GetPairDeviceResultRequest.PairDeviceResult paircategory, byte status)
    {
        task.callback.onSuccessDevice(task.device, paircategory);
    }
}
