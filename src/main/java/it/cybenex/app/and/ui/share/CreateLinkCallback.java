/*
 * Receives the reply to one share-link creation request and releases the waiting latch on both
 * outcomes, so the creator's loop can move on to the next request; an error also clears the
 * creator's shared success flag.
 */
package it.cybenex.app.and.ui.share;

import it.cybenex.app.and.network.NetworkController;

import java.util.concurrent.CountDownLatch;

class CreateLinkCallback implements NetworkController.OnResultNetworkListener<Boolean> {
    final ShareCreator creator;
    final CountDownLatch latch;

    CreateLinkCallback(ShareCreator creator, CountDownLatch latch) {
        this.creator = creator;
        this.latch = latch;
    }

    @Override
    public void onSuccess(Boolean created) {
        latch.countDown();
    }

    @Override
    public void onError() {
        latch.countDown();
        creator.success.set(false);
    }
}
