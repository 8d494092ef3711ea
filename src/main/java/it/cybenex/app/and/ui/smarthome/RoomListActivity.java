/*
 * Lists the rooms of the home handed over in the "arg_home" extra and reloads them from the
 * network on every resume. onCreate reads the home, and onResume then calls fetchRooms, which asks
 * NetworkController for that home's rooms under a progress dialog. A successful answer replaces
 * rooms and is rendered by populateList, which finishes the screen when the list is empty. A
 * failed request only dismisses the dialog and shows a network error message.
 */
package it.cybenex.app.and.ui.smarthome;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import common.android.app.ui.helper.DialogHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.smarthome.ControlHome;
import it.cybenex.app.and.model.smarthome.ControlRoom;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.dto.ControlRoomDto;

import java.util.ArrayList;
import java.util.List;

public class RoomListActivity extends SmartHomeActivity {

    protected ObjectListAdapter<ControlRoom, ControlRoomDto> adapter;
    protected List<ControlRoom> rooms = new ArrayList<>();
    /**
     * Set in onCreate from the intent; fetchRooms needs its id, so the screen must be started with
     * the extra, as HomeListActivity does.
     */
    protected ControlHome home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_list);
        setTitle(getString(R.string.roomlist_title));
        lockScreen();

        // onCreate runs before onResume, so home is set before the first fetchRooms call uses it.
        home = (ControlHome) getIntent().getSerializableExtra("arg_home");

        adapter = new ObjectListAdapter<>(this);
        ListView listView = (ListView) findViewById(R.id.room_listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchRooms();
    }

    protected void populateList() {
        // Clearing before re-adding keeps each fetch from duplicating the rows of the previous
        // one.
        adapter.clearItems();
        for (ControlRoom room : rooms) {
            adapter.addItem(new ControlRoomDto(room));
        }
        adapter.refresh(this);
        // A home that comes back with zero rooms closes this screen and returns to the previous
        // one.
        if (adapter.isEmpty()) finish();
    }

    protected void fetchRooms() {
        final Dialog dialog = DialogHelper.showProgressDialog(this, getString(R.string.homelist_loading));
        // The rooms are requested by the home's id, so each screen shows only the home it was
        // opened for.
        NetworkController.get().getControlRoomList(home.getId(), new NetworkController.OnResultNetworkListener<List<ControlRoom>>() {
            @Override
            public void onSuccess(List<ControlRoom> result) {
                // The dialog is dismissed before populateList, because populateList may finish the
                // activity.
                dialog.dismiss();
                rooms = result;
                populateList();
            }

            @Override
            public void onError() {
                dialog.dismiss();
                DialogHelper.showMessage(RoomListActivity.this, getString(R.string.homelist_network_error), null);
            }
        });
    }
}
