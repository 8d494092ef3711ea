/*
 * Builds and fills a list row for one AccessLog entry. createView inflates the dto_access_log
 * layout without a parent view, and bindView then fills that view. It writes the user name and the
 * phone line, annotated with whose number it is, followed by the access name, the formatted date
 * and a granted or denied icon. The phone annotation compares against the user held by
 * ControlUserStore, so that store must hold a user with a phone number before any row is bound.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.model.AccessLog;
import it.cybenex.app.and.open.R;

/**
 * List row for one access log entry: who used the access, which access it was, when, and whether
 * it was granted (Granted, OpenGranted or CloseGranted); any other state shows the denied icon.
 */
public class AccessLogDto extends AbstractDto<AccessLog>
{
  /**
   * Wraps the entry that bindView later reads through getItem().
   */
  public AccessLogDto(AccessLog accessLog)
  {
    super(accessLog);
  }

  @Override
  public View createView(Context context, ObjectListAdapter<AccessLog, AbstractDto<AccessLog>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_access_log, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<AccessLog, AbstractDto<AccessLog>> ObjectListAdapter)
  {
    // user
    TextView usernameTextView = (TextView)view.findViewById(R.id.username_textview);
    usernameTextView.setText(getItem().getUser().getUsername());

    // Numbers are compared ignoring case, and a match tags the phone with the share_you label; a
    // null store user or a null phone number on that user throws here.
    if(ControlUserStore.get().getUser().getPhoneNumber().equalsIgnoreCase(getItem().getUser().getPhoneNumber())){
      String phone = getItem().getUser().getPhoneNumber() +" ("+context.getString(R.string.share_you)+")";
      TextView phoneTextView = (TextView)view.findViewById(R.id.phone_textview);
      phoneTextView.setText(phone);

    }else{
      // For any other number, a non-null contact name goes in brackets; with no contact name the
      // share_unknown_number label is used instead.
      if(getItem().getContactName() != null) {
        String phone = getItem().getUser().getPhoneNumber() + " (" + getItem().getContactName() + ")";
        TextView phoneTextView = (TextView) view.findViewById(R.id.phone_textview);
        phoneTextView.setText(phone);
      }else{
        String phone = getItem().getUser().getPhoneNumber() + " ("+context.getString(R.string.share_unknown_number)+")";
        TextView phoneTextView = (TextView)view.findViewById(R.id.phone_textview);
        phoneTextView.setText(phone);
      }
    }

    // The access name is the base text; a nonzero link serial appends the share_with_link label in
    // brackets, while 0 leaves the name unchanged.
    String channelActionName = getItem().getAccessName();
    if(getItem().getLinkSerial() != 0 ){
      channelActionName = channelActionName + " ("+context.getString(R.string.share_with_link)+")";
    }
    TextView actionNameTextView = (TextView)view.findViewById(R.id.access_name_textview);
    actionNameTextView.setText(channelActionName);

    // access time
    DateFormat dateFormat = ControlApp.getDateFormat();
    // The stored date is turned into a Date with toDate() so the app-wide DateFormat from
    // ControlApp can format it.
    String dateString = dateFormat.format(getItem().getDate().toDate());
    TextView timeTextView = (TextView)view.findViewById(R.id.time_textview);
    timeTextView.setText(dateString);

    // state
    if(getItem().getState() == AccessLog.AccessState.Granted || getItem().getState() == AccessLog.AccessState.OpenGranted
        || getItem().getState() == AccessLog.AccessState.CloseGranted){
      ((ImageView)view.findViewById(R.id.icon_imageview)).setImageResource(R.drawable.access_granted);
    }else{
      ((ImageView)view.findViewById(R.id.icon_imageview)).setImageResource(R.drawable.access_denied);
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
