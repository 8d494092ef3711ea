package it.cybenex.app.and.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import it.cybenex.app.and.ThemeAttrs;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.model.open.OpenAppConfiguration;

import org.joda.time.DateTime;

/**
 * Text view colored from the app configuration. The colors are cached across all instances.
 */
public class ControlTextView
  extends AppCompatTextView
{
  protected static DateTime configUpdatedAt;
  protected static int highlightColor;
  protected static int textColor;
  
  public ControlTextView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    applyStyle(paramContext, paramAttributeSet);
  }
  
  protected void applyStyle(Context paramContext, AttributeSet paramAttributeSet)
  {
    try
    {
      OpenAppConfiguration localOpenAppConfiguration = OpenAppConfig.get(paramContext).getConfig();
      // colors are reloaded only when the configuration has changed
      if ((configUpdatedAt == null) || (configUpdatedAt.isBefore(localOpenAppConfiguration.getUpdateAt())))
      {
        configUpdatedAt = localOpenAppConfiguration.getUpdateAt();
        highlightColor = Color.parseColor(OpenAppConfig.get(paramContext).getConfig().getTextHighlightColor());
        textColor = Color.parseColor(OpenAppConfig.get(paramContext).getConfig().getTextColor());
      }
      // Views built without an attribute set keep their default text color.
      if (paramAttributeSet != null)
      {
        // Index 0 of the accent attribute picks the highlight color over the normal text color. It
        // defaults to false.
        TypedArray localTypedArray = paramContext.getTheme().obtainStyledAttributes(paramAttributeSet, ThemeAttrs.accentColorAttr, 0, 0);
        boolean useAccentColor = localTypedArray.getBoolean(0, false);
        localTypedArray.recycle();
        int i;
        if (useAccentColor) {
          i = highlightColor;
        } else {
          i = textColor;
        }
        setTextColor(i);
      }
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
}
