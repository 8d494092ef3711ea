/*
 * The primary and accent theme colour attributes, each wrapped in a one-element array.
 */
package it.cybenex.app.and;

import it.cybenex.app.and.open.R;

public final class ThemeAttrs {

    public static final int[] primaryColorAttr = new int[] { R.attr.primaryColorAttr };
    public static final int[] accentColorAttr = new int[] { R.attr.accentColorAttr };

}
