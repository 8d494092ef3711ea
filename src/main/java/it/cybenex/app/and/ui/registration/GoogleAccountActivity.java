/*
 * Lets the signed-in Firebase user link or unlink a Google identity and mirrors the result to the
 * backend. Linking takes two steps. signInWithGoogle signs out of the Google client and launches
 * the sign-in intent; onActivityResult then reads the chosen account and hands it to linkGoogle,
 * which turns its ID token into a Firebase credential and links it. On success the "google.com"
 * entry's uid and email go through saveGoogleAccount to NetworkController, the returned
 * ControlUser is stored and the view is refreshed. Unlinking sends nulls down the same path, and
 * each onResume reloads the Firebase user before refreshView toggles the buttons.
 */
package it.cybenex.app.and.ui.registration;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;

public class GoogleAccountActivity extends DeviceActivity {
    /**
     * Request code that pairs the startActivityForResult call in signInWithGoogle with the branch
     * in onActivityResult. Results with other codes are passed to super and otherwise ignored.
     */
    private static final int RC_SIGN_IN= 9001;
    protected FirebaseAuth auth;
    /**
     * Rebuilt on every signInWithGoogle call. The sign-out callback reads this field to obtain the
     * sign-in intent.
     */
    protected GoogleSignInClient signInClient;
    protected boolean linked;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult with ApiException.class rethrows a failed sign-in as ApiException.
                // That case is caught below and shown as the generic error, so linkGoogle runs
                // only with a signed-in account.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                linkGoogle(account);
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                DialogHelper.showMessage(GoogleAccountActivity.this, getString(R.string.googleaccount_generic_error), null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_google_account);
        setTitle(R.string.googleaccount_title);

        setupToolbar();

        auth = FirebaseAuth.getInstance();

        findViewById(R.id.link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInWithGoogle();
            }
        });

        findViewById(R.id.unlink_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unlinkGoogle();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ControlUserStore.init(this);
        reloadAccountState();
    }

    protected void linkGoogle(GoogleSignInAccount account) {
        // The credential is built from the ID token alone; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);

        // Attaches the Google credential to the current Firebase user instead of signing in as a
        // separate user.
        auth.getCurrentUser().linkWithCredential(credential)
                .addOnCompleteListener(GoogleAccountActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Picks the Google entry among the linked providers so the Google-side
                            // uid and email are saved. If none is found, nothing is sent.
                            for (UserInfo user : task.getResult().getUser().getProviderData()) {
                                if (user.getProviderId().equals("google.com")) {
                                    saveGoogleAccount(user.getUid(), user.getEmail());
                                    break;
                                }
                            }

                        } else {
                            // A collision means this Google account already belongs to another
                            // Firebase user, so a specific message is shown. Any other failure
                            // gets the generic one.
                            if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                                DialogHelper.showMessage(GoogleAccountActivity.this, getString(R.string.googleaccount_already_used), null);
                            } else {
                                DialogHelper.showMessage(GoogleAccountActivity.this, getString(R.string.googleaccount_generic_error), null);
                            }
                        }
                    }
                });
    }

    protected void signInWithGoogle() {

        // The ID token requested here is what linkGoogle needs to build the Firebase credential.
        // Email and id are requested so the linked provider entry carries them.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestId()
                .build();

        signInClient = GoogleSignIn.getClient(this, gso);
        // Signing out first clears the previously chosen account, so the sign-in intent lets the
        // user pick again. The intent is launched when sign-out completes, whether or not sign-out
        // succeeded.
        signInClient.signOut().addOnCompleteListener(GoogleAccountActivity.this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Intent signInIntent = signInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
    }

    protected void reloadAccountState() {

        // Dismissed in the completion callback on both success and failure.
        final Dialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.googleaccount_loading));

        // Reloading fetches the current provider list from the server before refreshView reads it.
        auth.getCurrentUser().reload()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        progressDialog.dismiss();
                        if (task.isSuccessful()) {
                            refreshView();
                        } else {
                            DialogHelper.showMessage(GoogleAccountActivity.this, getString(R.string.appleaccount_network_error), null);
                        }
                    }
                });
    }

    protected void unlinkGoogle() {

        // On success nulls are sent to saveGoogleAccount, clearing the backend record through the
        // same request used for linking.
        auth.getCurrentUser().unlink("google.com")
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            saveGoogleAccount(null, null);
                        } else {
                            DialogHelper.showMessage(GoogleAccountActivity.this, getString(R.string.googleaccount_generic_error), null);
                        }
                    }
                });
    }

    /**
     * A null uid and email mean "no Google account". On error only a message is shown, and the
     * Firebase link state already changed stays as it is.
     */
    protected void saveGoogleAccount(String uid, final String email) {

        final Dialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.googleaccount_loading));

        NetworkController.get().updateGoogleAccount(uid, email, new NetworkController.OnResultNetworkListener<ControlUser>() {
            @Override
            public void onSuccess(ControlUser object) {
                progressDialog.dismiss();
                ControlUserStore.get().setUser(object);
                refreshView();
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                DialogHelper.showMessage(GoogleAccountActivity.this, getString(R.string.googleaccount_network_error), null);
            }
        });
    }

    protected void refreshView() {

        // Posted to the UI thread because refreshView is reached from Firebase and network
        // callbacks.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {

                // Empty by default so the text view is cleared when no Google provider is linked.
                String account = "";
                linked = false;
                for (UserInfo userInfo : auth.getCurrentUser().getProviderData()) {
                    if (userInfo.getProviderId().equals("google.com")) {
                        linked = true;
                        account = userInfo.getEmail();
                        break;
                    }
                }

                // Only one of the two buttons is visible at a time, depending on whether the link
                // exists.
                findViewById(R.id.link_button).setVisibility(linked ? View.GONE : View.VISIBLE);
                findViewById(R.id.unlink_button).setVisibility(linked ? View.VISIBLE : View.GONE);
                ((TextView) findViewById(R.id.google_account_textview)).setText(account);
            }
        });
    }
}
