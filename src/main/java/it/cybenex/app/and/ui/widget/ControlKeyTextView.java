/*
 * Key-style text view whose background turns the configuration's dark primary color while pressed.
 * Otherwise it shows the primary color or white, chosen by a boolean theme attribute. Colors are
 * parsed from the app configuration and held in static fields shared by all instances.
 */
package it.cybenex.app.and.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import it.cybenex.app.and.ThemeAttrs;
import it.cybenex.app.and.model.open.OpenAppConfig;

public class ControlKeyTextView
  extends AppCompatTextView
{
  protected static int primaryColor;
  protected static int primaryDarkColor;
  protected static int textColor;
  protected static int textHighlightColor;
  
  public ControlKeyTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    applyStyle(context, attrs);
  }
  
  protected void applyStyle(Context context, AttributeSet attrs)
  {
    try
    {
      // Text colors load only while both statics still hold their default 0, so they are read once
      // and then reused.
      if ((textColor == 0) && (textHighlightColor == 0))
      {
        textHighlightColor = Color.parseColor(OpenAppConfig.get(context).getConfig().getTextHighlightColor());
        textColor = Color.parseColor(OpenAppConfig.get(context).getConfig().getTextColor());
      }
      // Without attributes no background is set and the view keeps its default.
      if (attrs != null)
      {
        // Reads the single boolean at index 0 of ThemeAttrs.primaryColorAttr, which is false when
        // unset; the array is recycled right after.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ThemeAttrs.primaryColorAttr, 0, 0);
        boolean usePrimaryColor = typedArray.getBoolean(0, false);
        typedArray.recycle();
        // Unlike the text colors above, the primary colors are parsed again for every instance
        // built with attributes.
        primaryColor = Color.parseColor(OpenAppConfig.get(context).getConfig().getPrimaryColor());
        primaryDarkColor = Color.parseColor(OpenAppConfig.get(context).getConfig().getPrimaryDarkColor());
        if (usePrimaryColor)
        {
          StateListDrawable background = new StateListDrawable();
          background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(primaryDarkColor));
          background.addState(new int[0], new ColorDrawable(primaryColor));
          setBackground(background);
          return;
        }
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(primaryDarkColor));
        background.addState(new int[0], new ColorDrawable(Color.WHITE));
        setBackground(background);
        return;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
