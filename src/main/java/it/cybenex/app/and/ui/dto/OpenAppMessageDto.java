/*
 * Shows an OpenAppMessage as a row with a title and a message body: it inflates
 * dto_open_app_message and copies the two strings into title_textview and message_textview.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.open.OpenAppMessage;
import it.cybenex.app.and.open.R;

public class OpenAppMessageDto extends AbstractDto<OpenAppMessage>
{
  public OpenAppMessageDto(OpenAppMessage value)
  {
    super(value);
  }

  @Override
  public View createView(Context context, ObjectListAdapter<OpenAppMessage, AbstractDto<OpenAppMessage>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_open_app_message, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<OpenAppMessage, AbstractDto<OpenAppMessage>> ObjectListAdapter)
  {
    // tv and num are reused for both fields: num holds the title here and the message text below.
    TextView tv = (TextView)view.findViewById(R.id.title_textview);
    String num = getItem().getTitle();
    tv.setText(num);

    tv = (TextView)view.findViewById(R.id.message_textview);
    num = getItem().getMessage();
    tv.setText(num);
  }

  @Override
  public int getViewType()
  {
    return 0;
  }
}
