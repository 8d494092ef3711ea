package it.cybenex.app.and.ui.copy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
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
import it.cybenex.app.and.model.RemoteCloneData;
import it.cybenex.app.and.open.R;

import org.joda.time.DateTime;

public class LinkWithTACActivity extends BaseCopyActivity {

    protected static final String TAG = LinkWithTACActivity.class.getSimpleName();
    protected WebView webView;
    /**
     * Read from the arg_action_gate_num extra (default 0) and used only for linkWithTac; gate
     * opening uses the inherited actionGateNum instead.
     */
    protected int actionNum;
    /**
     * Created near the end of onCreate; showLinkError posts its manual retry through it, while the
     * gate retries use the inherited uiHandler.
     */
    protected Handler handler;
    /**
     * Automatic gate-opening retries so far; never reset, so after three retries every later error
     * opens the confirm dialog directly.
     */
    protected int attempts;
    /**
     * Holds the most recent progress dialog; each operation overwrites it, and callbacks dismiss
     * whichever dialog it holds at that moment.
     */
    protected Dialog progressDialog;
    /**
     * Comes from the extra_from_settings extra; when true the next button just finishes instead of
     * starting the remote test.
     */
    protected boolean fromSettings;


    /**
     * Returns true only for an active network that is connected or connecting; a missing service
     * or any exception yields false.
     */
    public boolean isNetworkAvailable() {
        boolean result = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager)
            getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            if (activeInfo != null && activeInfo.isConnectedOrConnecting()) return true;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Links actionNum with the TAC receiver on the control device, while the gate actions use the
     * solo device. There is no automatic retry; a failure offers a manual retry only.
     */
    protected void linkWithTac() {
        Logger.debug(TAG, "linking with TAC");
        
        // show dialog
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(LinkWithTACActivity.this, null, getString(R.string.linkwithtac_linking));
            }
        });
        
        // Success only closes the dialog, so the user stays on the guide to continue.
        DeviceManager.getInstance().linkWithTac(this, getControlDevice(), actionNum, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                progressDialog.dismiss();
                DeviceManager.getInstance().showPairingRequired(LinkWithTACActivity.this, getControlDevice());
            }

            @Override
            public void onSuccessDevice(ControlDevice device, Boolean result) {
                progressDialog.dismiss();
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                // attempts is left unchanged by link errors.
                showLinkError();
            }
        });
    }

    /**
     * Retry reposts linkWithTac on handler, so it runs after the click handler returns; the
     * negative button triggers nothing here.
     */
    protected void showLinkError() {
        DialogHelper.showConfirmDialog(LinkWithTACActivity.this, getString(R.string.linkwithtac_error),
                getString(R.string.linkwithtac_retry),getString(R.string.linkwithtac_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    linkWithTac();
                                }
                            });
                        }
                    }
                });
    }
    
    
    /**
     * Example: errors one to three each raise attempts, up to 3, and rerun openGate after 240 ms;
     * the fourth error shows the retry dialog. Retries always call openGate, even when the error
     * came from openGateLong or the time sync.
     */
    protected void retryOpenGate() {
        if (attempts < 3) {
            attempts++;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openGate();
                }
            }, 240);
        } else {
            // After the limit the same error strings as the link error are used, so both flows end
            // in the same retry prompt.
            DialogHelper.showConfirmDialog(LinkWithTACActivity.this, getString(R.string.linkwithtac_error),
                    getString(R.string.linkwithtac_retry),getString(R.string.linkwithtac_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == DialogInterface.BUTTON_POSITIVE) {
                                // A manual retry posts openGate on uiHandler without changing
                                // attempts.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        openGate();
                                    }
                                });
                            }
                        }
                    });
        }
    }

    protected void openGate() {
        Logger.debug(TAG, "opening gate");
        // show dialog
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(LinkWithTACActivity.this, null, getString(R.string.receiverguide_test_opening));
            }
        });

        // Opens the gate. If the device date is not set, the time is synced from the
        // network and openGate runs again.
        DeviceManager.getInstance().openSolo(this, getDeviceSolo(), actionGateNum, new DeviceManager.CloneCallback() {
            @Override
            public void onNeedPairing() {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DeviceManager.getInstance().showPairingRequired(LinkWithTACActivity.this, getDeviceSolo());
            }

            // onTimeResult and onNoMatch only close the dialog; neither tells the user anything
            // nor retries.
            @Override
            public void onTimeResult(int offset, double windowStart) {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError() {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                retryOpenGate();
            }

            @Override
            public void onNoMatch() {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onDateNotSet() {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // If the fetch or setDeviceTime then fails, that counts toward retryOpenGate's
                // limit just like an open error.
                syncTimeAndLink();
            }
        });
    }


    protected void openGateLong() {
        Logger.debug(TAG, "opening gate long");
        // show dialog
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(LinkWithTACActivity.this, null, getString(R.string.receiverguide_test_opening));
            }
        });
        // Uses the same callback handling as openGate, but the request goes through openSoloTimed
        // with 6000L.
        DeviceManager.getInstance().openSoloTimed(this, getDeviceSolo(), actionGateNum, 6000L, new DeviceManager.CloneCallback() {
            @Override
            public void onNeedPairing() {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DeviceManager.getInstance().showPairingRequired(LinkWithTACActivity.this, getDeviceSolo());
            }

            @Override
            public void onTimeResult(int offset, double windowStart) {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError() {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                retryOpenGate();
            }

            @Override
            public void onNoMatch() {

            }

            @Override
            public void onDateNotSet() {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                syncTimeAndLink();
            }
        });
    }
    
    
    /**
     * Fetches the current time through NetworkTimeFetcher, writes it to the solo device with
     * setDeviceTime, then calls openGate again; it never calls linkWithTac.
     */
    protected void syncTimeAndLink() {
        
        // show dialog
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                progressDialog = DialogHelper.showProgressDialog(LinkWithTACActivity.this, getString(R.string.linkwithtac_opening));
            }
        });
        
        NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback() {
            @Override
            public void onTimeReceived(DateTime dateTime) {
                // The fetched time is logged and sent as a joda DateTime to the solo device, not
                // to the control device used for linking.
                Logger.debug(TAG, "Date from NTP server: " + dateTime.toString());
                // send to device
                DeviceManager.getInstance().setDeviceTime(LinkWithTACActivity.this, getDeviceSolo(), dateTime, new DeviceManager.ResultCallback<Boolean>() {
                    
                    @Override
                    public void onSuccessDevice(ControlDevice controlDevice, Boolean result) {
                        // close dialog
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        openGate();
                    }
                    
                    @Override
                    public void onError() {
                        // close dialog
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // The retry goes through openGate, so the next try may hit onDateNotSet
                        // and run the sync again.
                        retryOpenGate();
                    }
    
                    @Override
                    public void onNeedPairing() {
                        // close dialog
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        DeviceManager.getInstance().showPairingRequired(LinkWithTACActivity.this, getDeviceSolo());
                    }
                });
            }
            
            @Override
            public void onError() {
                // close dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                retryOpenGate();
            }
        });
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_with_tac);
        setTitle(getString(R.string.linkwithtac_title));

        setupToolbar();

        // Both extras fall back when absent: action 0, and not from settings.
        actionNum = getIntent().getIntExtra("arg_action_gate_num", 0);
        fromSettings = getIntent().getBooleanExtra("extra_from_settings", false);

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromSettings) {
                    finish();
                } else {
                    // launch test copy remote, default values
                    remoteData = new RemoteCloneData();
                    remoteData.type = 1;
                    remoteData.subType = 0;
                    remoteData.band = 0;
                    remoteData.bandCh = 0;
                    remoteData.frequency = 433.0;
                    remoteData.isFM = true;
                    remoteData.isAls = false;
                    remoteData.isManualMem = false;
                    launchWithRemoteData(TestRemoteCopyActivity.class, remoteData);
                }
            }
        });
        
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equals("inapp://opengate")) {
                    openGate();
                    return true;
                } else if (url.equals("inapp://opengatelong")) {
                    openGateLong();
                    return true;
                } else if (url.equals("inapp://linktac")) {
                    linkWithTac();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode loads the page zoomed out so its content fits the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        // The guide URL comes from a string resource, so it can differ per locale.
        String localUrl = getString(R.string.linkwithtac_guide_url);
        Logger.debug(TAG, "opening url: "+localUrl);
        webView.loadUrl(localUrl);

        // Without an active network a message is shown, but setup carries on.
        if (!isNetworkAvailable()) {
            DialogHelper.showMessage(this, getString(R.string.linkwithtac_no_internet), null);
        }
        
        // handler is created before the device is disconnected; onDeviceDisconnected is left empty
        // on this screen, unlike the copy screens that show error 1.
        handler = new Handler();
        
        // disconnect
        DeviceManager.getInstance().disconnectDevice();
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.receiver_guide_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The reload item requests the guide page again; other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_reload:
                webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    protected void onDeviceDisconnected() {

    }
}
