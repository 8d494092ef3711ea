/*
 * Verifies the user's phone number by SMS and then sets up the signed-in user on this device. The
 * confirm button asks the server for a reply number and message and opens a messaging app with
 * them; on return the user confirms sending, which starts polling through VerificationChecker and
 * VerificationResultListener. A verified result is saved as the current user and installation,
 * then topic subscription and the solo, dory and link loads run in order, each started by the
 * previous callback, before moving to the profile or main screen. The dialog, user and phone
 * fields are read directly by those package-private listener classes.
 */
package it.cybenex.app.and.ui.registration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.helper.UuidProvider;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.ControlUserInstallation;
import it.cybenex.app.and.model.UserPhoneVerification;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.MainActivity;

public class RegistrationAlternativeSmsActivity extends BaseActivity {
    protected static final String TAG = RegistrationAlternativeSmsActivity.class.getSimpleName();

    /**
     * Current Firebase user, read in onCreate; its uid and email feed the verification requests
     * and the ControlUser built after success.
     */
    protected FirebaseUser firebaseUser;
    /**
     * Progress dialog opened by requestVerification; the device load listeners also dismiss it
     * through this field.
     */
    protected Dialog dialog;
    protected String phoneNumber;
    protected String phonePrefix;
    /**
     * Created in onCreate, so it posts to the main thread; checkVerificationDelayed schedules each
     * polling attempt here.
     */
    protected Handler handler;

    private void requestVerification() {
        this.dialog = DialogHelper.showProgressDialog(this, this.getString(R.string.registrationalternativesms_loading));

        // The server answers with the number to text and the message body; the uid, the number
        // without plus, the prefix and the email identify the request.
        NetworkController.get().verifyUserPhoneNumber(this.firebaseUser.getUid(),
                this.phoneNumber, this.phonePrefix, this.firebaseUser.getEmail(),
                new NetworkController.OnResultNetworkListener<UserPhoneVerification>() {
                    @Override
                    public void onSuccess(UserPhoneVerification result) {
                        Log.d(TAG, "verification: " + result);
                        dialog.dismiss();

                        // An smsto: URI with sms_body opens a messaging app prefilled with the
                        // reply message; 12345 is the request code that onActivityResult matches.
                        Uri uri = Uri.parse("smsto:" + result.getReplyToPhoneNumber());
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        intent.putExtra("sms_body", result.getReplyMessage());

                        startActivityForResult(intent, 12345);
                    }

                    @Override
                    public void onError() {
                        dialog.dismiss();
                        showNetworkError();
                    }
                }
        );
    }

    /**
     * Dismissing the error message finishes the activity, so any network failure in the flow ends
     * this screen.
     */
    protected void showNetworkError() {
        DialogHelper.showMessage(RegistrationAlternativeSmsActivity.this,
                RegistrationAlternativeSmsActivity.this.getString(R.string.registrationalternativesms_network_error),
                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }

        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked; the user is asked whether the message was sent, and only the
        // positive button starts polling at attempt 0.
        if(requestCode == 12345) {
            DialogHelper.showConfirmDialog(RegistrationAlternativeSmsActivity.this,
                    RegistrationAlternativeSmsActivity.this.getString(R.string.registrationalternativesms_question_sent),
                    RegistrationAlternativeSmsActivity.this.getString(R.string.registrationalternativesms_question_sent_yes),
                    RegistrationAlternativeSmsActivity.this.getString(R.string.registrationalternativesms_question_sent_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                //we check verification
                                checkVerificationDelayed(0);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Swaps the confirm button for a progress bar and waiting text, then schedules one check 4000
     * ms later; VerificationResultListener calls this again with the next index while the number
     * stays unverified.
     */
    protected void checkVerificationDelayed(int nextAttemptIndex) {
        UiThreadHelper.runOnUiThread(RegistrationAlternativeSmsActivity.this, new Runnable() {
            @Override
            public void run() {
                RegistrationAlternativeSmsActivity.this.findViewById(R.id.wait_progressbar).setVisibility(View.VISIBLE);
                RegistrationAlternativeSmsActivity.this.findViewById(R.id.confirm_button).setVisibility(View.GONE);
                ((TextView) RegistrationAlternativeSmsActivity.this.findViewById(R.id.registrationalternativesmsmessage_textview)).setText(R.string.registrationalternativesms_message_wait);
            }
        });

        handler.postDelayed(new VerificationChecker(RegistrationAlternativeSmsActivity.this, nextAttemptIndex), 4000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_alternative_sms);
        setTitle(R.string.registrationalternativesms_title);
        setupToolbar();
        this.phoneNumber = getIntent().getStringExtra("Extra_Number");
        this.phonePrefix = getIntent().getStringExtra("Extra_Prefix");

        if(this.phoneNumber.startsWith("+")) {
            this.phoneNumber = this.phoneNumber.substring(1);
        }
        if (this.phonePrefix.startsWith("+")) {
            this.phonePrefix = this.phonePrefix.substring(1);
        }

        ((TextView)this.findViewById(R.id.registrationalternativesmsphone_textview)).setText("+" + this.phoneNumber);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        this.firebaseUser = auth.getCurrentUser();

        this.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerification();
            }
        });

        this.handler = new Handler();
    }

    /**
     * Starts the device load chain at SoloLoadListener; each step's success starts the next.
     */
    protected void loadUserDevices(ControlUser user) {
        NetworkController.get().getMySolos(
                new SoloLoadListener(this, user)
        );
    }

    protected void goToNextScreen(ControlUser user) {
        // A user without a username goes to CompleteUserActivity, otherwise to MainActivity; both
        // paths finish this activity.
        if(user.getUsername() == null) {
            Intent intent = new Intent(this, CompleteUserActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    protected void saveUserInstallation(ControlUser user) {
        // The user is stored locally before the installation request, so it stays set even if that
        // request fails.
        ControlUserStore.get().setUser(user);

        ControlUserInstallation installation = new ControlUserInstallation();
        installation.setDeviceType("Mobile");
        // The installation ties this device's UUID to the user uid; InstallationListener then
        // subscribes topics and leads on to loadUserDevices.
        installation.setDeviceUid(UuidProvider.getUuid(RegistrationAlternativeSmsActivity.this));
        installation.setUserUid(user.getUid());

        NetworkController.get().createUpdateUserInstallation(installation, new InstallationListener(this, user));
    }

    /**
     * Hides the progress bar and shows the timeout message; confirming that message finishes the
     * activity.
     */
    protected void showTimeout() {
        UiThreadHelper.runOnUiThread(RegistrationAlternativeSmsActivity.this, new Runnable() {
            @Override
            public void run() {
                RegistrationAlternativeSmsActivity.this.findViewById(R.id.wait_progressbar).setVisibility(View.GONE);
            }
        });

        DialogHelper.showMessage(RegistrationAlternativeSmsActivity.this,
                RegistrationAlternativeSmsActivity.this.getString(R.string.registrationalternativesms_timeout),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }

        );
    }
}
