/*
 * Shows the upgrade purchase page for the current device in an in-app WebView, with a menu action
 * that reloads it. The URL is the buy URL string resource with the device serial appended as a
 * serial query parameter. A connectivity check made after the load starts only warns the user; it
 * does not block the page.
 */
package it.cybenex.app.and.ui.advanced;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;

import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.GateActivity;

public class DeviceGateUpgradeBuyActivity extends GateActivity {

    protected static final String TAG = DeviceGateUpgradeBuyActivity.class.getSimpleName();
    protected WebView webView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_gate_upgrade_buy);
        setupToolbar();
        setTitle(R.string.devicegateupgradebuy_title);
        webView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // buy url
        String buyUrl =getString(R.string.devicegateupgradebuy_buy_url)+"?serial="+getControlDevice().getSerial();
        Logger.debug(TAG,"opening url: " + buyUrl);
        webView.loadUrl(buyUrl);
        
        // Checked after loadUrl, so the page load is attempted even when offline; the message is
        // only a warning.
        if (!isNetworkAvailable()) {
            DialogHelper.showMessage(this, getString(R.string.receiverguide_no_internet), null);
        }
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device_gate_upgrade_buy_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reload:
                webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Returns true only when an active network exists and is connected or connecting. A null
     * NetworkInfo or any exception yields false.
     */
    public boolean isNetworkAvailable() {
        boolean rt = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if(netInfo != null && netInfo.isConnectedOrConnecting()) rt = true;
        }
        catch(Exception e) {
            // we dont care
        }
        return rt;
    }

}
