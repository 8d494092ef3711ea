package it.cybenex.app.and.gson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.model.Share;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateTimeAndByteArrayTest {

    @Test
    public void datesAndBytesComeBackFromAStore() {
        Context app = RuntimeEnvironment.getApplication();
        ShareStore.init(app);
        Share share = new Share();
        share.setId(7L);
        share.setState(Share.State.New);
        DateTime start = new DateTime(2030, 3, 1, 8, 30, 15, 250, DateTimeZone.forOffsetHoursMinutes(5, 30));
        share.setStartDate(start);
        byte[] token = {0, 1, -1, 127, -128, 42, 0, 63, 62};
        share.setShareTokenRaw(token);
        ArrayList<Share> shares = new ArrayList<>();
        shares.add(share);
        ShareStore.get().setSharesReceived(app, shares);

        // A new store reads what the old one saved.
        ShareStore.init(app);
        Share read = ShareStore.get().getSharesNew().get(0);
        assertEquals(start.getMillis(), read.getStartDate().getMillis());
        assertArrayEquals(token, read.getShareTokenRaw());
    }
}
