/*
 * Applies and saves a user-chosen theme colour. applyRgbColor or applyHexColor stores the colour
 * as six hex digits under "color" in the "ThemeColors" preferences and then restarts the activity.
 * The constructor, run again when the activity is recreated, reads that value back, keeps it in
 * themeColor and sets the style resource named "T_" plus the hex digits.
 */
package it.cybenex.app.and;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import it.cybenex.app.and.open.R;

public class ThemeManager {

    public int themeColor;

    public ThemeManager(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ThemeColors", Context.MODE_PRIVATE);
        // "---" marks that no colour has been saved, in which case the current theme is left
        // unchanged.
        String hexColor = prefs.getString("color", "---");
        if (!"---".equals(hexColor)) {
            this.themeColor = Color.parseColor("#" + hexColor);
            // For a bright colour, AppTheme is applied first, and the colour style is then applied
            // over it.
            if (isDarkTheme()) context.setTheme(R.style.AppTheme);
            // getIdentifier returns 0 if no style with this name exists, so the stored hex must
            // match a defined T_ style.
            int resId = context.getResources().getIdentifier("T_" + hexColor, "style", context.getPackageName());
            context.setTheme(resId);
        }
    }

    private boolean isDarkTheme() {
        // Averages the three channels, e.g. (255+255+240)/3 = 250, which is above 210, so the
        // result is true.
        return (Color.red(themeColor) + Color.green(themeColor) + Color.blue(themeColor)) / 3 > 210;
    }

    public static void applyRgbColor(Activity activity, int red, int green, int blue) {
        // red / 15 is integer division, so Math.round has nothing to round and each channel drops
        // to a multiple of 15, e.g. 200 becomes 13*15 = 195.
        int r = (Math.round(red / 15) * 15);
        int g = (Math.round(green / 15) * 15);
        int b = (Math.round(blue / 15) * 15);
        // Color.rgb sets alpha to ff, so toHexString always gives eight digits, and substring(2)
        // removes the alpha: (195,0,30) gives "ffc3001e", which becomes "c3001e".
        String hex = Integer.toHexString(Color.rgb(r, g, b)).substring(2);

        SharedPreferences prefs = activity.getSharedPreferences("ThemeColors", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("color", hex);
        e.apply();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.recreate();
        } else {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    public static void applyHexColor(Activity activity, String hexColor) {
        // Expects "#rrggbb" and reads characters 1-2, 3-4 and 5-6 as hex, so "#C8641E" gives 200,
        // 100, 30. A shorter string throws.
        int r = Integer.valueOf(hexColor.substring(1, 3), 16);
        int g = Integer.valueOf(hexColor.substring(3, 5), 16);
        int b = Integer.valueOf(hexColor.substring(5, 7), 16);

        applyRgbColor(activity, r, g, b);
    }
}
