/*
 * Opens a gate shared through a Link by sliding on the main screen, with the simulated cloud
 * handing the command to a simulated Link that reaches a simulated Solo. bobSharesThroughHisLink
 * builds the share as Bob, then clears the local store so Alice's phone holds only what she
 * receives. One test reads the toast after each slide and checks that the cloud records a command
 * only while the Link is online. The other runs the main looper one task at a time so the plain
 * shares' answer lands before the Link shares' answer, and checks the page count.
 */
package it.cybenex.app.and.jobs;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.ncorti.slidetoact.SlideToActView;

import host.ble.SimulatedDevices;
import host.ble.SimulatedLink;
import host.ble.SimulatedSolo;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.ShareDeviceLinkStore;
import it.cybenex.app.and.helper.ShareLinkHelper;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Open a gate from anywhere by sliding: the cloud hands the command to the Link that reaches it. */
public class RemoteOpenJobTest extends SharedAccessJobTest {

    /**
     * Simulates a Solo with serial 1002 and a Link with serial 3003.
     */
    @Override
    protected String devices() {
        return "Solo:1002:12345678,Link:3003:12345678";
    }

    private static final String ALICE = "+393331111111";

    /** Bob shares his gate's first channel with Alice through his Link, at any hour of any day. */
    private void bobSharesThroughHisLink() {
        signIn("bob@example.com", "+393339999999", "Bob");
        DeviceSolo gate = solo(1002, "Bob's gate", 1, 1);
        DeviceLink link = link(3003, 1002);
        // Sets the Solo's clock to the current time in seconds.
        SimulatedDevices.find(1002).setDate(System.currentTimeMillis() / 1000);
        ((SimulatedLink) SimulatedDevices.find(3003)).pairDevice(1002);
        // 0x7F sets the seven low bits; 1 shifted left by 48 minus 1 sets the 48 low bits of the
        // time mask.
        shareThroughLink(gate, link, ALICE, (byte) 0x7F, BigInteger.ONE.shiftLeft(48).subtract(BigInteger.ONE));
        DeviceStore.get().removeAll();
    }

    /**
     * Fires the slider's completion listener directly instead of dragging, then waits up to 100 ×
     * 20 ms, two seconds, for a toast. The reset lets the next call see only its own toast; if no
     * toast appears, getLatestToast returns null and the call throws.
     */
    private String slide(MainActivity main) {
        SlideToActView slider = main.findViewById(R.id.gate_slidetoactview);
        slider.getOnSlideCompleteListener().onSlideComplete(slider);
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            settle(20);
        }
        String text = ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
        ShadowToast.reset();
        return text;
    }

    @Test
    public void opensThroughTheLinkAndSaysWhenTheLinkIsOffline() {
        installed();
        bobSharesThroughHisLink();
        signIn("alice@example.com", ALICE, "Alice");
        // what MainActivity fetched when the share arrived
        ShareLinkHelper.fetchMyLinkShares(app, new ShareLinkHelper.SharesCallback() {
            @Override public void onSharesLoaded(List<ShareDeviceLink> shares) { }
            @Override public void onError() { }
        });
        settle(300);
        // The package's launch intent starts MainActivity as the launcher would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        settle(500);
        assertEquals("Main gate done.", slide(main));
        // One recorded link command and one opening on the Solo's channel 0 show the slide went
        // through the Link.
        assertEquals(1, hosts.cloud.state().getAsJsonArray("linkCommands").size());
        assertEquals(1, ((SimulatedSolo) SimulatedDevices.find(1002)).getChannel(0).openings);
        hosts.cloud.setLinkOnline(3003, false);
        // While offline the app answers itself; the command count staying at one shows nothing was
        // sent.
        assertEquals("Bob's gate is offline.", slide(main));
        assertEquals(1, hosts.cloud.state().getAsJsonArray("linkCommands").size());
    }

    private static void sleep(long ms) { // the main thread waits while the cloud answers
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void linkSharePageIsBuiltWhicheverCloudAnswerComesFirst() {
        installed();
        bobSharesThroughHisLink();
        signIn("alice@example.com", ALICE, "Alice");
        // Alice also owns a Solo, so the page count includes her own device.
        solo(1001, "Home gate", 1, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        settle(1000);
        // The plain shares' answer comes first, the Link shares' one after it.
        ShareDeviceLinkStore.get().setSharesDeviceLinkReceived(app, new ArrayList<>());
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        // Running every pending task first leaves an empty queue, so each runOneTask below takes
        // one known step.
        looper.idle();
        app.sendBroadcast(new Intent("it.cybenex.app.and.open.share_received"));
        looper.runOneTask(); // home asks for both kinds of share
        looper.runOneTask(); // the plain shares' request goes
        sleep(500);
        looper.runOneTask(); // the Link shares' request goes
        looper.runOneTask(); // the plain shares' answer
        sleep(500);
        settle(1000);
        // The assertion holds whichever answer arrives first.
        assertEquals(3, ((ViewPager2) main.findViewById(R.id.viewpager)).getAdapter().getItemCount());
    }
}
