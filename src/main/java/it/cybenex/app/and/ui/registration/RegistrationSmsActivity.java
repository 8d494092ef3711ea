/*
 * Verifies the phone number passed in the intent with Firebase phone authentication and, once
 * signed in, runs the registration chain. onStart starts verification; the callbacks either sign
 * in directly from an automatic verification or, after the auto-retrieval timeout, reveal the code
 * field for a typed code. signInWithCredential shows a progress dialog and hands the Firebase user
 * to createUserFromFirebase, whose listeners create the user, save the installation, sync devices
 * through loadSolos and end in openNextScreen or showNetworkError. A 50-second progress bar ticks
 * alongside, and choosing the alternative screen stops it and makes later callbacks return early.
 */
package it.cybenex.app.and.ui.registration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.MainActivity;

import java.util.concurrent.TimeUnit;

public class RegistrationSmsActivity extends BaseActivity {
    /**
     * UserCreateListener also uses this tag for logging.
     */
    protected final static String TAG = RegistrationSmsActivity.class.getSimpleName();

    protected ProgressBar progressBar;
    protected FirebaseAuth auth;
    /**
     * Set in signInWithCredential and dismissed by the listeners of the registration chain, which
     * reach it directly, so it must exist before any of them can fail.
     */
    protected Dialog progressDialog;

    /**
     * Stays null until onCodeSent stores the id from Firebase.
     */
    protected String verificationId;
    protected PhoneAuthProvider.ForceResendingToken resendToken;
    protected PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;

    protected String phoneNumber;
    protected String prefix;
    /**
     * Set by openAlternative; once it is true, the completion and failure callbacks return without
     * acting.
     */
    protected boolean alternativeChosen;
    /**
     * True once verification has ended one way or another; the progress ticker stops at its next
     * run.
     */
    protected boolean timedOut;
    /**
     * Milliseconds counted by the ticker in steps of 1000, shown as the bar's progress against its
     * maximum of 50 000.
     */
    protected int elapsedMillis;
    protected Runnable timeoutRunnable;
    /**
     * Created in onCreate on the main thread, so the runnables posted to it run there.
     */
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_sms);
        setTitle(R.string.registrationsms_title);
        lockScreen();

        // openAlternative passes on these same extra keys.
        phoneNumber = getIntent().getStringExtra("Extra_Number");
        prefix = getIntent().getStringExtra("Extra_Prefix");

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.time_progressbar);
        // Matches the 50-second verification timeout set in onStart and the ticker's stop value.
        progressBar.setMax( 50 * 1000 );

        EditText numbereditText = findViewById(R.id.number_edittext);
        TextView numberTextView = findViewById(R.id.sms_number_textview);
        numberTextView.setText(phoneNumber);

        handler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Returns without reposting, so the ticker ends for good once verification has
                // finished.
                if (timedOut) return;

                // Worked steps: runs 1 to 49 reach 1000 through 49 000 and repost; run 50 reaches
                // 50 000, fails the check and stops, which leaves the bar at 49 000.
                elapsedMillis += (1000);
                if (elapsedMillis < 50 * 1000) {
                    UiThreadHelper.runOnUiThread(RegistrationSmsActivity.this,new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(elapsedMillis);
                        }
                    });
                    handler.postDelayed(timeoutRunnable, 1000);
                }
            }
        };
        // The first tick comes one second after creation.
        handler.postDelayed(timeoutRunnable, 1000);

        PhoneAuthProvider phoneProvider = PhoneAuthProvider.getInstance();
        auth = FirebaseAuth.getInstance();
        // Clears any account already signed in, so the sign-in below starts from no user.
        auth.signOut();
        // Firebase sends the verification SMS in the app's current language.
        auth.useAppLanguage();

        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {
                super.onCodeAutoRetrievalTimeOut(verificationId);
                Log.e(TAG, "onCodeAutoRetrievalTimeOut:" + verificationId);
                // Stops the ticker; showCodeEntry, called only from here, reveals the code field
                // and the alternative button.
                timedOut = true;
                showCodeEntry();
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Log.d(TAG, "onCodeSent:" + verificationId);

                // Save verification ID and resending token so we can use them later
                RegistrationSmsActivity.this.verificationId = verificationId;
                // verifyCode needs verificationId to build a credential.
                RegistrationSmsActivity.this.resendToken = token;
            }

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                Log.d(TAG, "onVerificationCompleted:" + credential);
                // Ignored after the user has moved to the alternative screen, so no sign-in starts
                // behind it.
                if (alternativeChosen) return;
                // Stops the ticker before signing in with the automatic credential.
                timedOut = true;
                signInWithCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.w(TAG, "onVerificationFailed", e);
                // Same guard as in onVerificationCompleted.
                if (alternativeChosen) return;
                timedOut = true;

                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                }

                // The click listener of this first message opens showNetworkError, whose own
                // confirmation deletes the stored user and closes the screen.
                DialogHelper.showMessage(
                    RegistrationSmsActivity.this,
                        getString(R.string.registrationsms_network_error),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showNetworkError();
                            }
                        }
                );
            }
        };

        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText codeEditText = findViewById(R.id.sms_code_edittext);
                String code = codeEditText.getText().toString();
                // Rejects codes shorter than two characters: '7' shows the wrong-code message,
                // while '12' goes on to verifyCode, where Firebase decides whether the code is
                // right.
                if ("".equals(code) || code.length() < 2) {
                    DialogHelper.showMessage(RegistrationSmsActivity.this,
                            getString(R.string.registrationsms_code_wrong),
                            null
                    );
                } else {
                    verifyCode(code);
                }
            }
        });

        findViewById(R.id.alternative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAlternative();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs every time the activity becomes visible. verifyPhoneNumber is reentrant:
        // without a resending token it sends no second SMS while the first request runs.
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(auth)
                        .setPhoneNumber(phoneNumber)       // Phone number to verify
                        .setTimeout(50 * 1000l, TimeUnit.MILLISECONDS) // Timeout and unit
                        .setActivity(this)                 // (optional) Activity for callback binding
                        // If no activity is passed, reCAPTCHA verification can not be used.
                        .setCallbacks(verificationCallbacks)          // OnVerificationStateChangedCallbacks
                        .build();
        // Results arrive through verificationCallbacks; when no SMS is read automatically, the
        // 50-second timeout set here ends in onCodeAutoRetrievalTimeOut.
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * Handles a code typed by the user; the automatic path skips this method and calls
     * signInWithCredential directly.
     */
    private void verifyCode(String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);
    }

    /**
     * Shared end point of the typed and the automatic paths. The progress dialog opened here stays
     * up on success while the registration chain runs, and only a failed sign-in closes it in this
     * method.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        progressDialog = DialogHelper.showProgressDialog(
                this,
                getString(R.string.registrationsms_loading)
        );
        // The listener is not tied to this activity, so it still runs if the activity stops.
        auth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            // The signed-in Firebase user, whose uid becomes the key for the
                            // server user.
                            FirebaseUser user = task.getResult().getUser();
                            createUserFromFirebase(user);
                        } else {
                            // An invalid code only shows a message, so the user can type again;
                            // any other failure goes to showNetworkError, which ends the screen.
                            progressDialog.dismiss();
                            // Sign in failed, display a message and update the UI
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                DialogHelper.showMessage(
                                        RegistrationSmsActivity.this,
                                        getString(R.string.registrationsms_code_wrong),
                                        null
                                );
                            } else {
                                showNetworkError();
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // onComplete above has already told of every failure.
                        Log.w(TAG, "signInWithCredential:onFailure", e);
                    }
                });
    }

    /**
     * Builds a ControlUser from the Firebase user and the phone prefix, then asks the server to
     * create or update it under the Firebase uid; UserCreateListener takes over from there.
     */
    private void createUserFromFirebase(FirebaseUser firebaseUser) {
        // Hides the countdown bar once sign-in has succeeded.
        UiThreadHelper.runOnUiThread(RegistrationSmsActivity.this,new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.time_progressbar).setVisibility(View.GONE);
            }
        });
        ControlUser user = ControlUser.fromFirebaseUser(firebaseUser, prefix);
        NetworkController.get().createUpdateUserFromFirebase(
                firebaseUser.getUid(),
                user,
                new UserCreateListener(RegistrationSmsActivity.this)
        );
    }

    /**
     * Swaps the number display and the countdown for the code field and the alternative button.
     */
    protected void showCodeEntry() {
        UiThreadHelper.runOnUiThread(this,new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.time_progressbar).setVisibility(View.GONE);
                findViewById(R.id.sms_number_textview).setVisibility(View.GONE);
                findViewById(R.id.sms_number_description_textview).setVisibility(View.GONE);
                findViewById(R.id.sms_code_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.alternative_button).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Stops the ticker and flags the choice before leaving, so later verification results on this
     * screen are ignored. This activity is not finished, so Back returns to it.
     */
    protected void openAlternative() {
        try {
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {}

        alternativeChosen = true;

        Intent intent = new Intent(RegistrationSmsActivity.this,RegistrationAlternativeActivity.class);
        intent.putExtra("Extra_Number",phoneNumber);
        intent.putExtra("Extra_Prefix",prefix);
        startActivity(intent);
    }

    /**
     * A user without a username is sent to CompleteUserActivity, any other user to MainActivity;
     * finish in both cases keeps Back from returning to the SMS step.
     */
    protected void openNextScreen(ControlUser user) {
        if (user.getUsername() == null) {
            Intent intent = new Intent(RegistrationSmsActivity.this, CompleteUserActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(RegistrationSmsActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Confirming the message deletes the locally stored user set by UserCreateListener and closes
     * the screen, so the stored user from a partial registration is removed.
     */
    protected void showNetworkError() {
        DialogHelper.showMessage(
                RegistrationSmsActivity.this,
                getString(R.string.registrationsms_network_error),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ControlUserStore.get().deleteUser();
                        finish();
                    }
                }
        );
    }

    /**
     * Starts the device sync: solos, then Dorys, then links, each step started by the previous
     * listener; the last step calls openNextScreen.
     */
    protected void loadSolos(ControlUser user) {
        NetworkController.get().getMySolos(new SoloSyncListener(RegistrationSmsActivity.this,user));
    }
}
