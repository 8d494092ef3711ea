/*
 * Lets the signed-in Firebase user link or unlink an Apple identity and mirrors the result to the
 * backend. Each onResume reloads the Firebase user, and refreshView then shows either the link or
 * the unlink button depending on whether an "apple.com" provider entry is present. Linking runs
 * the Apple sign-in flow; on success the Apple-side uid and email go to saveAppleAccount, which
 * sends them through NetworkController, stores the returned ControlUser and refreshes the view.
 * Unlinking sends nulls down the same path. Every path calls auth.getCurrentUser() without a null
 * check, so a user must already be signed in.
 */
package it.cybenex.app.and.ui.registration;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.UserInfo;

import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;

import java.util.ArrayList;

public class AppleAccountActivity extends DeviceActivity {
    /**
     * Tag passed to Logger in the link success callback.
     */
    protected final static String TAG = AppleAccountActivity.class.getSimpleName();

    protected FirebaseAuth auth;
    /**
     * Built once in onCreate and reused by every link attempt.
     */
    protected OAuthProvider provider;
    /**
     * Recomputed from the Firebase provider list each time refreshView runs, before the buttons
     * are toggled.
     */
    protected boolean linked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apple_account);
        setTitle(R.string.appleaccount_title);

        setupToolbar();

        // The "apple.com" id must match the string that unlinkApple and refreshView use to find
        // the same provider. The "name" scope is requested alongside the sign-in.
        OAuthProvider.Builder builder = OAuthProvider.newBuilder("apple.com");
        builder.setScopes(new ArrayList<String>() {{
            add("name");
        }});
        provider = builder.build();

        // Both auth and provider are assigned before the click listeners are attached, so a tap
        // can't reach linkApple or unlinkApple with them unset.
        auth = FirebaseAuth.getInstance();

        findViewById(R.id.link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkApple();
            }
        });

        findViewById(R.id.unlink_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unlinkApple();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before reloadAccountState, so the store is initialised before any callback that
        // reaches saveAppleAccount calls ControlUserStore.get().
        ControlUserStore.init(this);
        reloadAccountState();
    }

    protected void linkApple() {

        // Opens the provider's sign-in activity and links the resulting Apple credential to the
        // current Firebase user, not to a new account.
        auth.getCurrentUser()
                .startActivityForLinkWithProvider(this, provider)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        Logger.debug(TAG, "activitySignIn:onSuccess:" + authResult.getUser());

                        // Scans the linked providers for the Apple entry so the Apple-side uid and
                        // email are sent, not the Firebase uid. If no entry is found, nothing is
                        // saved and the view is not refreshed.
                        for (UserInfo user : authResult.getUser().getProviderData()) {
                            if (user.getProviderId().equals("apple.com")) {
                                saveAppleAccount(user.getUid(), user.getEmail());
                                break;
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        // A collision means this Apple identity is already attached to another
                        // Firebase account, so a specific message is shown. Every other failure
                        // gets the generic message.
                        if (e instanceof FirebaseAuthUserCollisionException) {
                            DialogHelper.showMessage(AppleAccountActivity.this, getString(R.string.appleaccount_already_used), null);

                        } else {
                            DialogHelper.showMessage(AppleAccountActivity.this, getString(R.string.appleaccount_generic_error), null);
                        }
                    }
                });
    }

    protected void reloadAccountState() {

        // The dialog is dismissed in the completion callback on both success and failure, so it
        // cannot stay open after the reload ends.
        final Dialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.appleaccount_loading));

        // Reloading pulls the provider list from the server, so refreshView reflects links added
        // or removed elsewhere.
        auth.getCurrentUser().reload()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        progressDialog.dismiss();
                        // On failure the buttons keep whatever visibility the layout or the last
                        // refresh gave them.
                        if (task.isSuccessful()) {
                            refreshView();
                        } else {
                            DialogHelper.showMessage(AppleAccountActivity.this, getString(R.string.appleaccount_network_error), null);
                        }
                    }
                });
    }

    protected void unlinkApple() {

        // On success nulls are passed to saveAppleAccount, clearing the backend record through the
        // same request used for linking.
        auth.getCurrentUser().unlink("apple.com")
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            saveAppleAccount(null, null);
                        } else {
                            DialogHelper.showMessage(AppleAccountActivity.this, getString(R.string.appleaccount_generic_error), null);
                        }
                    }
                });
    }

    /**
     * A null uid and email mean "no Apple account". On error the dialog closes and a message is
     * shown, but the Firebase link state already changed is left as it is.
     */
    protected void saveAppleAccount(String uid, final String email) {
        final Dialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.appleaccount_loading));
        NetworkController.get().updateAppleAccount(uid, email, new NetworkController.OnResultNetworkListener<ControlUser>() {
            @Override
            public void onSuccess(ControlUser object) {
                progressDialog.dismiss();
                ControlUserStore.get().setUser(object);
                refreshView();
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                DialogHelper.showMessage(AppleAccountActivity.this, getString(R.string.appleaccount_network_error), null);
            }
        });
    }

    protected void refreshView() {

        // Posted to the UI thread because refreshView is reached from Firebase and network
        // callbacks.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {

                // Starts empty so the text view is cleared when no Apple provider is linked.
                String account = "";
                linked = false;
                for (UserInfo userInfo : auth.getCurrentUser().getProviderData()) {
                    if (userInfo.getProviderId().equals("apple.com")) {
                        linked = true;
                        account = userInfo.getEmail();
                        break;
                    }
                }

                // Exactly one of the two buttons is visible at a time: link when unlinked, unlink
                // when linked.
                findViewById(R.id.link_button).setVisibility(linked ? View.GONE : View.VISIBLE);
                findViewById(R.id.unlink_button).setVisibility(linked ? View.VISIBLE : View.GONE);
                ((TextView) findViewById(R.id.apple_account_textview)).setText(account);
            }
        });
    }
}
