/*
 * Lists the devices from DeviceStore on which the user is an Admin and that are not of the Link
 * type. Tapping one starts ShareListActivity with the chosen device under "extra_device".
 */
package it.cybenex.app.and.ui.share;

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
import it.cybenex.app.and.ui.dto.ControlDeviceDto;

import java.util.List;

public class ShareSelectDeviceActivity extends BaseActivity {
    protected ObjectListAdapter<ControlDevice, ControlDeviceDto> deviceAdapter;
    protected List<ControlDevice> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_select_device);
        setTitle(getString(R.string.shareselectdevice_title));

        lockScreen();

        deviceAdapter = new ObjectListAdapter<ControlDevice, ControlDeviceDto>(this);
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(deviceAdapter);

        // The full list is kept, but only devices that pass the filter enter the adapter. As a
        // result, adapter positions do not line up with indexes in devices.
        devices = DeviceStore.get().getDevices();
        for (ControlDevice device : devices) {
            if (device.getSecurityData().getUserType() == SecurityData.UserType.Admin &&
                    device.getType() != DeviceType.Link) {
                deviceAdapter.addItem(new ControlDeviceDto(device));
            }
        }
        deviceAdapter.refresh(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The device is read from the adapter, not from devices, because the filter shifts
                // positions.
                ControlDeviceDto dto = (ControlDeviceDto) deviceAdapter.getItem(i);

                Intent intent = new Intent(ShareSelectDeviceActivity.this, ShareListActivity.class);
                ControlDevice device = dto.getItem();
                // For this putExtra call to compile, ControlDevice must be Serializable or
                // Parcelable.
                intent.putExtra("extra_device", device);
                startActivity(intent);
            }
        });
    }
}
