/*
 * Receives the paired-device count from ConnectTask's GetLinkIndexRequest and starts a
 * PairingLoader on a new thread. This keeps its blocking one-by-one reads off the thread that
 * delivered this reply.
 */
package it.cybenex.app.and;

import it.cybenex.controldevicelibrary.sinapsi.Request;

class PairingCountCallback implements Request.SuccessListener<Integer> {

    final ConnectTask task;

    PairingCountCallback(ConnectTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Integer countObj, byte returnCode) {
        new Thread(new PairingLoader(this, countObj)).start();
    }
}
