// Stands for the GIF decoding of android-gif-drawable (pl.droidsonroids.gif), whose native library
// exists only on devices: GifImageView and GifTextView ask GifViewUtils to load a GIF resource as an
// animated GifDrawable; here it declines, so the view falls back to its plain ImageView and shows the
// GIF file's first frame as Android's own decoder reads it.
package host.gif;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    /** Not loaded as an animation: the caller sets the resource the plain way. */
    @Implementation
    protected static boolean setResource(ImageView view, boolean source, int resId) {
        return false;
    }
}
