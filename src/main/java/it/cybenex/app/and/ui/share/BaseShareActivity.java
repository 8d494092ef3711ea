/*
 * Shows the screens of the share flow and passes their state from one screen to the next. In
 * onCreate it copies optional serializable extras from the launching intent into protected fields.
 * The open helpers start the next screen and write the same extra keys, and each of them also
 * forwards the current shares list. Every screen except ShareListActivity listens from onResume
 * until onDestroy for a close broadcast that finishes it, and sendCloseBroadcast fires that
 * broadcast so a whole chain of share screens closes at once.
 */
package it.cybenex.app.and.ui.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import it.cybenex.app.and.model.Contact;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.model.link.ShareDeviceLinkBuild;
import it.cybenex.app.and.ui.BaseActivity;

import java.util.ArrayList;

public abstract class BaseShareActivity extends BaseActivity {

    /**
     * Created in onCreate but registered only in onResume, so it is null until onCreate has run.
     */
    protected BroadcastReceiver closeShareReceiver;

    protected ControlDevice device;
    /**
     * The lists start empty and stay empty when the intent lacks the matching extra, so subclasses
     * can iterate them without null checks. An extra that is present replaces the list.
     */
    protected ArrayList<ControlAction> actions = new ArrayList<>();
    protected ArrayList<Share> shares = new ArrayList<>();
    protected ArrayList<Contact> contacts = new ArrayList<>();

    protected ShareToken token;
    protected Share share;

    protected ShareDeviceLink shareLink;
    protected ShareDeviceLinkBuild shareBuildLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each extra is optional: a missing key leaves single objects null and lists at their
        // empty defaults. The keys must match the ones the open helpers below write.
        if (getIntent().hasExtra("extra_token")) {
            token = (ShareToken) getIntent().getSerializableExtra("extra_token");
        }

        if (getIntent().hasExtra("extra_device")) {
            device = (ControlDevice) getIntent().getSerializableExtra("extra_device");
        }

        if (getIntent().hasExtra("extra_actions")) {
            actions = (ArrayList<ControlAction>) getIntent().getSerializableExtra("extra_actions");
        }

        if (getIntent().hasExtra("extra_contacts")) {
            contacts = (ArrayList<Contact>) getIntent().getSerializableExtra("extra_contacts");
        }

        if (getIntent().hasExtra("extra_shares")) {
            shares = (ArrayList<Share>) getIntent().getSerializableExtra("extra_shares");
        }

        if (getIntent().hasExtra("extra_share")) {
            share = (Share) getIntent().getSerializableExtra("extra_share");
        }

        if (getIntent().hasExtra("extra_share_link")) {
            shareLink = (ShareDeviceLink) getIntent().getSerializableExtra("extra_share_link");
        }

        if (getIntent().hasExtra("extra_share_build_link")) {
            shareBuildLink = (ShareDeviceLinkBuild) getIntent().getSerializableExtra("extra_share_build_link");
        }

        // The broadcast only finishes the screen. A failure inside finish is printed rather than
        // thrown out of the callback.
        closeShareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        // ShareListActivity never registers this receiver. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, and the empty catch absorbs it.
        try {
            unregisterReceiver(closeShareReceiver);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ShareListActivity is excluded, so a close broadcast finishes the screens opened after it
        // while it stays open itself.
        if (!(this instanceof ShareListActivity)) {
            IntentFilter filter = new IntentFilter("biz.silca.air4home.close_share_act");
            registerReceiver(closeShareReceiver, filter);
        }
    }

    /**
     * Every share screen whose receiver is currently registered finishes on this broadcast, and
     * that includes the sender.
     */
    protected void sendCloseBroadcast() {
        Intent intent = new Intent();
        intent.setAction("biz.silca.air4home.close_share_act");
        sendBroadcast(intent);
    }

    /**
     * Passes only the device and this screen's shares list, so the target receives no actions,
     * contacts or token.
     */
    protected void openWithShares(Class clazz, ControlDevice device) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra("extra_device", device);
        intent.putExtra("extra_shares", shares);
        startActivity(intent);
    }

    protected void openWithShare(Class clazz, ControlDevice device, Share share) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra("extra_device", device);
        intent.putExtra("extra_share", share);
        intent.putExtra("extra_shares", shares);
        startActivity(intent);
    }

    protected void openWithShareLink(Class clazz, ControlDevice device, ShareDeviceLink linkShare) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra("extra_device", device);
        intent.putExtra("extra_share_link", linkShare);
        intent.putExtra("extra_shares", shares);
        startActivity(intent);
    }

    protected void openWithContacts(Class clazz, ControlDevice device, ArrayList<Contact> contacts) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra("extra_device", device);
        intent.putExtra("extra_contacts", contacts);
        intent.putExtra("extra_shares", shares);
        startActivity(intent);
    }

    /**
     * The shares list always comes from this screen's field, while every other value comes from
     * the arguments. editMode is sent under extra_edit_mode, a key that onCreate here does not
     * read.
     */
    protected void openShareDetails(ControlDevice device, ArrayList<ControlAction> actions,
                                        ShareToken token, ArrayList<Contact> contacts,
                                        Share share, boolean editMode) {
        Intent intent;
        intent = new Intent(BaseShareActivity.this, ShareDetailsActivity.class);
        intent.putExtra("extra_device", device);
        intent.putExtra("extra_actions", actions);
        intent.putExtra("extra_contacts", contacts);
        intent.putExtra("extra_token", token);
        intent.putExtra("extra_shares", shares);
        intent.putExtra("extra_share", share);
        intent.putExtra("extra_edit_mode", editMode);
        startActivity(intent);
    }

    /**
     * Follows the same pattern for link shares. No token or single share is sent; the link being
     * built travels under extra_share_build_link.
     */
    protected void openShareLinkDetails(ControlDevice device, ArrayList<ControlAction> actions,
                                    ArrayList<Contact> contacts, ShareDeviceLinkBuild shareLinkBuild,
                                    boolean editMode) {
        Intent intent;
        intent = new Intent(BaseShareActivity.this, ShareLinkDetailsActivity.class);
        intent.putExtra("extra_device", device);
        intent.putExtra("extra_actions", actions);
        intent.putExtra("extra_contacts", contacts);
        intent.putExtra("extra_shares", shares);
        intent.putExtra("extra_share_build_link", shareLinkBuild);
        intent.putExtra("extra_edit_mode", editMode);
        startActivity(intent);
    }

}
