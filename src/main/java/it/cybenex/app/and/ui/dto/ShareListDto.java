/*
 * Renders one Share as a row with the recipient's name, the recipient's phone with an annotation
 * and the names of the shared actions. The phone is compared with the user held by
 * ControlUserStore, so a share sent to that user's own number gets the share_you label. Other
 * numbers get the stored local name or the share_unknown_number label. The action names come from
 * the share itself through getActionsNames(context).
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.open.R;

public class ShareListDto extends AbstractDto<Share>
{
  public ShareListDto(Share share)
  {
    super(share);
  }

  @Override
  public View createView(Context context, ObjectListAdapter<Share, AbstractDto<Share>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_share_token, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<Share, AbstractDto<Share>> ObjectListAdapter)
  {
    Share share = getItem();

    TextView nameTextView = (TextView)view.findViewById(R.id.name_textview);
    // A share still waiting for its user shows a placeholder. Otherwise the username appears only
    // when a destination user is set, and with none the name view is cleared.
    if(share.getState() == Share.State.WaitingUser){
      nameTextView.setText(context.getString(R.string.share_waiting_user));
    }else{
      if(getItem().getDestinationUser() != null) {
        nameTextView.setText(share.getDestinationUser().getUsername());
      }else{
        nameTextView.setText("");
      }
    }

    TextView phoneTextView = (TextView)view.findViewById(R.id.phone_textview);

    // equalsIgnoreCase with a null destination number returns false, so such a share falls to the
    // branches below; a null store user or a null phone number on that user throws.
    if(ControlUserStore.get().getUser().getPhoneNumber().equalsIgnoreCase(share.getDestinationPhoneNumber())){
      String phone = share.getDestinationPhoneNumber() +" ("+context.getString(R.string.share_you)+")";
      phoneTextView.setText(phone);
    }else {
      // A non-null local name goes in brackets, so local name Office gives "<number> (Office)"; a
      // null name picks the unknown label instead.
      if(share.getDestinationLocalName() != null) {
        String phone = share.getDestinationPhoneNumber() + " (" + share.getDestinationLocalName() + ")";
        phoneTextView.setText(phone);
      }else{
        String phone = share.getDestinationPhoneNumber() + " ("+context.getString(R.string.share_unknown_number)+")";
        phoneTextView.setText(phone);
      }
    }

    TextView actionTextView = (TextView)view.findViewById(R.id.actions_textview);
    actionTextView.setText(share.getActionsNames(context));
  }

  @Override
  public int getViewType()
  {
    return 0;
  }
}
