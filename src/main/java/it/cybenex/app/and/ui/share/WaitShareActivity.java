/*
 * Shown while the signed-in user waits to receive a share, with that user's phone number on
 * screen. On each resume and on each share-received broadcast, it fetches both the user's device
 * shares and link shares. When both fetches have returned and hold at least one entry between
 * them, it opens MainActivity with SHARE_RECEIVED set and closes itself. The broadcast receiver is
 * registered only between onResume and onPause.
 */
package it.cybenex.app.and.ui.share;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.helper.ShareLinkHelper;
import it.cybenex.app.and.helper.ShareManager;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.MainActivity;
import common.android.app.ui.helper.DialogHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class WaitShareActivity extends BaseShareActivity {

    /**
     * Each broadcast starts a full new round of both fetches.
     */
    protected BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            waitForShares();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wait_share);
        setTitle(getString(R.string.waitshare_title));
        setupToolbar();

        String registered = getString(R.string.waitshare_message_registered);
        TextView registeredTextView = (TextView) findViewById(R.id.waitshare_registered_textview);
        // The registered-message resource is a format string, filled with the phone number of the
        // stored user.
        registeredTextView.setText(String.format(registered, ControlUserStore.get().getUser().getPhoneNumber()));
    }

    @Override
    protected void onPause() {
        try {
            // Unregistering a receiver that is not registered throws, and the empty catch absorbs
            // that.
            unregisterReceiver(shareReceiver);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered before the first fetch, so a share that arrives during the fetch triggers
        // another round.
        IntentFilter filter = new IntentFilter("it.cybenex.app.and.open.share_received");
        registerReceiver(shareReceiver, filter);

        waitForShares();
    }

    protected void waitForShares() {
        // Each call creates its own dialog, counter and lock. A round started by a broadcast
        // therefore runs independently of any round still in progress.
        final Dialog loadingDialog = DialogHelper.showProgressDialog(this, getString(R.string.waitshare_loading_shares));

        // Two fetches run in parallel. The counter, guarded by the lock, lets only the callback
        // that completes second dismiss the dialog and decide whether to leave, on both lists.
        final AtomicInteger completed = new AtomicInteger(0);
        final AtomicInteger found = new AtomicInteger(0);
        final Object lock = new Object();
        ShareManager.refreshShares(this, new ShareManager.ShareListCallback() {
            @Override
            public void onShares(List<Share> list) {
                synchronized (lock) {
                    // For example, if device shares return 0 entries and link shares return 1, the
                    // second callback sees completed at 2 and found at 1, and moves on. If both
                    // return 0, the dialog closes and the screen stays.
                    completed.set(completed.get() + 1);
                    found.addAndGet(list.size());
                    if (completed.get() == 2) {
                        loadingDialog.dismiss();
                        // se trovo delle condivisioni passo a MainActivity
                        if (found.get() > 0) {
                            Intent intent = new Intent(WaitShareActivity.this, MainActivity.class);
                            // Flag read by MainActivity to tell that it was opened because a share
                            // arrived.
                            intent.putExtra("SHARE_RECEIVED", true);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onError() {
                // After this error the counter never reaches 2, so the screen stays. A link
                // fetch error likewise dismisses the dialog and reports the problem.
                loadingDialog.dismiss();
                DialogHelper.showMessage(WaitShareActivity.this, getString(R.string.waitshare_network_error), null);
            }
        });

        // Runs alongside the device-share fetch and updates the same counters under the same lock.
        ShareLinkHelper.fetchMyLinkShares(this, new ShareLinkHelper.SharesCallback() {
            @Override
            public void onSharesLoaded(List<ShareDeviceLink> list) {
                synchronized (lock) {
                    completed.set(completed.get() + 1);
                    found.addAndGet(list.size());
                    if (completed.get() == 2) {
                        loadingDialog.dismiss();
                        // se trovo delle condivisioni passo a MainActivity
                        if (found.get() > 0) {
                            Intent intent = new Intent(WaitShareActivity.this, MainActivity.class);
                            intent.putExtra("SHARE_RECEIVED", true);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
                DialogHelper.showMessage(WaitShareActivity.this, getString(R.string.waitshare_network_error), null);
            }
        });
    }
}
