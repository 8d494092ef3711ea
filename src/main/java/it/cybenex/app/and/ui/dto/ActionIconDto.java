/*
 * Shows one ActionIcon as a single image in a list cell: createView inflates dto_action_icon, and
 * bindView sets the icon's drawable and copies its selected flag onto the ImageView.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.ActionIcon;
import it.cybenex.app.and.open.R;

public class ActionIconDto extends AbstractDto<ActionIcon>
{
  public ActionIconDto(ActionIcon value)
  {
    super(value);
  }

  @Override
  public View createView(Context context, ObjectListAdapter<ActionIcon, AbstractDto<ActionIcon>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_action_icon, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<ActionIcon, AbstractDto<ActionIcon>> ObjectListAdapter)
  {
    ActionIcon actionIcon = getItem();

    ImageView iconImageView = (ImageView)view.findViewById(R.id.icon_imageview);
    iconImageView.setImageResource(actionIcon.getDrawableId());

    // The selected state is written on each bind, true or false, so a state-aware drawable in the
    // layout follows the icon's current selection.
    iconImageView.setSelected(getItem().isSelected());
  }

  @Override
  public int getViewType()
  {
    return 0;
  }
}
