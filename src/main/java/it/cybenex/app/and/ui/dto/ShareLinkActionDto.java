/*
 * Renders one ControlAction in a share-by-link list using the same dto_gate_action layout as the
 * gate rows. The name is the action's own, and the icon is the full channel icon on every bind.
 * The arrow is shown or hidden by the flag passed to the constructor.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.open.R;

public class ShareLinkActionDto extends AbstractDto<ControlAction>
{
  /**
   * The true initializer is overwritten by the single constructor, so pShowArrow decides the final
   * value.
   */
  protected boolean mShowArrow = true;

  public ShareLinkActionDto(ControlAction controlAction, boolean pShowArrow)
  {
    super(controlAction);

    mShowArrow = pShowArrow;
  }

  @Override
  public View createView(Context context, ObjectListAdapter<ControlAction, AbstractDto<ControlAction>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_gate_action, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<ControlAction, AbstractDto<ControlAction>> ObjectListAdapter)
  {
    ControlAction controlAction = getItem();

    TextView nameTextView = (TextView)view.findViewById(R.id.name_textview);
    ImageView actionImageView = (ImageView)view.findViewById(R.id.action_imageview);

    View arrowImageView = view.findViewById(R.id.action_arrow_imageview);
    // Both visibility states are set on each bind, and GONE collapses the arrow's space.
    arrowImageView.setVisibility(mShowArrow?View.VISIBLE:View.GONE);

    String name = controlAction.getName();
    nameTextView.setText(name);
    // There is no cloned or empty state here, so the full channel icon is used for every action.
    actionImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.full_channel_icon));
  }

  @Override
  public int getViewType()
  {
    return 0;
  }
}
