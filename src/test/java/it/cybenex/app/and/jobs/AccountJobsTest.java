package it.cybenex.app.and.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.internal.WebSignIn;
import com.google.gson.JsonObject;

import host.firebase.ShadowFirebaseMessaging;

import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.db.ShareDeviceLinkStore;
import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.registration.AppleAccountActivity;
import it.cybenex.app.and.ui.registration.CompleteUserActivity;
import it.cybenex.app.and.ui.registration.GoogleAccountActivity;
import it.cybenex.app.and.ui.registration.RegistrationAlternativeActivity;
import it.cybenex.app.and.ui.registration.RegistrationAlternativeSmsActivity;
import it.cybenex.app.and.ui.registration.RegistrationSmsActivity;
import it.cybenex.app.and.ui.registration.UserEmailPasswordActivity;
import it.cybenex.app.and.ui.registration.UserProfileActivity;

import java.time.Duration;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The e-mail and reverse-SMS way in, the profile, linked accounts, log out. */
public class AccountJobsTest extends DeviceJobTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private JsonObject cloudUser() {
        return hosts.cloud.user(PHONE);
    }

    /** Signed in by phone, the service's user made, as registration leaves it. */
    private UserProfileActivity profile() {
        signIn();
        ControlUser user = ControlUserStore.get().getUser();
        user.setUsername("Mario");
        registerOnCloud();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(app, UserProfileActivity.class)).setup().get();
        settle(300);
        return profile;
    }

    @Test
    public void emailAndReverseSmsWhenNoCodeArrives() {
        signIn();
        FirebaseAuth.getInstance().signOut();
        ControlUserStore.get().deleteUser();
        RegistrationSmsActivity sms = Robolectric.buildActivity(RegistrationSmsActivity.class,
                new Intent(app, RegistrationSmsActivity.class).putExtra("Extra_Number", PHONE).putExtra("Extra_Prefix", "+39")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        sms.findViewById(R.id.alternative_button).performClick();
        RegistrationAlternativeActivity alternative = next(RegistrationAlternativeActivity.class);
        type(alternative, R.id.email_edittext, "mario@example.com");
        type(alternative, R.id.password_edittext, "secret12");
        type(alternative, R.id.password2_edittext, "secret21");
        alternative.findViewById(R.id.confirm_button).performClick();
        ok();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        type(alternative, R.id.password2_edittext, "secret12");
        alternative.findViewById(R.id.confirm_button).performClick();
        settle(300);
        RegistrationAlternativeSmsActivity reverse = next(RegistrationAlternativeSmsActivity.class);
        reverse.findViewById(R.id.confirm_button).performClick();
        settle(300);
        Intent composer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, composer.getAction());
        // The user sends the prepared text from the phone to the service's number.
        assertTrue(hosts.cloud.receiveSms(PHONE, composer.getStringExtra("sms_body")));
        shadowOf(reverse).receiveResult(composer, Activity.RESULT_OK, null);
        ok();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle(500);
        CompleteUserActivity complete = next(CompleteUserActivity.class);
        type(complete, R.id.nickname_edittext, "Mario");
        complete.findViewById(R.id.confirm_button).performClick();
        settle(300);
        assertEquals("mario@example.com", cloudUser().get("email").getAsString());
        assertEquals("Mario", cloudUser().get("username").getAsString());
        assertEquals(cloudUser().get("uid").getAsString(), ControlUserStore.get().getUser().getUid());
    }

    @Test
    public void profileNicknameAndEmail() {
        UserProfileActivity profile = profile();
        assertEquals(PHONE, ((android.widget.TextView) profile.findViewById(R.id.number_textview)).getText().toString());
        type(profile, R.id.nickname_edittext, "");
        profile.findViewById(R.id.update_button).performClick();
        assertEquals(profile.getString(R.string.userprofile_nickname_invalid), dialog());
        ok();
        type(profile, R.id.nickname_edittext, "MarioR");
        type(profile, R.id.email_edittext, "mario@example.com");
        profile.findViewById(R.id.update_button).performClick();
        settle(300);
        assertEquals("MarioR", cloudUser().get("username").getAsString());
        assertEquals("mario@example.com", cloudUser().get("email").getAsString());
        assertEquals("MarioR", ControlUserStore.get().getUser().getUsername());
    }

    @Test
    public void linkGoogleAppleAndEmailThenUnlink() {
        UserProfileActivity profile = profile();
        shadowOf(profile).clickMenuItem(R.id.action_link_google);
        GoogleAccountActivity google = next(GoogleAccountActivity.class);
        google.findViewById(R.id.link_button).performClick();
        settle(200);
        // Google's own sign-in screen answers (the host's part).
        String idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"sub\":\"g-1\",\"email\":\"mario@gmail.com\"}".getBytes()) + ".sig";
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-1", idToken, "mario@gmail.com", "M", "M", "R", null, 9999999999L, "x", new HashSet<>());
        shadowOf(google).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        settle(300);
        assertEquals("mario@gmail.com", cloudUser().get("googleAccountEmail").getAsString());
        google.findViewById(R.id.unlink_button).performClick();
        settle(300);
        assertFalse(cloudUser().has("googleAccountEmail"));

        shadowOf(profile).clickMenuItem(R.id.action_link_apple);
        AppleAccountActivity apple = next(AppleAccountActivity.class);
        apple.findViewById(R.id.link_button).performClick(); // Apple's page closed without signing in
        settle(100);
        assertEquals(apple.getString(R.string.appleaccount_generic_error), dialog());
        WebSignIn.answer("apple.com", "apple-1", "mario@icloud.com");
        apple.findViewById(R.id.link_button).performClick();
        settle(300);
        assertEquals("mario@icloud.com", cloudUser().get("appleAccountEmail").getAsString());

        shadowOf(profile).clickMenuItem(R.id.action_email);
        UserEmailPasswordActivity email = next(UserEmailPasswordActivity.class);
        type(email, R.id.email_edittext, "mario@example.com");
        type(email, R.id.password_edittext, "secret12");
        type(email, R.id.password2_edittext, "secret21");
        email.findViewById(R.id.confirm_button).performClick();
        assertEquals(email.getString(R.string.useremailpassword_password_match_error), dialog());
        type(email, R.id.password2_edittext, "secret12");
        email.findViewById(R.id.confirm_button).performClick();
        settle(300);
        boolean linked = false;
        for (com.google.firebase.auth.UserInfo info : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
            linked |= "password".equals(info.getProviderId()) && "mario@example.com".equals(info.getEmail());
        }
        assertTrue(linked);
    }

    @Test
    public void logOutForgetsUserConfigurationAndTopics() {
        UserProfileActivity profile = profile();
        String uid = ControlUserStore.get().getUser().getUid();
        assertTrue(ShadowFirebaseMessaging.getTopics().contains("U_" + uid));
        // shares this user received, as the service's answers leave them
        Share share = new Share();
        share.setState(Share.State.New);
        ShareStore.get().setSharesReceived(app, new java.util.ArrayList<>(List.of(share)));
        ShareDeviceLinkStore.get().setSharesDeviceLinkReceived(app, new java.util.ArrayList<>(List.of(new ShareDeviceLink())));
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(profile.isFinishing());
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        ok();
        settle(200);
        assertTrue(profile.isFinishing());
        next(MainActivity.class);
        assertNull(ControlUserStore.get().getUser());
        assertFalse(OpenAppConfig.get(app).isConfigLoaded());
        assertFalse(ShadowFirebaseMessaging.getTopics().contains("U_" + uid));
        ShareStore.init(app);
        assertTrue(ShareStore.get().getSharesNew().isEmpty());
        assertTrue(ShareDeviceLinkStore.get().getSharesDeviceLink().isEmpty());
    }
}
