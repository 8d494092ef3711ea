/*
 * Renders one DeviceUser as a list row: createView inflates the user layout and bindView writes
 * the user's name into it.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.DeviceUser;
import it.cybenex.app.and.open.R;

public class UserDto extends AbstractDto<DeviceUser> {


    public UserDto(DeviceUser deviceUser) {

        super(deviceUser);
    }

    @Override
    public int getViewType() {

        // Returns 0 for every item, so all user rows share one view type.
        return 0;
    }

    @Override
    public View createView(Context context, ObjectListAdapter<DeviceUser, AbstractDto<DeviceUser>> parent) {

        return LayoutInflater.from(context).inflate(R.layout.dto_user, null);
    }

    @Override
    public void bindView(Context context, View view, ObjectListAdapter<DeviceUser, AbstractDto<DeviceUser>> parent) {

        ((TextView)view.findViewById(R.id.name_textview)).setText(getItem().getName());
    }
}
