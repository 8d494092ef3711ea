/*
 * Renders a Contact as a row with a name, a phone number and a check mark. createView inflates
 * dto_contact, and bindView copies the name and phone into their text views. It then picks the
 * btn_check_on or btn_check_off drawable from the contact's selected flag.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.Contact;
import it.cybenex.app.and.open.R;

public class ContactDto extends AbstractDto<Contact>
{
  public ContactDto(Contact contact)
  {
    super(contact);
  }

  @Override
  public View createView(Context context, ObjectListAdapter<Contact, AbstractDto<Contact>> ObjectListAdapter)
  {
    return LayoutInflater.from(context).inflate(R.layout.dto_contact, null);
  }

  @Override
  public void bindView(Context context, View view, ObjectListAdapter<Contact, AbstractDto<Contact>> ObjectListAdapter)
  {
    TextView nameTextView = (TextView)view.findViewById(R.id.name_textview);
    nameTextView.setText(getItem().getName());

    TextView phoneTextView = (TextView)view.findViewById(R.id.phone_textview);
    phoneTextView.setText(getItem().getPhone());

    ImageView checkImageView = (ImageView)view.findViewById(R.id.check_imageview);
    // Both branches set an image, so the check mark matches the current isSelected value and never
    // keeps what the view showed before.
    checkImageView.setImageResource(getItem().isSelected()?R.drawable.btn_check_on:R.drawable.btn_check_off);
  }

  @Override
  public int getViewType()
  {
    return 0;
  }
}
