/*
 * Decides whether the user already has something shared with them. Each time the screen resumes it
 * fetches shares from ShareManager and device-link shares from ShareLinkHelper in parallel. Once
 * both have answered with at least one item in total, it opens MainActivity with SHARE_RECEIVED
 * and closes. Otherwise the user stays and can either pick a device or wait for a share. A
 * broadcast receiver, registered in onResume and removed in onPause, repeats the load when a
 * share_received broadcast arrives.
 */
package it.cybenex.app.and.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.helper.ShareLinkHelper;
import it.cybenex.app.and.helper.ShareManager;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.share.WaitShareActivity;
import common.android.app.ui.helper.DialogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SharedOrNotActivity extends BaseActivity {

    /**
     * Filled by the two callbacks of loadShares and replaced in full on each load. The two lists
     * are read together only after both have arrived.
     */
    protected List<Share> shares = new ArrayList<Share>();
    protected List<ShareDeviceLink> shareLinks = new ArrayList<ShareDeviceLink>();

    // reloads the shares when a share is received
    protected BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadShares();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_or_not);
        setTitle(getString(R.string.sharedornot_title));

        lockScreen();

        findViewById(R.id.sharedornot_buy_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SharedOrNotActivity.this, SelectDeviceActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.sharedornot_share_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SharedOrNotActivity.this, WaitShareActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onPause() {
        // unregisterReceiver throws when the receiver is not registered, so the exception is
        // swallowed and onPause can still complete.
        try
        {
            unregisterReceiver(shareReceiver);
        }
        catch (Exception ex)
        {
            // ignore
        }

        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means broadcasts reload shares only while
        // the screen is in the foreground.
        IntentFilter shareFilter = new IntentFilter("it.cybenex.app.and.open.share_received");
        registerReceiver(shareReceiver, shareFilter);

        loadShares();

    }

    protected void loadShares()
    {
        // One progress dialog covers both requests, and either error callback dismisses it.
        final Dialog loadingDialog = DialogHelper.showProgressDialog(this, getString(R.string.sharedornot_loading_shares));

        // responses counts the finished requests, and finish is the lock both callbacks hold.
        // Replacing a list, incrementing the count and checking it therefore happen as one step,
        // whichever callback runs last.
        final AtomicInteger responses = new AtomicInteger(0);
        final Object finish = new Object();

        // Load shares
        ShareManager.refreshShares(SharedOrNotActivity.this, new ShareManager.ShareListCallback() {
            @Override
            public void onShares(List<Share> loadedShares) {
                synchronized (finish) {
                    shares.clear();
                    shares.addAll(loadedShares);
                    responses.set(responses.get() + 1);
                    // Only the second arrival sees 2 and makes the decision. Example: shares
                    // returns none and links return one; whichever comes second sees 2 and a
                    // non-empty list, and opens MainActivity.
                    if (responses.get() == 2) {
                        loadingDialog.dismiss();

                        if(!shares.isEmpty() || !shareLinks.isEmpty()) {
                            Intent intent = new Intent(SharedOrNotActivity.this, MainActivity.class);
                            intent.putExtra("SHARE_RECEIVED", true);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onError() {
                // An error dismisses the dialog without counting. The count then never reaches 2
                // on this load, so nothing navigates even if the other request succeeds.
                loadingDialog.dismiss();
            }
        });

        // Load share DeviceLink
        ShareLinkHelper.fetchMyLinkShares(SharedOrNotActivity.this, new ShareLinkHelper.SharesCallback() {
            @Override
            public void onSharesLoaded(List<ShareDeviceLink> sharesDeviceLink) {
                synchronized (finish)
                {
                    shareLinks.clear();
                    shareLinks.addAll(sharesDeviceLink);
                    responses.set(responses.get() + 1);
                    if (responses.get() == 2) {
                        loadingDialog.dismiss();

                        if(!shares.isEmpty() || !shareLinks.isEmpty()) {
                            Intent intent = new Intent(SharedOrNotActivity.this, MainActivity.class);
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
            }
        });


    }
}
