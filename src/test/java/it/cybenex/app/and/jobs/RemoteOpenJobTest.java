package it.cybenex.app.and.jobs;

import android.widget.TextView;

import com.ncorti.slidetoact.SlideToActView;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.ShareLinkHelper;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** J33 open a gate from anywhere by sliding: the cloud hands the command to the Link that reaches it. */
public class RemoteOpenJobTest extends SharedAccessJobTest {

    private static final String ALICE = "+393331111111";

    /** Bob shares his gate's first channel with Alice through his Link, at any hour of any day. */
    private void bobSharesThroughHisLink() {
        signIn("bob@example.com", "+393339999999", "Bob");
        DeviceSolo gate = solo(1002, "Bob's gate", 1, 1);
        DeviceLink link = link(3003, 1002);
        shareThroughLink(gate, link, ALICE, (byte) 0x7F, BigInteger.ONE.shiftLeft(48).subtract(BigInteger.ONE));
        DeviceStore.get().removeAll();
    }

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
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        settle(500);
        assertEquals("Main gate done.", slide(main));
        assertEquals(1, hosts.cloud.state().getAsJsonArray("linkCommands").size());
        hosts.cloud.setLinkOnline(3003, false);
        assertEquals("Bob's gate is offline.", slide(main));
        assertEquals(1, hosts.cloud.state().getAsJsonArray("linkCommands").size());
    }
}
