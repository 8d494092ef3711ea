/*
 * Text-view button with a rounded background built from the app configuration's primary and accent
 * colors, and a gray look when disabled. The background is built once into a static
 * StateListDrawable, and each button gets its own mutated copy. clearCache drops the cached
 * drawable so the next button built reads the colors again.
 */
package it.cybenex.app.and.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.model.open.OpenAppConfiguration;
import it.cybenex.app.and.open.R;

public class ControlButton
  extends AppCompatTextView
{
  // shared by all buttons until clearCache() is called
  protected static StateListDrawable cachedBackground;
  
  public ControlButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    applyBackground(context);
  }
  
  public static void clearCache()
  {
    cachedBackground = null;
  }
  
  /**
   * Scales by densityDpi over the 160 dpi baseline. At 480 dpi, 4 dp gives 4 * 3 = 12 px,
   * truncated toward zero.
   */
  public int dpToPx(float dp)
  {
    return (int)(dp * (getResources().getDisplayMetrics().densityDpi / 160.0F));
  }
  
  protected void applyBackground(Context context)
  {
    try
    {
      if (cachedBackground == null)
      {
        OpenAppConfiguration config = OpenAppConfig.get(context).getConfig();
        String primaryColor = config.getPrimaryColor();
        String accentColor = config.getAccentColor();
        // The radius comes from the first button that builds the cache and is reused by every
        // later button.
        int radius = dpToPx(4.0F);
        GradientDrawable disabledDrawable = new GradientDrawable();
        disabledDrawable.setShape(GradientDrawable.RECTANGLE);
        // The eight values are the x and y radii of the four corners, all equal here.
        float[] radii = new float[8];
        float f = radius;
        radii[0] = f;
        radii[1] = f;
        radii[2] = f;
        radii[3] = f;
        radii[4] = f;
        radii[5] = f;
        radii[6] = f;
        radii[7] = f;
        disabledDrawable.setCornerRadii(radii);
        disabledDrawable.setColor(getResources().getColor(R.color.medium_gray));
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);
        pressedDrawable.setCornerRadii(new float[] { f, f, f, f, f, f, f, f });
        pressedDrawable.setColor(Color.parseColor(accentColor));
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setCornerRadii(new float[] { f, f, f, f, f, f, f, f });
        normalDrawable.setColor(Color.parseColor(primaryColor));
        cachedBackground = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches. Disabled therefore wins over
        // pressed; after that, not pressed maps to the normal color, pressed to the accent color,
        // and the empty set is the fallback.
        cachedBackground.addState(new int[] { -android.R.attr.state_enabled }, disabledDrawable);
        cachedBackground.addState(new int[] { -android.R.attr.state_pressed }, normalDrawable);
        cachedBackground.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        cachedBackground.addState(new int[0], normalDrawable);
      }
      // mutate gives this button its own drawable state, so pressing one button does not change
      // others built from the same cache.
      setBackground(cachedBackground.getConstantState().newDrawable(getResources()).mutate());
    }
    catch (Exception e)
    {
      // Errors, such as a color string that Color.parseColor rejects, leave the button with its
      // default background.
      e.printStackTrace();
    }
  }
}
