/*
 * Lists the files of the stored app configuration and opens one in another app when it is tapped.
 * loadContents fetches the list by configuration id behind a progress dialog. On success,
 * refreshList copies the list into the adapter as OpenAppFileDto items. On error a message is
 * shown and the list stays as it was. The screen expects a configuration already stored through
 * OpenAppConfig, since it reads its id directly.
 */
package it.cybenex.app.and.ui.open;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import common.android.app.ui.helper.DialogHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.model.open.OpenAppFile;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.dto.OpenAppFileDto;

import java.util.ArrayList;
import java.util.List;

public class OpenContentsActivity extends BaseActivity {

    /**
     * Replaced as a whole by each successful load. It starts empty, so refreshList works before
     * any result arrives.
     */
    protected List<OpenAppFile> files = new ArrayList<>();

    protected ObjectListAdapter<OpenAppFile, OpenAppFileDto> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_contents);
        setTitle(getString(R.string.opencontents_title));
        lockScreen();

        adapter = new ObjectListAdapter<>(this);


        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.no_contents_textview));
        // Refreshes the still-empty adapter so the empty view shows until the files arrive.
        adapter.refresh(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions map to DTOs in the order refreshList added them, which matches the
                // order of the files list.
                OpenAppFileDto dto = (OpenAppFileDto) adapter.getItem(position);
                OpenAppFile file = dto.getItem();
                // ACTION_VIEW lets the system pick the app that opens the file URL.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(file.getFileUrl()));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this URL; nothing to open.
                }

            }
        });

        loadContents();
    }

    protected void loadContents() {
        final Dialog loadingDialog = DialogHelper.showProgressDialog(this, getString(R.string.opencontents_loading));

        NetworkController.get().getOpenAppFiles(OpenAppConfig.get(this).getConfig().getId(), new NetworkController.OnResultNetworkListener<List<OpenAppFile>>() {
            @Override
            public void onSuccess(List<OpenAppFile> result) {
                loadingDialog.dismiss();
                // The list is swapped before refreshList, which reads this field to rebuild the
                // rows.
                OpenContentsActivity.this.files = result;
                refreshList();
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
                DialogHelper.showMessage(OpenContentsActivity.this, getString(R.string.opencontents_network_error), null);
            }
        });

    }

    protected void refreshList() {
        // Clearing first stops a reload from adding duplicate rows.
        adapter.clearItems();

        for( OpenAppFile file : files ) {
            adapter.addItem(new OpenAppFileDto(file));
        }

        adapter.refresh(this);
    }
}
