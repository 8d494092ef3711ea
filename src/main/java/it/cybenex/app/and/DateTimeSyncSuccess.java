/*
 * Takes the date and time read from the device, calls disconnectDevice on the task's
 * DeviceManager, then passes the task's device and that DateTime to onSuccessDevice.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

import org.joda.time.DateTime;

class DateTimeSyncSuccess implements Request.SuccessListener<DateTime> {

    final DateTimeSyncTask task;

    DateTimeSyncSuccess(DateTimeSyncTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(DateTime dateTime, byte b) {
        task.deviceManager.disconnectDevice();
        task.callback.onSuccessDevice(task.device, dateTime);
    }
}
