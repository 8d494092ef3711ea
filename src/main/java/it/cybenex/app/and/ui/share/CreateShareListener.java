/*
 * Records the outcome of one share-creation request for a CreateSharesTask: a false result or an
 * error clears the task's shared success flag. Every callback counts the latch down, which
 * releases the task waiting on it.
 */
package it.cybenex.app.and.ui.share;

import it.cybenex.app.and.network.NetworkController;

import java.util.concurrent.CountDownLatch;

class CreateShareListener implements NetworkController.OnResultNetworkListener<Boolean> {
    private final CreateSharesTask task;
    private final CountDownLatch latch;

    CreateShareListener(CreateSharesTask createSharesTask, CountDownLatch latch) {
        this.task = createSharesTask;
        this.latch = latch;
    }

    @Override
    public void onSuccess(Boolean result) {
        // Only a false result touches the flag, and nothing here sets it back to true, so one
        // failure stays recorded for the whole run.
        if (!result) {
            task.success.set(false);
        }
        latch.countDown();
    }

    @Override
    public void onError() {
        task.success.set(false);
        latch.countDown();
    }
}
