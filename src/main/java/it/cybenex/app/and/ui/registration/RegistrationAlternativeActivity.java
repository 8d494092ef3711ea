/*
 * Collects an email and password, validates them and creates a Firebase account; if the address is
 * already registered, it signs in with the same credentials instead. Either success opens the SMS
 * verification screen and passes along the phone number and prefix from the launching intent, each
 * with a leading plus removed. The progress dialog opened by createAccount is shared with signIn,
 * which dismisses it, so signIn is only reached from createAccount's collision path.
 */
package it.cybenex.app.and.ui.registration;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.helper.UserValidator;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;

public class RegistrationAlternativeActivity extends BaseActivity {
    protected static final String TAG = RegistrationAlternativeActivity.class.getSimpleName();

    /**
     * Firebase auth instance set in onCreate; createAccount and signIn both rely on it being set
     * before the confirm button can be tapped.
     */
    protected FirebaseAuth auth;
    /**
     * Shown by createAccount and dismissed by whichever completion handler ends the flow.
     */
    protected Dialog progressDialog;
    /**
     * Number and prefix from the launching intent, stored without a leading plus and forwarded to
     * the SMS screen.
     */
    protected String phoneNumber;
    protected String phonePrefix;

    /**
     * The progress dialog stays open until this call, or the sign-in it falls back to, completes.
     * The listener is not tied to this activity, so it still runs if the activity stops
     * first.
     */
    private void createAccount(final String email, final String password) {
        this.progressDialog = DialogHelper.showProgressDialog(this, this.getString(R.string.registrationalternative_loading));
        this.auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    progressDialog.dismiss();
                    Log.d(TAG, "firebase createUserWithEmail success");
                    openSmsScreen();
                } else {
                    Log.e(TAG, "firebase createUserWithEmail error: " + task.getException());

                    // The dialog stays open on this branch because signIn dismisses it when its
                    // own call completes.
                    if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                        // User account already exists, we try to sign in with the given credentials
                        signIn(email, password);
                    } else {
                        progressDialog.dismiss();
                        DialogHelper.showMessage(RegistrationAlternativeActivity.this, getString(R.string.registrationalternative_registration_error), null);
                    }
                }
            }
        });
    }

    /**
     * Dismisses the shared progress dialog first on every completion; invalid credentials, such as
     * an existing address given with a different password, get their own message, while any other
     * failure shows the generic registration error.
     */
    private void signIn(final String email, final String password) {
        this.auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                progressDialog.dismiss();
                if (task.isSuccessful()) {
                    Log.d(TAG, "firebase signInWithEmailAndPassword success");
                    openSmsScreen();

                } else {
                    Log.e(TAG, "firebase signInWithEmailAndPassword error: " + task.getException());

                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        DialogHelper.showMessage(RegistrationAlternativeActivity.this, getString(R.string.registrationalternative_credentials_error), null);
                    } else {
                        DialogHelper.showMessage(RegistrationAlternativeActivity.this, getString(R.string.registrationalternative_registration_error), null);
                    }
                }
            }
        });

    }

    private void validateAndRegister() {
        String password = ((EditText)this.findViewById(R.id.password_edittext)).getText().toString();
        String passwordConfirm = ((EditText)this.findViewById(R.id.password2_edittext)).getText().toString();
        String email = ((EditText)this.findViewById(R.id.email_edittext)).getText().toString();

        if((email.equals("") == false) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // Length is checked before the match, so a too-short password reports the length error
            // even if the two fields also differ.
            if(UserValidator.isValidPasswordLength(password) == false) {
                DialogHelper.showMessage(RegistrationAlternativeActivity.this, this.getString(R.string.registrationalternative_password_error), null);
                return;
            }
            if(password.equals(passwordConfirm) == false) {
                DialogHelper.showMessage(RegistrationAlternativeActivity.this, this.getString(R.string.registrationalternative_password_match_error), null);
                return;
            }
        } else {
            DialogHelper.showMessage(RegistrationAlternativeActivity.this, this.getString(R.string.registrationalternative_email_error), null);
            return;
        }

        //Validation OK
        this.createAccount(email, password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_alternative);
        setTitle(R.string.registrationalternative_title);
        setupToolbar();

        // Both extras must be present, since startsWith is called on them directly below.
        this.phoneNumber = this.getIntent().getStringExtra("Extra_Number");
        this.phonePrefix = this.getIntent().getStringExtra("Extra_Prefix");

        // Only one leading plus is removed, so for example "+39" is stored as "39".
        if(this.phoneNumber.startsWith("+")) {
            this.phoneNumber = this.phoneNumber.substring(1);
        }
        if (this.phonePrefix.startsWith("+")) {
            this.phonePrefix = this.phonePrefix.substring(1);
        }
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.auth = FirebaseAuth.getInstance();

        this.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndRegister();
            }
        });
    }

    /**
     * Sends the stripped number and prefix under the same extra keys this activity reads, which
     * the SMS screen reads back in its own onCreate.
     */
    protected void openSmsScreen() {
        Intent intent = new Intent(this, RegistrationAlternativeSmsActivity.class);
        intent.putExtra("Extra_Number", this.phoneNumber);
        intent.putExtra("Extra_Prefix", this.phonePrefix);
        startActivity(intent);
    }
}
