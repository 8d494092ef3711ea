/*
 * Text view for a password character that hides its text until revealed. When hidden, the text is
 * transparent over a light gray background that turns dark primary when selected. When revealed,
 * the text is black on a transparent background, and setRevealed switches between the two and
 * restyles.
 */
package it.cybenex.app.and.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.open.R;

public class ControlPswTextView
  extends AppCompatTextView
{
  protected static int primaryDarkColor;
  /**
   * Starts hidden, so the constructor styles the view in hidden mode.
   */
  protected boolean revealed = false;
  
  public ControlPswTextView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    applyStyle(paramContext, paramAttributeSet);
  }
  
  protected void applyStyle(Context paramContext, AttributeSet paramAttributeSet)
  {
    try
    {
      if (revealed)
      {
        setTextColor(paramContext.getResources().getColor(R.color.black));
        setBackgroundColor(paramContext.getResources().getColor(android.R.color.transparent));
        return;
      }
      setTextColor(paramContext.getResources().getColor(android.R.color.transparent));
      Color.parseColor(OpenAppConfig.get(paramContext).getConfig().getPrimaryColor());
      // Shared by all instances and overwritten each time a view is styled in hidden mode.
      primaryDarkColor = Color.parseColor(OpenAppConfig.get(paramContext).getConfig().getPrimaryDarkColor());
      StateListDrawable localStateListDrawable = new StateListDrawable();
      localStateListDrawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(primaryDarkColor));
      localStateListDrawable.addState(new int[0], new ColorDrawable(Color.LTGRAY));
      setBackground(localStateListDrawable);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  public void setRevealed(Context paramContext, boolean paramBoolean)
  {
    revealed = paramBoolean;
    // applyStyle does not read the attributes, so null is passed.
    applyStyle(paramContext, null);
  }
}
