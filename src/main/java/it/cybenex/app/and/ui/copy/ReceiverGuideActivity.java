/*
 * Shows the receiver manual page for the copied remote in a WebView and lets the page trigger
 * gate-open tests through inapp links. The page url is built from remoteData's type and subtype,
 * and the device is disconnected once setup ends. openGate and openGateLong send open commands,
 * and every callback of these commands dismisses the progress dialog. An unset device date routes
 * through syncTimeAndOpenGate, which fetches network time, writes it with setDeviceTime and opens
 * again. Failures share onOpenGateFailed's counted silent retries and final confirm dialog, and
 * the next button moves on to TestRemoteCopyActivity.
 */
package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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

public class ReceiverGuideActivity extends BaseCopyActivity {

    protected static final String TAG = ReceiverGuideActivity.class.getSimpleName();
    protected WebView webView;
    /**
     * Progress dialog of the current open or time-sync step; each step replaces it, and that
     * step's callbacks dismiss it.
     */
    protected Dialog loadingDialog;

    public boolean isNetworkAvailable() {
        // Returns true only when an active network exists and is connected or connecting; a
        // missing network or any exception during the lookup gives false.
        boolean available = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
                available = true;
        } catch (Exception e) {}
        return available;
    }

    /**
     * Disconnects are ignored here because onCreate disconnects the device itself.
     */
    @Override
    protected void onDeviceDisconnected() {

    }

    protected void onOpenGateFailed() {
        // retry silently a few times before asking the user
        if (retryCount < 3) {
            retryCount++;
            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    openGate();
                                }
                            }, 240L);
        }
        else {
            android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    // Only the positive button retries; any other button does nothing here, so the
                    // screen stays open.
                    if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                        // Posting lets openGate start after the click callback has returned.
                        handler.post(new Runnable() {
                               @Override
                               public void run() {
                                    openGate();
                                }
                            });
                    }
                }
            };
            DialogHelper.showConfirmDialog(this, getString(R.string.receiverguide_error), getString(R.string.receiverguide_retry), getString(R.string.receiverguide_cancel), listener);
        }
    }

    /**
     * Sends openSolo. An unset device date leads to a network time sync and then another
     * openGate.
     */
    protected void openGate() {
        Logger.debug(TAG, "opening gate");

        UiThreadHelper.runOnUiThread(ReceiverGuideActivity.this, new Runnable() {
            @Override
            public void run() {
                loadingDialog = ProgressDialog.show(ReceiverGuideActivity.this, null, getString(R.string.receiverguide_test_opening));
            }
        });

        // openSolo reports through five callbacks; every one dismisses the dialog, and only
        // onDateNotSet and onError start a follow-up step.
        DeviceManager.getInstance().openSolo(ReceiverGuideActivity.this, getDeviceSolo(), actionGateNum, new DeviceManager.CloneCallback() {
            @Override
            public void onNeedPairing() {
                if (loadingDialog != null) loadingDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(ReceiverGuideActivity.this, getControlDevice());
            }

            // No match and a time result only close the progress dialog; nothing further is done
            // on this screen.
            @Override
            public void onNoMatch() {
                if (loadingDialog != null) loadingDialog.dismiss();
            }

            @Override
            public void onDateNotSet() {
                // sync the device time, then try opening again
                if (loadingDialog != null) loadingDialog.dismiss();
                syncTimeAndOpenGate();
            }

            @Override
            public void onTimeResult(int days, double hours) {
                if (loadingDialog != null) loadingDialog.dismiss();
            }

            @Override
            public void onError() {
                if (loadingDialog != null) loadingDialog.dismiss();
                onOpenGateFailed();
            }
        });
    }

    /**
     * Same callbacks as openGate, but sends openSoloTimed with 6000L.
     */
    protected void openGateLong() {
        Logger.debug(TAG, "opening gate long");

        UiThreadHelper.runOnUiThread(ReceiverGuideActivity.this, new Runnable() {
            @Override
            public void run() {
                loadingDialog = ProgressDialog.show(ReceiverGuideActivity.this, null, getString(R.string.receiverguide_test_opening));
            }
        });

        DeviceManager.getInstance().openSoloTimed(ReceiverGuideActivity.this, getDeviceSolo(), actionGateNum, 6000L, new DeviceManager.CloneCallback() {
            @Override
            public void onNeedPairing() {
                if (loadingDialog != null) loadingDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(ReceiverGuideActivity.this, getControlDevice());
            }

            @Override
            public void onNoMatch() {
                if (loadingDialog != null) loadingDialog.dismiss();
            }

            // After the time sync, the follow-up open is a plain openGate, not another
            // openGateLong.
            @Override
            public void onDateNotSet() {
                // sync the device time, then try opening again
                if (loadingDialog != null) loadingDialog.dismiss();
                syncTimeAndOpenGate();
            }

            @Override
            public void onTimeResult(int days, double hours) {
                if (loadingDialog != null) loadingDialog.dismiss();
            }

            @Override
            public void onError() {
                if (loadingDialog != null) loadingDialog.dismiss();
                onOpenGateFailed();
            }
        });
    }

    /**
     * Chains three asynchronous steps: fetch network time, write it to the control device, then
     * call openGate. A failure in either of the first two steps goes to onOpenGateFailed.
     */
    protected void syncTimeAndOpenGate() {
        UiThreadHelper.runOnUiThread(ReceiverGuideActivity.this, new Runnable() {
            @Override
            public void run() {
                loadingDialog = DialogHelper.showProgressDialog(ReceiverGuideActivity.this, getString(R.string.receiverguide_test_opening));
            }
        });

        NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback() {
            @Override
            public void onTimeReceived(DateTime dt) {
                Logger.debug(TAG, "Date from NTP server: " + dt.toString());
                // setDeviceTime addresses the control device rather than the solo used by the open
                // commands.
                DeviceManager.getInstance().setDeviceTime(ReceiverGuideActivity.this, getControlDevice(), dt, new DeviceManager.ResultCallback<Boolean>() {
                    @Override
                    public void onNeedPairing() {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        DeviceManager.getInstance().showPairingRequired(ReceiverGuideActivity.this, getControlDevice());
                    }

                    @Override
                    public void onSuccessDevice(ControlDevice device, Boolean result) {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        // Any reported success reopens the gate, whatever the Boolean result
                        // holds.
                        openGate();
                    }

                    @Override
                    public void onError() {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        onOpenGateFailed();
                    }
                });
            }

            // A failed time fetch counts as an open failure, so it uses the same retry count and
            // dialog.
            @Override
            public void onError() {
                if (loadingDialog != null) loadingDialog.dismiss();
                onOpenGateFailed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_receiver_guide);
        setTitle(getString(R.string.receiverguide_title));

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next button passes the current remoteData to the test screen without sending
                // any command.
                launchWithRemoteData(TestRemoteCopyActivity.class, remoteData);
            }
        });

        webView = (WebView)findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
              if (url.equals("inapp://opengate")) {
                  openGate();
                  return true;
              } else if (url.equals("inapp://opengatelong")) {
                  openGateLong();
                  return true;
              }
              return false;
          }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode loads pages zoomed out to fit their content width.
        webView.getSettings().setLoadWithOverviewMode(true);

        // type and subtype are passed as unsigned byte values
        String url = String.format(getString(R.string.remote_manuals_url), "" + (remoteData.type & 0xff), "" + (remoteData.subType & 0xff));
        // remoteData must be non-null by this point. Type and subtype appear as decimal text from
        // 0 to 255; for example, a type byte of -1 becomes "255".
        Logger.debug(TAG, "opening url: " + url);
        webView.loadUrl(url);

        // Without a network only an informational message is shown; the page load above has
        // already started.
        if (!isNetworkAvailable())
            DialogHelper.showMessage(this, getString(R.string.receiverguide_no_internet), null);

        // The device is disconnected once the page is set up; the link handlers make their own
        // DeviceManager calls later.
        DeviceManager.getInstance().disconnectDevice();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.receiver_guide_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reload refreshes the WebView's current page without rebuilding the url; other items
            // go to the superclass.
            case R.id.action_reload:
                webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
