/*
 * Shows one notification's HTML in a WebView. The message either comes in the intent or is fetched
 * by content id for the stored configuration. A passed "extra_message" is shown at once. Otherwise
 * the push extras supply the id and a provisional title, and loadNotification fetches the message
 * behind a progress dialog. showMessage renders whatever is in the message field, so it is called
 * only after that field is set. An offline warning appears on either path but does not stop the
 * load.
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
import it.cybenex.app.and.model.open.OpenAppMessage;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;

public class OpenNotificationDetailsActivity extends BaseActivity {

    /**
     * Set either from the intent or by a successful fetch; it stays null until then.
     */
    protected OpenAppMessage message;

    protected long contentId;

    protected String title;

    protected WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_notification_details);
        lockScreen();

        webView = (WebView) findViewById(R.id.webview);

        if (getIntent().hasExtra("extra_message") ) {
            message = (OpenAppMessage) getIntent().getSerializableExtra("extra_message");
            showMessage();
        }else {

            // A missing id yields 0, which is still sent in the request.
            contentId = getIntent().getLongExtra("extra_push_content_id", 0);
            title = getIntent().getStringExtra("extra_push_title");
            String messageBody = getIntent().getStringExtra("extra_push_message");


            // A provisional title from the push; showMessage later replaces it with the message's
            // own title.
            setTitle(title);

            loadNotification();
        }


        if (!isNetworkAvailable()) {
            DialogHelper.showMessage(this, getString(R.string.receiverguide_no_internet), null);
        }
    }

    /**
     * True only when an active network exists and is connected or connecting. Any exception, such
     * as a null connectivity service, counts as no network.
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

    protected void loadNotification() {
        final Dialog loadingDialog = DialogHelper.showProgressDialog(this, getString(R.string.opennotification_loading));

        NetworkController.get().getOpenAppNotification(OpenAppConfig.get(this).getConfig().getId(), contentId, new NetworkController.OnResultNetworkListener<OpenAppMessage>() {
            @Override
            public void onSuccess(OpenAppMessage result) {
                loadingDialog.dismiss();
                OpenNotificationDetailsActivity.this.message = result;
                showMessage();
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
                DialogHelper.showMessage(OpenNotificationDetailsActivity.this, getString(R.string.opennotification_network_error), null);
            }
        });

    }

    protected void showMessage() {
        // The thread of the network callback is not assumed, so view updates are posted to the UI
        // thread.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                setTitle(message.getTitle());
                webView.loadDataWithBaseURL(null, message.getContent(), "text/html", "UTF-8", null);
            }
        });
    }
}
