/*
 * Week-day picker made of seven toggle views, Monday to Sunday, whose selected states map to the
 * low seven bits of a byte. Taps toggle a day only while editable is true. setMask applies a byte
 * to the views in a posted Runnable, and getMask reads the views back into a byte. getMaskString
 * gives that byte as a seven-character binary string.
 */
package it.cybenex.app.and.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.cybenex.app.and.open.R;

import java.util.ArrayList;
import java.util.List;

public class DaysSelector
  extends LinearLayout
{
  protected View dayContainer;
  /**
   * False by default, so the days are read-only until setEditable(true) is called.
   */
  protected boolean editable;
  /**
   * Filled in Monday to Sunday order during inflation.
   */
  private final List<View> dayViews = new ArrayList();
  
  public DaysSelector(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    inflateDays(paramContext);
  }
  
  private void inflateDays(Context paramContext)
  {
    dayContainer = LayoutInflater.from(paramContext).inflate(R.layout.widget_days, this, false);
    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
    addView(dayContainer, new LinearLayout.LayoutParams(-1, -2));
    View localView = dayContainer.findViewById(R.id.monday_view);
    dayViews.add(localView);
    localView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        if (editable) {
          // XOR with true flips the state, so a selected day becomes unselected and the reverse.
          paramAnonymousView.setSelected(paramAnonymousView.isSelected() ^ true);
        }
      }
    });
    localView = dayContainer.findViewById(R.id.tuesday_view);
    dayViews.add(localView);
    localView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        if (editable) {
          paramAnonymousView.setSelected(paramAnonymousView.isSelected() ^ true);
        }
      }
    });
    localView = dayContainer.findViewById(R.id.wednesday_view);
    dayViews.add(localView);
    localView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        if (editable) {
          paramAnonymousView.setSelected(paramAnonymousView.isSelected() ^ true);
        }
      }
    });
    localView = dayContainer.findViewById(R.id.thursday_view);
    dayViews.add(localView);
    localView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        if (editable) {
          paramAnonymousView.setSelected(paramAnonymousView.isSelected() ^ true);
        }
      }
    });
    localView = dayContainer.findViewById(R.id.friday_view);
    dayViews.add(localView);
    localView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        if (editable) {
          paramAnonymousView.setSelected(paramAnonymousView.isSelected() ^ true);
        }
      }
    });
    localView = dayContainer.findViewById(R.id.saturday_view);
    dayViews.add(localView);
    localView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        if (editable) {
          paramAnonymousView.setSelected(paramAnonymousView.isSelected() ^ true);
        }
      }
    });
    localView = dayContainer.findViewById(R.id.sunday_view);
    dayViews.add(localView);
    localView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        if (editable) {
          paramAnonymousView.setSelected(paramAnonymousView.isSelected() ^ true);
        }
      }
    });
  }
  
  // bit 0 is Monday, bit 6 is Sunday
  public byte getMask()
  {
    // Example: Monday, Wednesday and Sunday selected give 1 | 4 | 64 = 69.
    byte b;
    if (dayContainer.findViewById(R.id.monday_view).isSelected()) {
      b = 1;
    } else {
      b = 0;
    }
    if (dayContainer.findViewById(R.id.tuesday_view).isSelected()) {
      b |= 0x2;
    }
    if (dayContainer.findViewById(R.id.wednesday_view).isSelected()) {
      b |= 0x4;
    }
    if (dayContainer.findViewById(R.id.thursday_view).isSelected()) {
      b |= 0x8;
    }
    if (dayContainer.findViewById(R.id.friday_view).isSelected()) {
      b |= 0x10;
    }
    if (dayContainer.findViewById(R.id.saturday_view).isSelected()) {
      b |= 0x20;
    }
    // The highest bit used is 0x40, so the byte stays positive.
    return dayContainer.findViewById(R.id.sunday_view).isSelected() ? (byte)(b | 0x40) : b;
  }
  
  public String getMaskString()
  {
    String str;
    // Left-pads with zeros to seven digits, putting Sunday first and Monday last. Only Monday
    // selected gives 1, padded to 0000001, and the mask 69 gives 1000101.
    for (str = Integer.toBinaryString(getMask()); str.length() < 7; str = "0" + str) {}
    return str;
  }
  
  public void setEditable(boolean paramBoolean)
  {
    // Affects taps only; setMask changes the days whether or not the view is editable.
    editable = paramBoolean;
  }
  
  public void setMask(final byte paramByte)
  {
    // The selection is applied later on the UI thread, so getMask called right after setMask still
    // returns the previous selection.
    post(new Runnable()
    {
      @Override
      public void run()
      {
        // Each test checks one bit. A mask of 0 clears every day, and bits above 0x40 are ignored.
        dayContainer.findViewById(R.id.monday_view).setSelected((paramByte & 0x1) == 1);
        dayContainer.findViewById(R.id.tuesday_view).setSelected((paramByte & 0x2) == 2);
        dayContainer.findViewById(R.id.wednesday_view).setSelected((paramByte & 0x4) == 4);
        dayContainer.findViewById(R.id.thursday_view).setSelected((paramByte & 0x8) == 8);
        dayContainer.findViewById(R.id.friday_view).setSelected((paramByte & 0x10) == 16);
        dayContainer.findViewById(R.id.saturday_view).setSelected((paramByte & 0x20) == 32);
        dayContainer.findViewById(R.id.sunday_view).setSelected((paramByte & 0x40) == 64);
      }
    });
  }
}
