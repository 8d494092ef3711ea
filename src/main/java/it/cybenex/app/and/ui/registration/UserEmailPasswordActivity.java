/*
 * Lets the signed-in user add an email and a password to their account. submitForm checks the
 * input and stops at the first problem with a message; only valid input reaches
 * linkEmailCredential, which links the email credential to the current Firebase user. The progress
 * dialog shown there is closed on every outcome, and a success message closes the screen once it
 * is confirmed.
 */
package it.cybenex.app.and.ui.registration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.helper.UserValidator;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;

public class UserEmailPasswordActivity extends BaseActivity {
    protected final static String TAG = UserEmailPasswordActivity.class.getSimpleName();

    protected FirebaseAuth auth;
    /**
     * Created in linkEmailCredential; each completion branch dismisses it, and the re-login branch
     * does so only after reauthentication finishes.
     */
    protected Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_email_password);
        setTitle(R.string.useremailpassword_title);
        lockScreen();

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        auth = FirebaseAuth.getInstance();

        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });
    }

    private void submitForm() {
        EditText passwordEditText = findViewById(R.id.password_edittext);
        EditText confirmPasswordEditText = findViewById(R.id.password2_edittext);
        EditText emailEditText = findViewById(R.id.email_edittext);

        String password = passwordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();
        String email = emailEditText.getText().toString();

        // Rejects an empty email and any text that the platform email pattern does not match; for
        // example, 'name@' fails.
        if ("".equals(email) || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            DialogHelper.showMessage(UserEmailPasswordActivity.this,
                    getString(R.string.useremailpassword_email_error),
                    null
            );
            return;
        }

        // The length rule lives in UserValidator; the password is checked before the confirmation,
        // so a password that is too short gets its own message.
        if (!UserValidator.isValidPasswordLength(password)) {
            DialogHelper.showMessage(UserEmailPasswordActivity.this,
                    getString(R.string.useremailpassword_password_error),
                    null
            );
            return;
        }

        // Exact, case-sensitive comparison: 'Secret1' and 'secret1' count as a mismatch.
        if (!password.equals(confirmPassword)) {
            DialogHelper.showMessage(UserEmailPasswordActivity.this,
                    getString(R.string.useremailpassword_password_match_error),
                    null
            );
            return;
        }

        // Reached only when all three checks pass.
        linkEmailCredential(email,password);
    }

    /**
     * Links an email and password credential to the current Firebase user so that both ways of
     * signing in reach the same account. It needs a signed-in user, because getCurrentUser is
     * dereferenced without a check.
     */
    private void linkEmailCredential(String email, String password) {
        progressDialog = DialogHelper.showProgressDialog(
                this,
                getString(R.string.useremailpassword_loading)
        );
        // Final so that the re-login branch can reuse the same credential.
        final AuthCredential credential = EmailAuthProvider.getCredential(email, password);

        auth.getCurrentUser().linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                // On success the dialog closes before the success message appears.
                if (task.isSuccessful()) {
                    progressDialog.dismiss();
                    Log.d(TAG, "firebase linkWithCredential success");
                    showSuccess();
                } else {
                    Log.e(TAG, "firebase linkWithCredential error: " + task.getException());

                    // The email is already tied to another account; the user can try another
                    // address.
                    if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                        progressDialog.dismiss();
                        DialogHelper.showMessage(
                                UserEmailPasswordActivity.this,
                                getString(R.string.useremailpassword_already_used),
                                null
                        );
                    } else if (task.getException() instanceof FirebaseAuthRecentLoginRequiredException) {
                        // Firebase asks for a fresh sign-in here; the user is reauthenticated with
                        // the entered credential, and showSuccess runs when that succeeds, without
                        // repeating the link call.
                        auth.getCurrentUser().reauthenticate(credential)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // Dismissed before either outcome, so the dialog never
                                        // stays open over the message.
                                        progressDialog.dismiss();

                                        if (task.isSuccessful()) {
                                            showSuccess();
                                            return;
                                        }

                                        DialogHelper.showMessage(
                                                UserEmailPasswordActivity.this,
                                                getString(R.string.useremailpassword_registration_error),
                                                null
                                        );
                                    }
                                });
                    } else {
                        // Any other failure gets the generic registration error.
                        progressDialog.dismiss();
                        DialogHelper.showMessage(
                                UserEmailPasswordActivity.this,
                                getString(R.string.useremailpassword_registration_error),
                                null
                        );
                    }
                }
            }
        });

    }

    /**
     * The screen closes only after the user confirms the message.
     */
    protected void showSuccess() {
        DialogHelper.showMessage(
                this,
                getString(R.string.useremailpassword_registration_success),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
        );
    }
}
