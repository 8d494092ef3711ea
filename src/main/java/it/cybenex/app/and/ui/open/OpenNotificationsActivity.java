/*
 * Lists the notifications of the stored configuration and opens one in
 * OpenNotificationDetailsActivity when it is tapped. loadNotifications fetches them by
 * configuration id behind a progress dialog. refreshList then rebuilds the adapter from the
 * result. A network error shows a message and leaves the list as it was.
 */
package it.cybenex.app.and.ui.open;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import common.android.app.ui.helper.DialogHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.model.open.OpenAppMessage;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.dto.OpenAppMessageDto;

import java.util.ArrayList;
import java.util.List;

public class OpenNotificationsActivity extends BaseActivity {

    /**
     * Replaced as a whole by each successful load; it stays empty until then.
     */
    protected List<OpenAppMessage> messages = new ArrayList<>();

    protected ObjectListAdapter<OpenAppMessage, OpenAppMessageDto> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_notifications);
        setTitle(getString(R.string.opennotifications_title));
        lockScreen();

        adapter = new ObjectListAdapter<>(this);


        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.no_notifications_textview));
        // Shows the empty view until the notifications arrive.
        adapter.refresh(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                OpenAppMessageDto dto = (OpenAppMessageDto) adapter.getItem(position);
                OpenAppMessage message = dto.getItem();

                Intent i = new Intent(OpenNotificationsActivity.this, OpenNotificationDetailsActivity.class);
                // The whole message is passed as a Serializable extra under "extra_message". The
                // details screen then shows it without a second network request.
                i.putExtra("extra_message", message);
                startActivity(i);
            }
        });

        loadNotifications();
    }

    protected void loadNotifications() {
        final Dialog loadingDialog = DialogHelper.showProgressDialog(this, getString(R.string.opennotifications_loading));

        NetworkController.get().getOpenAppNotifications(OpenAppConfig.get(this).getConfig().getId(), new NetworkController.OnResultNetworkListener<List<OpenAppMessage>>() {
            @Override
            public void onSuccess(List<OpenAppMessage> result) {
                loadingDialog.dismiss();
                // Swapped before refreshList, which reads this field.
                OpenNotificationsActivity.this.messages = result;
                refreshList();
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
                DialogHelper.showMessage(OpenNotificationsActivity.this, getString(R.string.opennotifications_network_error), null);
            }
        });
    }

    protected void refreshList() {
        // Cleared first so a reload does not duplicate rows.
        adapter.clearItems();

        for( OpenAppMessage message : messages ) {
            adapter.addItem(new OpenAppMessageDto(message));
        }

        adapter.refresh(this);
    }
}
