/*
 * Reads the paired devices one index at a time once their count is known. For each index it asks
 * DeviceManager.updateLinkDevice to fill a fresh LinkPairedDevice, then blocks on a one-shot latch
 * until PairedDeviceCallback answers. Because of this wait, reads never overlap and results are
 * added in index order. At the end it reports the list through the task's ResultCallback, or
 * onError if any read failed.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.model.link.LinkPairedDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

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
        // countObj is unboxed here; a count of 0 skips the loop and reports an empty list as
        // success.
        for (int i = 0; i < countObj; i++) {
            // Read the paired devices one at a time, waiting for each answer
            final CountDownLatch latch = new CountDownLatch(1);
            final LinkPairedDevice device = new LinkPairedDevice();
            parent.task.manager.updateLinkDevice(i, device, new PairedDeviceCallback(this, devices, latch, success));
            try {
                // An interrupt ends the wait for the current index and the loop moves on to the
                // next one.
                latch.await();
            } catch (InterruptedException ignore) {}
        }
        if (success.get()) {
            parent.task.callback.onSuccessDevice(parent.task.device, devices);
        } else {
            parent.task.callback.onError();
        }
    }

    static class PairedDeviceCallback
        implements DeviceManager.ActionCallback<LinkPairedDevice>
    {
        final CountDownLatch latch;
        final PairingLoader loader;
        final List results;
        final AtomicBoolean success;

        PairedDeviceCallback(PairingLoader pairingloader, List list, CountDownLatch countdownlatch, AtomicBoolean atomicboolean)
        {
            loader = pairingloader;
            results = list;
            latch = countdownlatch;
            success = atomicboolean;
        }

        @Override
        public void onSuccess(LinkPairedDevice linkpaireddevice)
        {
            // The add happens before countDown, so the loader thread sees the new entry once its
            // await returns.
            results.add(linkpaireddevice);
            latch.countDown();
        }

        @Override
        public void onError()
        {
            // Clearing success before releasing the latch makes the final check report onError
            // instead of a partial list.
            loader.parent.task.manager.disconnectDevice();
            success.set(false);
            latch.countDown();
        }
    }

}
