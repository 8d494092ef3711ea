/*
 * Shows the single page of the stored configuration as HTML in a WebView. onCreate warns when
 * offline but calls loadPage anyway. loadPage fetches the page by configuration id behind a
 * progress dialog and stores it. showPage then sets the title and renders the content on the UI
 * thread. The offline warning and a failed request show the same error string.
 */
package it.cybenex.app.and.ui.open;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebView;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.model.open.OpenAppPage;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;

public class OpenPageActivity extends BaseActivity {

    protected WebView webView;

    protected OpenAppPage page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_page);
        // A placeholder title until showPage sets the page's own.
        setTitle(getString(R.string.opencontents_title));
        lockScreen();

        webView = (WebView) findViewById(R.id.webview);

        if (!isNetworkAvailable()) {
            DialogHelper.showMessage(this, getString(R.string.openpage_network_error), null);
        }

        loadPage();
    }

    /**
     * True only when an active network is connected or connecting; any exception counts as
     * offline.
     */
    public boolean isNetworkAvailable() {
        boolean hasInternet;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            hasInternet = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            hasInternet = false;
        }

        return hasInternet;
    }

    protected void loadPage() {
        final Dialog loadingDialog = DialogHelper.showProgressDialog(this, getString(R.string.openpage_loading));

        NetworkController.get().getOpenAppPage(OpenAppConfig.get(this).getConfig().getId(), new NetworkController.OnResultNetworkListener<OpenAppPage>() {
            @Override
            public void onSuccess(OpenAppPage result) {
                loadingDialog.dismiss();
                OpenPageActivity.this.page = result;
                showPage();
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
                DialogHelper.showMessage(OpenPageActivity.this, getString(R.string.openpage_network_error), null);
            }
        });

    }

    protected void showPage() {
        // Posted to the UI thread because the callback's thread is not assumed. The page field
        // must already be set.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                setTitle(page.getTitle());
                webView.loadDataWithBaseURL(null, page.getContent(), "text/html", "UTF-8", null);
            }
        });
    }
}
