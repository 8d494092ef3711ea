/*
 * Lists the stored devices the user administers, excluding Link devices, so one can be picked for
 * viewing its access log. The list is read from DeviceStore once in onCreate and filtered into the
 * adapter. Tapping a row opens LogActivity with that device as the control device extra.
 */
package it.cybenex.app.and.ui.log;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.dto.ControlDeviceDto;

import java.util.List;

public class SelectLogDeviceActivity extends BaseActivity {
    protected ObjectListAdapter<ControlDevice, ControlDeviceDto> deviceAdapter;
    /**
     * Holds every stored device, including those filtered out of the list.
     */
    protected List<ControlDevice> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_log_device);
        setTitle(getString(R.string.selectlogdevice_title));
        lockScreen();

        deviceAdapter = new ObjectListAdapter<>(this);
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(deviceAdapter);

        devices = DeviceStore.get().getDevices();

        // only devices administered by the user, excluding links
        for (ControlDevice device : devices) {
            // Both conditions must hold: an admin's Link device and a non-admin's device are both
            // left out.
            if (device.getSecurityData().getUserType() == SecurityData.UserType.Admin
                    && device.getType() != DeviceType.Link) {
                deviceAdapter.addItem(new ControlDeviceDto(device));
            }
        }

        deviceAdapter.refresh(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The device is taken from the adapter because only the adapter's rows line up
                // with list positions. With one filtered-out device ahead, devices.get(position)
                // would return the wrong one.
                ControlDevice device = ((ControlDeviceDto) deviceAdapter.getItem(position)).getItem();
                Intent logIntent = new Intent(SelectLogDeviceActivity.this, LogActivity.class);
                logIntent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, device);
                startActivity(logIntent);
            }
        });
    }
}
