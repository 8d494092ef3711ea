/*
 * Shows a device paired to a link as one line of type and serial: bindView turns the raw
 * device-type value into a DeviceType with fromRaw and writes its toString() followed by the
 * serial.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.open.R;

public class LinkPairedDeviceDto extends AbstractDto<LinkPairedDevice>
{
  public LinkPairedDeviceDto(LinkPairedDevice value)
  {
    super(value);
  }

  @Override
  public View createView(Context context, ObjectListAdapter<LinkPairedDevice, AbstractDto<LinkPairedDevice>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_link_paired_device, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<LinkPairedDevice, AbstractDto<LinkPairedDevice>> ObjectListAdapter)
  {
    LinkPairedDevice ld = getItem();

    DeviceType type = DeviceType.fromRaw(ld.getDeviceType());
    TextView nameTextView = (TextView)view.findViewById(R.id.name_textview);
    // For example, a type that prints as Dory with serial 1234 gives "Dory 1234"; the text is the
    // enum's string form, not one of the localized type labels the device rows use.
    nameTextView.setText(type.toString()+" "+Integer.toString(ld.getSerial()));
  }

  @Override
  public int getViewType()
  {
    return 0;
  }
}
