/*
 * Text view that colors its text with the configuration's text color or highlight color, chosen
 * per view by a boolean theme attribute. The parsed colors are cached in statics. They are parsed
 * again only when the configuration's update time is newer than the cached one.
 */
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

public class ControlTextView
  extends AppCompatTextView
{
  protected static DateTime configUpdatedAt;
  protected static int highlightColor;
  protected static int textColor;
  
  public ControlTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    applyStyle(context, attrs);
  }
  
  protected void applyStyle(Context context, AttributeSet attrs)
  {
    try
    {
      OpenAppConfiguration config = OpenAppConfig.get(context).getConfig();
      // colors are reloaded only when the configuration has changed
      if ((configUpdatedAt == null) || (configUpdatedAt.isBefore(config.getUpdateAt())))
      {
        // Example: colors cached at time T1 and the config now updated at T2, later than T1, so
        // both colors are parsed again. If the update time is still T1, no parse happens.
        configUpdatedAt = config.getUpdateAt();
        highlightColor = Color.parseColor(OpenAppConfig.get(context).getConfig().getTextHighlightColor());
        textColor = Color.parseColor(OpenAppConfig.get(context).getConfig().getTextColor());
      }
      // Views created without attributes keep their default text color.
      if (attrs != null)
      {
        // Index 0 of ThemeAttrs.accentColorAttr, false when the attribute is absent, selects the
        // highlight color.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ThemeAttrs.accentColorAttr, 0, 0);
        boolean useAccentColor = typedArray.getBoolean(0, false);
        typedArray.recycle();
        int color;
        if (useAccentColor) {
          color = highlightColor;
        } else {
          color = textColor;
        }
        setTextColor(color);
      }
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
