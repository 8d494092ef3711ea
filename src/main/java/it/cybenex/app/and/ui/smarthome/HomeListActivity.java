/*
 * Shows the user's homes in a list that is reloaded from the network every time the screen
 * resumes, and opens the room list for a home when it is tapped. fetchHomes shows a progress
 * dialog and asks NetworkController for the homes in the background. On success it replaces the
 * homes list and calls populateList, which rebuilds the adapter and closes the screen if nothing
 * is left to show. On error the dialog is dismissed, a message is shown and the current list stays
 * as it was.
 */
package it.cybenex.app.and.ui.smarthome;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import common.android.app.ui.helper.DialogHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.smarthome.ControlHome;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.dto.ControlHomeDto;

import java.util.ArrayList;
import java.util.List;

public class HomeListActivity extends SmartHomeActivity {

    /**
     * Holds each home wrapped in a ControlHomeDto; the click handler unwraps it again with
     * getItem().
     */
    protected ObjectListAdapter<ControlHome, ControlHomeDto> adapter;
    /**
     * Replaced as a whole by each successful fetch rather than merged, so it mirrors the last
     * server answer.
     */
    protected List<ControlHome> homes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_list);
        setTitle(getString(R.string.homelist_title));
        lockScreen();

        adapter = new ObjectListAdapter<>(this);
        ListView listView = (ListView) findViewById(R.id.home_listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the adapter, which populateList fills in the same order as
                // homes.
                ControlHomeDto homeDto = (ControlHomeDto) adapter.getItem(i);
                ControlHome home = homeDto.getItem();
                Intent intent = new Intent(HomeListActivity.this, RoomListActivity.class);
                // The key "arg_home" must match the one RoomListActivity reads with
                // getSerializableExtra, or the room screen gets no home.
                intent.putExtra("arg_home", home);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the list when the user comes back from the
        // room screen.
        fetchHomes();
    }

    protected void populateList() {
        // Clearing first keeps repeated fetches from appending duplicates.
        adapter.clearItems();
        for (ControlHome home : homes) {
            adapter.addItem(new ControlHomeDto(home));
        }
        adapter.refresh(this);
        // A server answer with zero homes closes this screen instead of leaving an empty list.
        if (adapter.isEmpty()) finish();
    }

    protected void fetchHomes() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.homelist_loading));
        NetworkController.get().getControlHomeList(new NetworkController.OnResultNetworkListener<List<ControlHome>>() {
            @Override
            public void onSuccess(List<ControlHome> result) {
                // The dialog is dismissed before populateList, which may finish the activity.
                dialog.dismiss();
                homes = result;
                populateList();
            }

            @Override
            public void onError() {
                dialog.dismiss();
                DialogHelper.showMessage(HomeListActivity.this, getString(R.string.homelist_network_error), null);
            }
        });
    }
}
