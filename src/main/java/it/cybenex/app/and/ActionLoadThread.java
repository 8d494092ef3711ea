/*
 * Loads each action slot of a device one by one after its system info arrives. It blocks on a
 * latch per slot, so only one updateSolo call is pending at a time, then reports one overall
 * result.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.SoloSystemInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

class ActionLoadThread implements Runnable {
    final SystemInfoLoadListener listener;
    final SoloSystemInfo info;

    ActionLoadThread(SystemInfoLoadListener listener, SoloSystemInfo info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        // Shared by all iterations; the onError of any callback clears it.
        AtomicBoolean success = new AtomicBoolean(true);
        for (int i = 0; i < info.getMaxActions(); i++) {
            ActionSolo action = new ActionSolo(i, listener.task.device.getAddress(), listener.task.device.getSerial());
            // Bit i of the cloned mask marks slot i as cloned. With mask 10, i = 3 gives 10 & 8 =
            // 8, which equals 2^3, so true; i = 0 gives 0, not 1, so false.
            action.setCloned(((info.getActionsClonedMask() & (1 << i)) == Math.pow(2, i)));
            CountDownLatch latch = new CountDownLatch(1);
            listener.task.manager.updateSolo(action, new ActionLoadCallback(this, latch, success));
            try {
                // Waits for this slot's callback before moving on; the loop still goes on to later
                // slots after an error.
                latch.await();
            } catch (InterruptedException e) {
            }
        }

        if(success.get()) {
            listener.task.callback.onSuccessDevice(listener.task.device, true);
        } else {
            listener.task.callback.onError();
        }
    }
}
