/*
 * Renders a discovered ControlDevice as a row with its name and a serial line. bindView picks a
 * localized type label for seven device types (SoloMini, SoloEvo, SoloLite, Solo, Dory, DoryMini
 * and Link) and joins it to the serial. The joiner is ". " when the device needs a PIN and " "
 * otherwise, so in this row the dot is the only sign that a PIN is needed. Any other type gets the
 * bare serial, with a trailing dot when a PIN is needed. The class also carries a nearness flag,
 * written by setNear and read by isNear.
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

public class ControlDeviceDiscoveredDto extends AbstractDto<ControlDevice>
{
  /**
   * Nearness flag; it stays false until setNear is called, since a boolean field defaults to
   * false.
   */
  protected boolean mIsNear;

  /**
   * mIsNear is not set here, so a new row starts as not near.
   */
  public ControlDeviceDiscoveredDto(ControlDevice controlDevice)
  {
    super(controlDevice);
  }

  @Override
  public View createView(Context context, ObjectListAdapter<ControlDevice, AbstractDto<ControlDevice>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_device_discover, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<ControlDevice, AbstractDto<ControlDevice>> ObjectListAdapter)
  {
    ControlDevice controlDevice = getItem();

    // The name is written for every device type; only the serial line below varies.
    TextView nameTextView = (TextView)view.findViewById(R.id.name_textview);
    nameTextView.setText(controlDevice.getName());

    // Each type branch below has the same shape: a PIN check that chooses between ". " and " "
    // before the type's label.
    if(controlDevice.getDeviceType() == DeviceType.SoloMini) {

      if (controlDevice.isNeedPin()) {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        // For example, serial 1234 on a SoloMini that needs a PIN gives "1234. " followed by the
        // device_type_solo_mini string.
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + ". " + context.getString(R.string.device_type_solo_mini));
      }
      else {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        // Without a PIN the same device gives "1234 " followed by the label.
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + " " + context.getString(R.string.device_type_solo_mini));
      }
    }else if(controlDevice.getDeviceType() == DeviceType.SoloEvo) {

      if (controlDevice.isNeedPin()) {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + ". " + context.getString(R.string.device_type_solo_evo));
      }
      else {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + " " + context.getString(R.string.device_type_solo_evo));
      }
    }else if(controlDevice.getDeviceType() == DeviceType.SoloLite) {

      if (controlDevice.isNeedPin()) {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + ". " + context.getString(R.string.device_type_solo_lite));
      }
      else {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + " " + context.getString(R.string.device_type_solo_lite));
      }
    }else if(controlDevice.getDeviceType() == DeviceType.Solo) {

      if (controlDevice.isNeedPin()) {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + ". " + context.getString(R.string.device_type_solo));
      }
      else {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + " " + context.getString(R.string.device_type_solo));
      }
    }else if(controlDevice.getDeviceType() == DeviceType.Dory) {

      if (controlDevice.isNeedPin()) {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + ". " + context.getString(R.string.device_type_dory));
      }
      else {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + " " + context.getString(R.string.device_type_dory));
      }
    }else if(controlDevice.getDeviceType() == DeviceType.DoryMini) {

      if (controlDevice.isNeedPin()) {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + ". " + context.getString(R.string.device_type_dory_mini));
      }
      else {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + " " + context.getString(R.string.device_type_dory_mini));
      }
    }else if(controlDevice.getDeviceType() == DeviceType.Link) {

      // Link is the last named type; any other DeviceType, or a null type (where every ==
      // comparison is false), falls through to the bare serial below.
      if (controlDevice.isNeedPin()) {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + ". " + context.getString(R.string.device_type_link));
      }
      else {

        TextView serialtTextView = (TextView) view.findViewById(R.id.serial_textview);
        serialtTextView.setText(Integer.toString(controlDevice.getSerial()) + " " + context.getString(R.string.device_type_link));
      }
    }
    else if(controlDevice.isNeedPin()) {
      // An unlabeled device still shows the PIN marker: serial 1234 becomes "1234.".
      TextView serialtTextView = (TextView)view.findViewById(R.id.serial_textview);
      serialtTextView.setText(Integer.toString(controlDevice.getSerial())+".");
    }
    else {
      // No type label and no PIN, so the text is just the digits, for example "1234".
      TextView serialtTextView = (TextView)view.findViewById(R.id.serial_textview);
      serialtTextView.setText(Integer.toString(controlDevice.getSerial()));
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


  /**
   * Returns the flag last given to setNear, or false if it was never called.
   */
  public boolean isNear()
  {
    return mIsNear;
  }

  /**
   * Replaces the nearness flag.
   */
  public void setNear(boolean pIsNearby)
  {
    mIsNear = pIsNearby;
  }
}
