/*
 * Runs NetworkController end to end against the cloud host. signIn completes Firebase phone
 * sign-in with the code the host issued, register then adds the cloud user, and Result records
 * each answer while its await drives the main looper until the answer arrives. The tests check
 * three things: a user reads back, a share addressed to another phone shows up in that phone's
 * getMyShares with its fields intact, and an error answer reaches onError.
 */
package it.cybenex.app.and.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import it.cybenex.app.and.JobTest;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.Share;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.Test;

/** The cloud client as the screens call it, against the cloud stand-in. */
public class NetworkControllerTest extends JobTest {

    /** What a listener got; the test waits for it. */
    public static class Result<T> implements NetworkController.OnResultNetworkListener<T> {
        /**
         * value stays null on error. done is set by both callbacks, so await ends either way.
         */
        public T value;
        public boolean done, error;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError() {
            error = true;
            done = true;
        }

        /** Lets the main looper run until the answer came. */
        public Result<T> await() throws InterruptedException {
            // Real 20 ms sleeps between idles give answers from other threads time to arrive; 250
            // rounds make about 5 s.
            for (int i = 0; i < 250 && !done; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Fails the test if neither callback ran.
            assertTrue("no answer", done);
            return this;
        }
    }

    /** Signs the phone in with the code the Auth stand-in sent, as RegistrationSmsActivity does. */
    public static FirebaseUser signIn(String phone) {
        // An array, so the anonymous callback can write the id.
        final String[] verificationId = new String[1];
        // The timeout is given in milliseconds: 50 s.
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phone).setTimeout(50_000L, TimeUnit.MILLISECONDS)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }
                }).build());
        // Idling runs onCodeSent; without it verificationId[0] would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        // The code is looked up for the same phone with PhoneAuthProvider.lastCodeFor. The sign-in
        // task is not waited for before getCurrentUser is read.
        FirebaseAuth.getInstance().signInWithCredential(
                PhoneAuthProvider.getCredential(verificationId[0], PhoneAuthProvider.lastCodeFor(phone)));
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /** Signs the phone in and makes its cloud user, as the registration chain does. */
    public static ControlUser register(String phone, String username) throws InterruptedException {
        FirebaseUser firebaseUser = signIn(phone);
        // The country prefix is the first three characters, "+39" for "+393331112222".
        ControlUser user = ControlUser.fromFirebaseUser(firebaseUser, phone.substring(0, 3));
        user.setUsername(username);
        Result<ControlUser> created = new Result<>();
        NetworkController.get().createUpdateUserFromFirebase(firebaseUser.getUid(), user, created);
        return created.await().value;
    }

    @Test
    public void userIsCreatedAndReadBack() throws Exception {
        ControlUser created = register("+393331112222", "Anna");

        Result<ControlUser> me = new Result<>();
        NetworkController.get().me(me);
        me.await();
        assertEquals(created.getUid(), me.value.getUid());
        assertEquals("Anna", me.value.getUsername());
        assertEquals("+393331112222", me.value.getPhoneNumber());
        // Checks the cloud host's own record too, not only what the client parsed.
        assertEquals("Anna", hosts.cloud.user("+393331112222").get("username").getAsString());
    }

    @Test
    public void shareForAnotherPhoneIsFoundByIt() throws Exception {
        ControlUser creator = register("+393331112222", "Anna");
        // A 32-byte token that is non-zero at one byte, so the round trip below is compared byte
        // for byte.
        byte[] token = new byte[32];
        token[3] = 42;
        DateTime start = new DateTime(2030, 3, 1, 8, 30);
        Share share = new Share();
        share.setDeviceSerial(42);
        share.setShareTokenRaw(token);
        share.setStartDate(start);
        share.setExpirationDate(start.plusDays(2));
        share.setCreatorUid(creator.getUid());
        share.setDestinationPhoneNumber("+393334445555");
        Result<Boolean> sent = new Result<>();
        NetworkController.get().createShare(share, sent);
        assertEquals(Boolean.TRUE, sent.await().value);

        // Registering the destination phone switches the signed-in user, so getMyShares below runs
        // as that phone.
        register("+393334445555", "Bruno");
        Result<List<Share>> found = new Result<>();
        NetworkController.get().getMyShares(found);
        assertEquals(1, found.await().value.size());
        Share received = found.value.get(0);
        assertEquals(42, received.getDeviceSerial());
        assertArrayEquals(token, received.getShareTokenRaw());
        // Compared as millis, so only the instant must match, not the time zone.
        assertEquals(start.getMillis(), received.getStartDate().getMillis());
        // The creator comes back as a user object carrying the creator's username.
        assertEquals("Anna", received.getCreatorUser().getUsername());
        assertEquals(Share.State.New, received.getState());
    }

    @Test
    public void errorStatusReachesOnError() throws Exception {
        // Signed in to Firebase, but unknown to the cloud: it answers 404.
        signIn("+393336667777");
        // The phone is signed in to Firebase but has no cloud user, so the me call is answered
        // with an error.
        Result<ControlUser> me = new Result<>();
        NetworkController.get().me(me);
        assertTrue(me.await().error);
        assertNull(me.value);
    }
}
