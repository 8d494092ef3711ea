/*
 * Lists the stored devices on which the user is an admin and which are DeviceSolo instances, and
 * opens UsersListActivity for the one tapped. Filtering happens once in onCreate over
 * DeviceStore's list. Only matching devices are wrapped in ControlDeviceDto and added to the
 * adapter.
 */
package it.cybenex.app.and.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.dto.ControlDeviceDto;

import java.util.List;

public class SelectMyDeviceActivity extends BaseActivity {

    protected List<ControlDevice> devices;
    protected ObjectListAdapter<ControlDevice, ControlDeviceDto> deviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_my_device);

        setTitle(getString(R.string.selectmydevice_title));

        lockScreen();

        deviceAdapter = new ObjectListAdapter<>(this);
        ListView listView = (ListView)findViewById(R.id.listview);
        listView.setAdapter(deviceAdapter);

        devices = DeviceStore.get().getDevices();

        for (ControlDevice device : devices) {
            // Both conditions must hold, so a device of another type, or one where the user type
            // is not Admin, is left out of the list.
            if (device.getSecurityData().getUserType()== SecurityData.UserType.Admin &&
                        device instanceof DeviceSolo) {
                DeviceSolo soloDevice = (DeviceSolo) device;
                deviceAdapter.addItem(new ControlDeviceDto(soloDevice));
            }
        }

        deviceAdapter.refresh(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map to adapter items, so the DTO here is one of the filtered devices;
                // its wrapped ControlDevice is passed on under ARG_CONTROL_DEVICE.
                ControlDeviceDto controlDeviceDto = (ControlDeviceDto) deviceAdapter.getItem(position);

                ControlDevice controlDevice = controlDeviceDto.getItem();
                Intent intent = new Intent(SelectMyDeviceActivity.this, UsersListActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, controlDevice);
                startActivity(intent);
            }
        });

    }
}
