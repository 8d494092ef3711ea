/*
 * Renders one UpgradeData entry as a list row showing what the upgrade adds and to which device.
 * bindView picks the description text and icon from the entry's type. The icon is blue while the
 * state is New and grey for any other state. The device serial line is always written last.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.UpgradeData;
import it.cybenex.app.and.open.R;

public class UpgradeDataDto extends AbstractDto<UpgradeData> {

    public UpgradeDataDto(UpgradeData upgradeData) {

        super(upgradeData);
    }

    @Override
    public int getViewType() {

        // Returns 0 for every item, so all rows of this class share one view type.
        return 0;
    }

    @Override
    public View createView(Context context, ObjectListAdapter<UpgradeData, AbstractDto<UpgradeData>> parent) {

        return LayoutInflater.from(context).inflate(R.layout.dto_upgrade_data, null);
    }

    @Override
    public void bindView(Context context, View view, ObjectListAdapter<UpgradeData, AbstractDto<UpgradeData>> parent) {

        // Only AddUsers and AddActions are handled; for any other type the description and icon
        // keep what the inflated layout holds, and only the device line is set.
        if (getItem().getType() == UpgradeData.Type.AddUsers) {

            // The format string receives getNumAdd as its argument, so an entry adding 5 users
            // yields the resource text with 5 filled in.
            String str = String.format(context.getString(R.string.devicegateupgrade_type_add_users), getItem().getNumAdd());
            ((TextView)view.findViewById(R.id.description_textview)).setText(str);

            // New entries get the blue icon; every other state shows the grey one.
            if (getItem().getState() == UpgradeData.State.New) {

                ((ImageView)view.findViewById(R.id.type_imageview)).setImageResource(R.drawable.add_user_blue);
            }
            else {

                ((ImageView)view.findViewById(R.id.type_imageview)).setImageResource(R.drawable.add_user_grey);
            }
        }
        else if (getItem().getType() == UpgradeData.Type.AddActions) {

            String str = String.format(context.getString(R.string.devicegateupgrade_type_add_actions), getItem().getNumAdd());
            ((TextView)view.findViewById(R.id.description_textview)).setText(str);

            if (getItem().getState() == UpgradeData.State.New) {

                ((ImageView)view.findViewById(R.id.type_imageview)).setImageResource(R.drawable.add_actions_blue);
            }
            else {

                ((ImageView)view.findViewById(R.id.type_imageview)).setImageResource(R.drawable.add_actions_grey);
            }
        }

        // Runs for every type, outside the branches above, so the device serial is always shown.
        String deviceSerial = String.format(context.getString(R.string.devicegateupgrade_device), getItem().getDeviceSerial());
        ((TextView)view.findViewById(R.id.device_textview)).setText(deviceSerial);
    }
}
