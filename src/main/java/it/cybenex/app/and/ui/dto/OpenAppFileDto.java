/*
 * Shows an OpenAppFile as a row with a title and a description: it inflates dto_open_app_file and
 * copies the two strings into title_textview and description_textview.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.open.OpenAppFile;
import it.cybenex.app.and.open.R;

public class OpenAppFileDto extends AbstractDto<OpenAppFile>
{
  public OpenAppFileDto(OpenAppFile value)
  {
    super(value);
  }

  @Override
  public View createView(Context context, ObjectListAdapter<OpenAppFile, AbstractDto<OpenAppFile>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_open_app_file, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<OpenAppFile, AbstractDto<OpenAppFile>> ObjectListAdapter)
  {
    // tv and num are reused for both fields: num holds the title here and the description below.
    TextView tv = (TextView)view.findViewById(R.id.title_textview);
    String num = getItem().getTitle();
    tv.setText(num);

    tv = (TextView)view.findViewById(R.id.description_textview);
    num = getItem().getDescription();
    tv.setText(num);
  }

  @Override
  public int getViewType()
  {
    return 0;
  }
}
