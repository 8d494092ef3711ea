package it.cybenex.app.and;

import android.app.Application;

import java.security.Security;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The application: the date and time formats the screens show, and the SpongyCastle provider
 * ("SC") that SecurityHelper asks for.
 */
public class ControlApp extends Application {

    static {
        Security.insertProviderAt(new org.spongycastle.jce.provider.BouncyCastleProvider(), 1);
    }

    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    }

    public static DateFormat getTimeFormat() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
    }
}
