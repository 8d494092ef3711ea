/*
 * Collects a nickname, checks its length with UserValidator, writes it onto the stored ControlUser
 * and sends the whole user through createUpdateUser. On success the server's copy replaces the
 * stored user, MainActivity opens and this activity finishes. On a network error a message is
 * shown and the user stays here to retry.
 */
package it.cybenex.app.and.ui.registration;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import common.android.app.ui.helper.DialogHelper;

import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.helper.UserValidator;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.MainActivity;

public class CompleteUserActivity extends BaseActivity {
    protected final static String TAG = CompleteUserActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complete_user);
        setTitle(R.string.completeuser_title);

        setupToolbar();

        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitNickname();
            }
        });
    }

    private void submitNickname() {
        String nickname = ((EditText) findViewById(R.id.nickname_edittext)).getText().toString();

        // An invalid length stops here, before any progress dialog or network request.
        if (!UserValidator.isValidNameLength(nickname)) {
            DialogHelper.showMessage(this, getString(R.string.completeuser_nickname_invalid), null);
            return;
        }

        final Dialog progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.completeuser_loading));

        // The nickname is set on the user taken from the store, so the request carries every other
        // field the store already holds.
        ControlUser user = ControlUserStore.get().getUser();
        user.setUsername(nickname);

        NetworkController.get().createUpdateUser(user, new NetworkController.OnResultNetworkListener<ControlUser>() {
            @Override
            public void onSuccess(ControlUser object) {
                progressDialog.dismiss();
                Log.d(TAG, "user: " + object);
                // The server's response, not the locally edited object, becomes the stored user.
                ControlUserStore.get().setUser(object);
                startActivity(new Intent(CompleteUserActivity.this, MainActivity.class));
                // Finishing removes this screen from the back stack, so Back from MainActivity
                // does not return to nickname entry.
                finish();
            }

            @Override
            public void onError() {
                // The dialog is dismissed before the error message so the two never overlap.
                progressDialog.dismiss();
                DialogHelper.showMessage(CompleteUserActivity.this, getString(R.string.completeuser_network_error), null);
            }
        });
    }
}
