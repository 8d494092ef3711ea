package it.cybenex.app.and;

import it.cybenex.app.and.model.link.LinkPairedDevice;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads each paired device by index, one at a time, and reports the whole list only once every
 * read has finished.
 */
class PairingLoader implements Runnable {

    final PairingCountCallback parent;
    final Integer countObj;

    PairingLoader(PairingCountCallback parent, Integer countObj) {
        this.parent = parent;
        this.countObj = countObj;
    }

    @Override
    public void run() {
        final ArrayList<LinkPairedDevice> devices = new ArrayList<>();
        final AtomicBoolean success = new AtomicBoolean(true);
        // A count of 0 skips the loop and reports success with an empty list.
        for (int i = 0; i < countObj; i++) {
            // Read the paired devices one at a time, waiting for each answer
            final CountDownLatch latch = new CountDownLatch(1);
            final LinkPairedDevice device = new LinkPairedDevice();
            parent.task.manager.updateLinkDevice(i, device, new PairingLoader$PairedDeviceCallback(this, devices, latch, success));
            try {
                latch.await();
            } catch (InterruptedException ignore) {}
        }
        // If any read cleared success, onError is reported and the collected devices are dropped.
        if (success.get()) {
            parent.task.callback.onSuccessDevice(parent.task.device, devices);
        } else {
            parent.task.callback.onError();
        }
    }

}
