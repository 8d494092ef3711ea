package it.cybenex.app.and.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void termsFlagIsStoredAndCarriedOverFromTheOlderFile() {
        PrefStore store = new PrefStore(context);
        assertFalse(store.isTermsAccepted());
        store.setTermsAccepted(true);
        assertTrue(new PrefStore(context).isTermsAccepted());

        context.getSharedPreferences("it.cybenex.app.and.open.terms", 0).edit().clear().commit();
        context.getSharedPreferences("it.cybenex.app.and.terms", 0).edit()
                .putBoolean("TERMS_ACCEPTED", true).commit();
        assertTrue(new PrefStore(context).isTermsAccepted());
    }
}
