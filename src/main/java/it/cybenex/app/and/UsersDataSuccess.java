/*
 * Passes the UsersData parsed from the reply and the task's device to onSuccessDevice; no
 * disconnectDevice call or storage happens here.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;
import it.cybenex.app.and.model.UsersData;

class UsersDataSuccess implements Request.SuccessListener<UsersData> {

    final UsersDataTask task;

    UsersDataSuccess(UsersDataTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(UsersData d, byte b) {
        task.callback.onSuccessDevice(task.device, d);
    }
}
