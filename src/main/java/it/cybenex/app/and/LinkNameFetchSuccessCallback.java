/*
 * Passes the fetched name String to the ResultCallback along with the DeviceLink it came from.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class LinkNameFetchSuccessCallback implements Request.SuccessListener<String> {

    final LinkNameFetchTask task;

    LinkNameFetchSuccessCallback(LinkNameFetchTask task){
        this.task = task;
    }

    @Override
    public void onSuccess(String result, byte commandId) {
        task.callback.onSuccessDevice(task.link, result);
    }
}
