/*
 * Shows a ControlRoom as a one-line row: createView inflates dto_control_room, and bindView writes
 * only the room's name into name_textview.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.smarthome.ControlRoom;
import it.cybenex.app.and.open.R;

public class ControlRoomDto extends AbstractDto<ControlRoom>
{
  /**
   * The parameter holds the ControlRoom that this row displays.
   */
  public ControlRoomDto(ControlRoom controlDevice)
  {
    super(controlDevice);
  }

  @Override
  public View createView(Context context, ObjectListAdapter<ControlRoom, AbstractDto<ControlRoom>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_control_room, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<ControlRoom, AbstractDto<ControlRoom>> ObjectListAdapter)
  {
    TextView nameTextView = (TextView)view.findViewById(R.id.name_textview);
    nameTextView.setText(getItem().getName());
  }

  /**
   * Every row of this class reports view type 0.
   */
  @Override
  public int getViewType()
  {
    return 0;
  }
}
