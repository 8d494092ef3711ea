/*
 * Shows an online guide for the current remote in a WebView and lets the page trigger a test gate
 * opening through a custom link. openGate asks DeviceManager to open the gate with the solo
 * device. If the device reports that its date is not set, syncClockAndOpenGate fetches network
 * time, writes it to the device and calls openGate again. Errors go through retryOpenGate, which
 * retries after a short delay while the inherited retryCount allows, and then asks the user.
 * progressDialog is recreated on each attempt, and every device and time callback dismisses it
 * when present.
 */
package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.open.R;

import org.joda.time.DateTime;

public class AllReceiversGuidesActivity extends BaseCopyActivity {

    protected static final String LOG_TAG = AllReceiversGuidesActivity.class.getSimpleName();
    
    protected WebView webView;
    protected Dialog progressDialog;

    /**
     * Returns true only when an active network exists and is connected or connecting. A missing
     * network gives false, and so does any exception thrown during the lookup, which is swallowed.
     */
    public boolean hasInternetConnection() {
        boolean z = false;
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService("connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                z = true;
            }
        } catch (Exception e) {
        }
        return z;
    }
    /**
     * retryCount is inherited and is not reset in this class, so the activity makes at most three
     * automatic retries in its lifetime. Errors one to three each schedule openGate 240 ms later.
     * The fourth error, and every one after it, shows the retry-or-cancel dialog instead.
     */
    protected void retryOpenGate() {
        if (retryCount < 3) {
            retryCount++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AllReceiversGuidesActivity.this.openGate();
                }
            }, 240);
            return;
        }
        DialogHelper.showConfirmDialog(this, getString(R.string.allreceiversguides_error), getString(R.string.allreceiversguides_retry), getString(R.string.allreceiversguides_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel does nothing and leaves the user on the guide page.
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    // A retry chosen from the dialog calls openGate directly. Because retryCount
                    // stays at its limit, a further failure shows this dialog again instead of
                    // retrying silently.
                    AllReceiversGuidesActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AllReceiversGuidesActivity.this.openGate();
                        }
                    });
                }
            }
        });
    }

    protected void openGate() {
        Logger.debug(LOG_TAG, "opening gate");
        // openGate is also reached from handler posts and device callbacks, so the dialog is
        // created through the UI-thread helper.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(AllReceiversGuidesActivity.this, null, getString(R.string.allreceiversguides_test_opening));
            }
        });
        DeviceManager.getInstance().openSolo(this, getDeviceSolo(), actionGateNum, new DeviceManager.CloneCallback() {

            // A time result ends the attempt successfully; both of its values are ignored here.
            @Override
            public void onTimeResult(int i, double d) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onNeedPairing() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DeviceManager.getInstance().showPairingRequired(AllReceiversGuidesActivity.this, getDeviceSolo());
            }

            // No match only closes the dialog, with no message and no retry.
            @Override
            public void onNoMatch() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onDateNotSet() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The clock is set from network time, and the gate opening is then attempted again
                // from within that flow.
                syncClockAndOpenGate();
            }

            @Override
            public void onError() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                retryOpenGate();
            }
        });
    }

    /**
     * Shares the retry budget with gate errors. A failed time fetch and a failed device write both
     * go to retryOpenGate, whose retries call openGate, not this method.
     */
    protected void syncClockAndOpenGate() {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progressDialog = DialogHelper.showProgressDialog(AllReceiversGuidesActivity.this, getString(R.string.allreceiversguides_test_opening));
            }
        });
        NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback() {
            @Override
            public void onTimeReceived(DateTime dateTime) {
                Logger.debug(LOG_TAG, "Date from NTP server: " + dateTime.toString());
                DeviceManager.getInstance().setDeviceTime(AllReceiversGuidesActivity.this, getDeviceSolo(), dateTime, new DeviceManager.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccessDevice(ControlDevice remote, Boolean success) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // After the device time is set, the gate is opened again. If that attempt
                        // reports the date missing, another sync follows.
                        openGate();
                    }

                    @Override
                    public void onNeedPairing() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        DeviceManager.getInstance().showPairingRequired(AllReceiversGuidesActivity.this, getDeviceSolo());
                    }

                    @Override
                    public void onError() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        retryOpenGate();
                    }
                });
            }

            @Override
            public void onError() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                retryOpenGate();
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        String format;
        super.onCreate(bundle);
        setContentView(R.layout.activity_all_receivers_guides);
        setTitle(getString(R.string.allreceiversguides_title));
        setupToolbar();
        this.webView = (WebView) findViewById(R.id.webview);
        // The guide URL comes from a format resource filled with the remote's type and subtype as
        // Byte values taken from the inherited remoteData.
        format = String.format(getString(R.string.remote_manuals_url), Byte.valueOf(remoteData.type), Byte.valueOf(remoteData.subType));
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                // Only this exact URL is intercepted. Returning true keeps the WebView from trying
                // to load it, and every other link is left to the default handling.
                if (str.equals("inapp://opengate")) {
                    openGate();
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, str);
            }
        });
        // The page load is requested even when offline; the check below only informs the user with
        // a message.
        this.webView.loadUrl(format);
        if (!hasInternetConnection()) {
            DialogHelper.showMessage(this, getString(R.string.allreceiversguides_no_internet), null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.all_receivers_guides_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Reload is the only item handled here; every other item goes to the superclass.
        if (menuItem.getItemId() != R.id.action_reload) {
            return super.onOptionsItemSelected(menuItem);
        }
        this.webView.reload();
        return true;
    }

    /**
     * Disconnections are deliberately ignored on the guide screen.
     */
    @Override
    protected void onDeviceDisconnected() {
    }
}
