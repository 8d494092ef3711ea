/*
 * Final step of the DorySystemInfoTask chain. It adds the ActionDory built by
 * DeviceManager.updateDory to the device and reports true. On failure it disconnects and reports
 * an error.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.model.ActionDory;

class DoryActionAddCallback implements DeviceManager.ActionCallback<ActionDory> {

    final DorySystemInfoSuccessCallback parent;

    DoryActionAddCallback(DorySystemInfoSuccessCallback parent){
        this.parent = parent;
    }

    @Override
    public void onSuccess(ActionDory action) {
        // The device's actions were cleared by DorySystemInfoSuccessCallback, so after this line
        // it holds this one action.
        parent.task.device.addAction(action);

        parent.task.callback.onSuccessDevice(parent.task.device, true);
    }

    @Override
    public void onError() {
        parent.task.manager.disconnectDevice();

        parent.task.callback.onError();
    }

}
