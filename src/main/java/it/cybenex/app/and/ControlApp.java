package it.cybenex.app.and;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import it.cybenex.app.and.db.AccessesStore;
import it.cybenex.app.and.db.VinciShareStore;

import java.security.Security;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The application: the date and time formats the screens show, the SpongyCastle provider ("SC")
 * that SecurityHelper asks for, and the stores that no screen initialises.
 */
public class ControlApp extends Application {

    static {
        // Added last: SecurityHelper always names "SC", and the platform providers keep serving the rest.
        Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Firebase project comes from res/values/firebase.xml (FirebaseOptions.fromResource).
        FirebaseApp.initializeApp(this);
        // Read through get() by VinciShareHelper and AccessLogger, which never call init.
        VinciShareStore.init(this);
        AccessesStore.init(this);
    }

    /**
     * Parses the dates the cloud sends as text in push data (e.g. a share's expirationDate): the
     * same ISO-8601 form with offset that DateTimeSerializer writes, e.g. 2025-03-01T00:00:00.000+01:00.
     */
    public static DateFormat getCloudDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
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
