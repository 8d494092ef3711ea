/*
 * Passes the result of one asynchronous action load back to the waiting ActionLoadThread. Each
 * outcome counts the shared latch down once, which releases the thread's await.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.model.ActionSolo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

class ActionLoadCallback implements DeviceManager.ActionCallback<ActionSolo> {
    final ActionLoadThread thread;
    final CountDownLatch latch;
    final AtomicBoolean success;

    ActionLoadCallback(ActionLoadThread thread, CountDownLatch latch, AtomicBoolean success) {
        this.thread = thread;
        this.latch = latch;
        this.success = success;
    }

    @Override
    public void onSuccess(ActionSolo action) {
        // Loaded actions are added to the device in the order the loop requests them, since the
        // thread waits for each one before asking for the next.
        thread.listener.task.device.addAction(action);
        latch.countDown();
    }

    @Override
    public void onError() {
        thread.listener.task.manager.disconnectDevice();
        // Only clears the flag shared by the whole loop; nothing sets it back to true, so one
        // failed slot marks the whole load as failed.
        success.set(false);
        latch.countDown();
    }
}
