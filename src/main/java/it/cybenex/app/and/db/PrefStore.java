/*
 * Wraps one private SharedPreferences file that holds two boolean flags, installation created and
 * terms accepted. Each flag reads as false by default and is written with a synchronous commit.
 */
package it.cybenex.app.and.db;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {

    protected SharedPreferences mSharedPref;


    /**
     * Every construction copies a true TERMS_ACCEPTED flag from the older preferences file into
     * the current one. A false or absent old flag changes nothing.
     */
    public PrefStore(Context context) {

        final String TERMS_NAME = "it.cybenex.app.and.terms";
        final String NAME = "it.cybenex.app.and.open.terms";

        SharedPreferences oldTermsPref = context.getSharedPreferences(TERMS_NAME,Context.MODE_PRIVATE);

        mSharedPref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);


        if (oldTermsPref.getBoolean("TERMS_ACCEPTED", false)) {
            setTermsAccepted(true);
        }

    }

    public boolean isInstallationCreated() {
        return mSharedPref.getBoolean("INSTALLATION_CREATED", false);
    }

    public boolean isTermsAccepted() {
        return mSharedPref.getBoolean("TERMS_ACCEPTED", false);
    }

    public void setInstallationCreated(boolean value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("INSTALLATION_CREATED", value);
        editor.commit();
    }

    public void setTermsAccepted(boolean value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("TERMS_ACCEPTED", value);
        editor.commit();
    }

}
