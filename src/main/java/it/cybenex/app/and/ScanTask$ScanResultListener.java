package it.cybenex.app.and;

import it.cybenex.app.and.request.link.GetScanDeviceResultRequest;
import it.cybenex.controldevicelibrary.sinapsi.Request;

class ScanTask$ScanResultListener implements Request.SuccessListener<GetScanDeviceResultRequest.ScannedDevice>
{
    final ScanTask task;

    ScanTask$ScanResultListener(ScanTask scantask)
    {
        task = scantask;
    }

    /**
     * Forwards the scanned-device result with the task's device. The status byte is unused and the
     * link stays open.
     */
    @Override
    public void onSuccess(GetScanDeviceResultRequest.ScannedDevice scanneddevice, byte status)
    {
        task.callback.onSuccessDevice(task.device, scanneddevice);
    }
}
