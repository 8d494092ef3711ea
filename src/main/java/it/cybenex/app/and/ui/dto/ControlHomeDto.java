/*
 * Shows a ControlHome as a one-line row: createView inflates dto_control_home, and bindView writes
 * only the home's name into name_textview.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.smarthome.ControlHome;
import it.cybenex.app.and.open.R;

public class ControlHomeDto extends AbstractDto<ControlHome>
{
  /**
   * The parameter holds the ControlHome that this row displays.
   */
  public ControlHomeDto(ControlHome controlDevice)
  {
    super(controlDevice);
  }

  @Override
  public View createView(Context context, ObjectListAdapter<ControlHome, AbstractDto<ControlHome>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_control_home, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<ControlHome, AbstractDto<ControlHome>> ObjectListAdapter)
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
