/*
 * Renders a ControlDevice as a row with its name and a serial line. For six device types
 * (SoloMini, SoloEvo, SoloLite, Solo, Dory and DoryMini) the line ends with a localized label.
 * Unlike the discovery row, this one has no PIN marker and no Link label, so a Link device or any
 * other type shows only the serial digits.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.open.R;

public class ControlDeviceDto extends AbstractDto<ControlDevice>
{
  public ControlDeviceDto(ControlDevice controlDevice)
  {
    super(controlDevice);
  }

  @Override
  public View createView(Context context, ObjectListAdapter<ControlDevice, AbstractDto<ControlDevice>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_device, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<ControlDevice, AbstractDto<ControlDevice>> ObjectListAdapter)
  {

    // getItem() is read again for each field; every call returns the same wrapped device.
    TextView nameTextView = (TextView)view.findViewById(R.id.name_textview);
    nameTextView.setText(getItem().getName());

    // Each type branch writes the serial, a space and the type label; for example, serial 1234 on
    // a SoloMini gives "1234 " followed by the device_type_solo_mini string.
    if(getItem().getDeviceType() == DeviceType.SoloMini) {
      TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
      serialtTextView.setText(Integer.toString(getItem().getSerial()) + " " + context.getString(R.string.device_type_solo_mini));
    }else if(getItem().getDeviceType() == DeviceType.SoloEvo) {
      TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
      serialtTextView.setText(Integer.toString(getItem().getSerial()) + " " + context.getString(R.string.device_type_solo_evo));
    }else if(getItem().getDeviceType() == DeviceType.SoloLite) {
      TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
      serialtTextView.setText(Integer.toString(getItem().getSerial()) + " " + context.getString(R.string.device_type_solo_lite));
    }else if(getItem().getDeviceType() == DeviceType.Solo) {
      TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
      serialtTextView.setText(Integer.toString(getItem().getSerial()) + " " + context.getString(R.string.device_type_solo));
    }else if(getItem().getDeviceType() == DeviceType.Dory) {
      TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
      serialtTextView.setText(Integer.toString(getItem().getSerial()) + " " + context.getString(R.string.device_type_dory));
    }else if(getItem().getDeviceType() == DeviceType.DoryMini) {
      TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
      serialtTextView.setText(Integer.toString(getItem().getSerial()) + " " + context.getString(R.string.device_type_dory_mini));
    }else {
      // This branch is reached for Link, any unlisted type or a null type, and the text is just
      // the serial.
      TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
      serialtTextView.setText(Integer.toString(getItem().getSerial()));
    }
  }

  /**
   * Returns 0 for every row of this class, so all of them share a single view type.
   */
  @Override
  public int getViewType()
  {
    return 0;
  }
}
