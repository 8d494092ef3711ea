package it.cybenex.app.and.helper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import it.cybenex.app.and.JobTest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.junit.Test;

public class NetworkTimeFetcherTest extends JobTest {

    @Test
    public void timeComesFromTheSntpServer() throws Exception {
        final AtomicReference<DateTime> time = new AtomicReference<>();
        final CountDownLatch answered = new CountDownLatch(1);
        NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback() {
            @Override
            public void onTimeReceived(DateTime dateTime) {
                time.set(dateTime);
                answered.countDown();
            }

            @Override
            public void onError() {
                answered.countDown();
            }
        });
        assertTrue(answered.await(6, TimeUnit.SECONDS));
        assertNotNull("no time", time.get());
        // The server answers with this machine's clock.
        assertTrue(Math.abs(time.get().getMillis() - System.currentTimeMillis()) < 1000);
    }
}
