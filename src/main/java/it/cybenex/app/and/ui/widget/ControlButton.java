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

/**
 * Button whose rounded background colors come from the app configuration.
 */
public class ControlButton
  extends AppCompatTextView
{
  // shared by all buttons until clearCache() is called
  protected static StateListDrawable cachedBackground;
  
  public ControlButton(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    applyBackground(paramContext);
  }
  
  public static void clearCache()
  {
    cachedBackground = null;
  }
  
  /**
   * Example: 4 dp at 480 dpi is 4 × 3 = 12 px.
   */
  public int dpToPx(float paramFloat)
  {
    return (int)(paramFloat * (getResources().getDisplayMetrics().densityDpi / 160.0F));
  }
  
  protected void applyBackground(Context paramContext)
  {
    try
    {
      // Built once from the first context's configuration. Later color changes show only after
      // clearCache. If parsing a color throws, nothing is cached and the next button tries again.
      if (cachedBackground == null)
      {
        OpenAppConfiguration localOpenAppConfiguration = OpenAppConfig.get(paramContext).getConfig();
        String str2 = localOpenAppConfiguration.getPrimaryColor();
        String str1 = localOpenAppConfiguration.getAccentColor();
        int i = dpToPx(4.0F);
        GradientDrawable localGradientDrawable = new GradientDrawable();
        localGradientDrawable.setShape(0);
        float[] arrayOfFloat = new float[8];
        float f = i;
        arrayOfFloat[0] = f;
        arrayOfFloat[1] = f;
        arrayOfFloat[2] = f;
        arrayOfFloat[3] = f;
        arrayOfFloat[4] = f;
        arrayOfFloat[5] = f;
        arrayOfFloat[6] = f;
        arrayOfFloat[7] = f;
        localGradientDrawable.setCornerRadii(arrayOfFloat);
        localGradientDrawable.setColor(getResources().getColor(R.color.medium_gray));
        GradientDrawable localGradientDrawable1 = new GradientDrawable();
        localGradientDrawable1.setShape(0);
        localGradientDrawable1.setCornerRadii(new float[] { f, f, f, f, f, f, f, f });
        localGradientDrawable1.setColor(Color.parseColor(str1));
        GradientDrawable localGradientDrawable2 = new GradientDrawable();
        localGradientDrawable2.setShape(0);
        localGradientDrawable2.setCornerRadii(new float[] { f, f, f, f, f, f, f, f });
        localGradientDrawable2.setColor(Color.parseColor(str2));
        cachedBackground = new StateListDrawable();
        // A state list uses the first entry that matches. Disabled is checked first, so a disabled
        // button stays gray even while pressed. Unpressed uses the primary color and pressed uses
        // the accent color, with the last entry as a catch-all.
        cachedBackground.addState(new int[] { -android.R.attr.state_enabled }, localGradientDrawable);
        cachedBackground.addState(new int[] { -android.R.attr.state_pressed }, localGradientDrawable2);
        cachedBackground.addState(new int[] { android.R.attr.state_pressed }, localGradientDrawable1);
        cachedBackground.addState(new int[0], localGradientDrawable2);
      }
      setBackground(cachedBackground.getConstantState().newDrawable(getResources()).mutate());
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
}
