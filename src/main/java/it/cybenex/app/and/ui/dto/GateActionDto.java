/*
 * Renders one ActionSolo channel as a row with a name, a full or empty channel icon and an
 * optional arrow. A cloned channel keeps its own name unless that name is invalid, in which case a
 * not-completed label replaces it. A channel that is not cloned shows the available label in dark
 * gray with the empty icon. The arrow is shown unless the two-argument constructor turns it off.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.open.R;

public class GateActionDto extends AbstractDto<ActionSolo>
{
  /**
   * Arrow visibility; the one-argument constructor sets it to true.
   */
  protected boolean mShowArrow;

  public GateActionDto(ActionSolo gate)
  {
    super(gate);
    mShowArrow = true;
  }

  @Override
  public View createView(Context context, ObjectListAdapter<ActionSolo, AbstractDto<ActionSolo>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_gate_action, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<ActionSolo, AbstractDto<ActionSolo>> ObjectListAdapter)
  {
    ActionSolo gate = getItem();

    TextView nameTextView = (TextView)view.findViewById(R.id.name_textview);
    ImageView actionImageView = (ImageView)view.findViewById(R.id.action_imageview);

    View arrowImageView = view.findViewById(R.id.action_arrow_imageview);
    // GONE rather than INVISIBLE, so a hidden arrow takes no space in the layout.
    arrowImageView.setVisibility(mShowArrow?View.VISIBLE:View.GONE);

    String name = gate.getName();
    if(gate.isCloned()){
      if(gate.isNameInvalid()){
        name = context.getString(R.string.devicegatedetails_not_completed);
      }
    }else{
      name = context.getString(R.string.devicegatedetails_available);
    }
    nameTextView.setText(name);
    // The name view's first text colors are kept in its tag under the name_textview key, so a
    // cloned row can restore them after an earlier bind set the view to dark gray.
    ColorStateList defaultColors = (ColorStateList)nameTextView.getTag(R.id.name_textview);
    if(defaultColors == null){
      defaultColors = nameTextView.getTextColors();
      nameTextView.setTag(R.id.name_textview, defaultColors);
    }
    if(gate.isCloned()){
      nameTextView.setTextColor(defaultColors);
      actionImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.full_channel_icon));
    }else{
      nameTextView.setTextColor(context.getResources().getColor(R.color.dark_gray));
      actionImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.empty_channel_icon));
    }
  }

  /**
   * Lets the list hide the arrow by passing false.
   */
  public GateActionDto(ActionSolo gate, boolean pShowArrow)
  {
    super(gate);

    mShowArrow = pShowArrow;
  }

  @Override
  public int getViewType()
  {
    return 0;
  }
}
