/*
 * Shows an integration guide web page for Google Home, Alexa or Siri, chosen by the type string in
 * the launching intent. onCreate enables JavaScript and keeps link clicks inside the WebView. It
 * then sets the title and loads the URL held in string resources for the chosen type, and warns
 * when no network is reported. The menu's reload action reloads the current page through the
 * stored webView field.
 */
package it.cybenex.app.and.ui.integration;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import common.android.app.ui.helper.DialogHelper;

public class IntegrationGuideActivity extends BaseActivity {

    /**
     * Extra key for the guide type; the values handled below are "google_home", "alexa" and
     * "siri".
     */
    protected static final String ARG_GUIDE_TYPE = "arg_guide_type";

    protected String guideType;
    protected WebView webView;

    //region activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integration_guide);
        lockScreen();

        // A missing extra falls back to "google_home".
        guideType =  getIntent().getExtras().getString(ARG_GUIDE_TYPE, "google_home");

        final WebView myWebView = (WebView) findViewById(R.id.webview);
        webView = myWebView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Overriding shouldOverrideUrlLoading keeps link navigation in this WebView instead of
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return false;
            }
        });

        // Any value other than the three cases sets no title and loads no page.
        switch (guideType) {

            case "google_home":
                setTitle(getString(R.string.integrationguide_google_title));
                myWebView.loadUrl(getString(R.string.integrationguide_google_url));
                break;

            case "alexa":
                setTitle(getString(R.string.integrationguide_alexa_title));
                myWebView.loadUrl(getString(R.string.integrationguide_alexa_url));
                break;

            case "siri":
                setTitle(getString(R.string.integrationguide_siri_title));
                myWebView.loadUrl(getString(R.string.integrationguide_siri_url));
                break;
        }

        // The check runs after the load has started and only shows a warning; it does not stop the
        // page load.
        if (!isNetworkAvailable()) {

            DialogHelper.showMessage(IntegrationGuideActivity.this, getString(R.string.integrationguide_no_internet), null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.integration_guide_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_reload) {

            // Reloads whatever page the WebView currently shows, which may be one reached through
            // a link rather than the first guide URL.
            webView.reload();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region local methods

    public boolean isNetworkAvailable() {

        // Stays false if the lookup throws, so an error counts as no network.
        boolean ret = false;

        try {

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network means no connection; a network that is still connecting also
            // counts as available.
            ret = (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
        }
        catch (Exception ex) {
        }

        return ret;
    }

    //endregion
}
