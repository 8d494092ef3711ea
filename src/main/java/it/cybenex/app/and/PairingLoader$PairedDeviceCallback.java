package it.cybenex.app.and;

import it.cybenex.app.and.model.link.LinkPairedDevice;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Collects paired devices for PairingLoader. Each reply, success or error, counts the latch down
 * exactly once, so the waiter is released after one reply per expected count.
 */
class PairingLoader$PairedDeviceCallback
    implements DeviceManager.ActionCallback<LinkPairedDevice>
{
    final CountDownLatch latch;
    final PairingLoader loader;
    final List results;
    final AtomicBoolean success;

    PairingLoader$PairedDeviceCallback(PairingLoader pairingloader, List list, CountDownLatch countdownlatch, AtomicBoolean atomicboolean)
    {
        loader = pairingloader;
        results = list;
        latch = countdownlatch;
        success = atomicboolean;
    }

    @Override
    public void onSuccess(LinkPairedDevice linkpaireddevice)
    {
        // The entry is added before countDown, so it is in the list by the time the waiter is
        // released.
        results.add(linkpaireddevice);
        latch.countDown();
    }

    @Override
    public void onError()
    {
        loader.parent.task.manager.disconnectDevice();
        // This callback only ever clears success and never sets it, so one failed reply keeps it
        // false.
        success.set(false);
        latch.countDown();
    }
}
