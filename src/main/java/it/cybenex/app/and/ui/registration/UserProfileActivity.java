/*
 * Shows and edits the signed-in user's profile: nickname and email can be changed and sent to the
 * server, and the menu opens the account-link screens or logs out. onCreate sends a user who is
 * not logged in to registration; otherwise it fills the fields from ControlUserStore. Each
 * onResume then fetches the user from the server, stores it, subscribes to the user's topic and
 * refills the fields. An edit to either field enables the update button; submitProfile validates
 * the values and updateUser saves the server's reply. Logout removes subscriptions, config, user,
 * devices, shares and notifications before returning to MainActivity.
 */
package it.cybenex.app.and.ui.registration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.ShareDeviceLinkStore;
import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.helper.NotificationHelper;
import it.cybenex.app.and.helper.TopicSubscriber;
import it.cybenex.app.and.helper.UserValidator;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.MainActivity;

public class UserProfileActivity extends DeviceActivity {

    /**
     * Set by populateFields from the store and replaced by the server's reply in updateUser;
     * submitProfile writes the edited values into it before sending.
     */
    protected ControlUser currentUser;

    private TextWatcher nicknameWatcher;
    private TextWatcher emailWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        setTitle(R.string.userprofile_title);
        setupToolbar();

        // Keeps the soft keyboard closed when the screen opens, so it does not appear until a
        // field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // When not logged in, the activity hands over to registration and finishes without filling
        // any field.
        if (!UserValidator.isLoggedIn()) {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
        }
        else {
            FirebaseAuth.getInstance();

            populateFields();
        }

        // Runs on both paths, so the button starts disabled until a watcher sees an edit.
        setUpdateEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.user_profile_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_logout:
                confirmLogout();
                return true;
            case R.id.action_link_google:
                openGoogleAccount();
                return true;
            case R.id.action_link_apple:
                openAppleAccount();
                return true;
            case R.id.action_email:
                openEmailAccount();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Initialised on every resume, before loadUser writes the fetched user into it.
        ControlUserStore.init(this);

        loadUser();
    }

    /**
     * The progress dialog stays up through both steps, the fetch and then the topic subscription.
     * The fields are refilled only when both succeed, and a failure in either step closes the
     * dialog and shows the same network error.
     */
    protected void loadUser() {
        //show loading
        final Dialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.userprofile_loading));
        NetworkController.get().me(new NetworkController.OnResultNetworkListener<ControlUser>() {
            @Override
            public void onSuccess(final ControlUser user) {
                // Stored before subscribing, because populateFields reads the user from the store
                // rather than from this parameter.
                ControlUserStore.get().setUser(user);

                //subscribe
                new TopicSubscriber().subscribeUser(UserProfileActivity.this, user.getUid(), new TopicSubscriber.TopicCallback() {
                    @Override
                    public void onSuccess() {
                        //populate fields
                        populateFields();

                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError() {
                        progressDialog.dismiss();
                        DialogHelper.showMessage(UserProfileActivity.this, getString(R.string.userprofile_network_error), null);
                    }
                });
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                DialogHelper.showMessage(UserProfileActivity.this, getString(R.string.userprofile_network_error), null);
            }
        });
    }

    /**
     * Wrapped in a UI-thread call because loadUser reaches it from a network callback.
     */
    protected void populateFields() {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                currentUser = ControlUserStore.get().getUser();

                ((TextView) findViewById(R.id.number_textview)).setText(currentUser.getPhoneNumber());

                EditText nicknameEdittext = (EditText) findViewById(R.id.nickname_edittext);
                nicknameEdittext.setText(currentUser.getUsername());
                // The previous watcher is removed before a new one is added, so repeated loads
                // leave one watcher on each field instead of stacking them.
                nicknameEdittext.removeTextChangedListener(nicknameWatcher);
                nicknameWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Any edit enables the button, even one that restores the original text.
                        setUpdateEnabled(true);
                    }
                };
                nicknameEdittext.addTextChangedListener(nicknameWatcher);

                EditText emailEdittext = (EditText) findViewById(R.id.email_edittext);
                // A user without an email gets an empty field instead of null.
                emailEdittext.setText(currentUser.getEmail() == null ? "" : currentUser.getEmail());
                emailEdittext.removeTextChangedListener(emailWatcher);
                emailWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        setUpdateEnabled(true);
                    }
                };
                emailEdittext.addTextChangedListener(emailWatcher);

                findViewById(R.id.update_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitProfile();
                    }
                });

                // Disabled at the end so that a freshly filled form has nothing to submit until
                // the user edits it.
                setUpdateEnabled(false);
            }
        });
    }

    protected void openGoogleAccount() {
        startActivity(new Intent(this, GoogleAccountActivity.class));
    }

    protected void openAppleAccount() {
        startActivity(new Intent(this, AppleAccountActivity.class));
    }

    protected void openEmailAccount() {
        startActivity(new Intent(this, UserEmailPasswordActivity.class));
    }

    /**
     * Only the positive button goes on to deleteAccount; cancelling does nothing.
     */
    protected void confirmLogout() {
        DialogHelper.showConfirmDialog(this, getString(R.string.userprofile_menu_logout_ask), getString(R.string.userprofile_menu_logout_yes), getString(R.string.userprofile_menu_logout_undo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    deleteAccount();
                }
            }
        });
    }

    /**
     * Reached only from the logout confirmation. The order matters: the user's uid is read before
     * deleteUser, and the device list is walked before removeAll, because each unsubscribe needs
     * values that those store calls delete. Every subscription call passes a null callback, so
     * none of them is waited on.
     */
    protected void deleteAccount() {
        //unsubscribe
        new TopicSubscriber().unsubscribeUser(this, ControlUserStore.get().getUser().getUid(), null);
        new TopicSubscriber().unsubscribeAll(this, null);

        // The mobile topic id comes from the loaded config, so it is unsubscribed only when a
        // config is loaded, and before that config is deleted.
        if (OpenAppConfig.get(this).isConfigLoaded()) {
            new TopicSubscriber().unsubscribeMobile(this, OpenAppConfig.get(this).getConfig().getId(), null);
            OpenAppConfig.get(this).deleteConfig(this);
        }

        ControlUserStore.get().deleteUser();

        for (ControlDevice device : DeviceStore.get().getDevices()) {
            new TopicSubscriber().unsubscribeDevice(this, device.getSerial(), null);
        }

        DeviceStore.get().removeAll();
        // Received shares are replaced with an empty list.
        ShareStore.get().setSharesReceived(this, new java.util.ArrayList<it.cybenex.app.and.model.Share>());
        ShareDeviceLinkStore.get().removeAll();
        NotificationHelper.cancelAll(this);

        // Finishing this screen keeps Back from returning to the cleared profile.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * The checks stop at the first failure, each with its own message: nickname length first, then
     * email. The email must be non-empty and match Patterns.EMAIL_ADDRESS, so a blank email is
     * always rejected, even for a user who had none.
     */
    protected void submitProfile() {
        String nickname = ((EditText) findViewById(R.id.nickname_edittext)).getText().toString();
        String email = ((EditText) findViewById(R.id.email_edittext)).getText().toString();

        if (!UserValidator.isValidNameLength(nickname)) {
            DialogHelper.showMessage(this, getString(R.string.userprofile_nickname_invalid), null);
            return;
        }
        else if ("".equals(email)|| !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            DialogHelper.showMessage(this, getString(R.string.userprofile_email_invalid), null);
            return;
        }

        // currentUser changes only after both checks pass; updateUser sends this object.
        currentUser.setUsername(nickname);
        currentUser.setEmail(email);
        //update
        updateUser();
    }

    /**
     * Goes through the UI thread because it is reached from text watchers and from network
     * callbacks.
     */
    protected void setUpdateEnabled(final boolean enabled) {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.update_button).setEnabled(enabled);
            }
        });
    }

    /**
     * On success the returned user replaces currentUser and the stored copy, and the button is
     * disabled until the next edit. On error the dialog closes and a message shows.
     */
    protected void updateUser() {
        //loading
        final Dialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.userprofile_loading));
        NetworkController.get().createUpdateUser(currentUser, new NetworkController.OnResultNetworkListener<ControlUser>() {
            @Override
            public void onSuccess(ControlUser user) {
                progressDialog.dismiss();
                currentUser = user;
                ControlUserStore.get().setUser(currentUser);

                setUpdateEnabled(false);
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                DialogHelper.showMessage(UserProfileActivity.this, getString(R.string.userprofile_network_error), null);
            }
        });
    }
}
