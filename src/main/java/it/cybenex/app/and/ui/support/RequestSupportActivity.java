/*
 * A form for sending a support request that holds a problem text, a camera photo, an accepted
 * terms check and, when the stored user has none, an email address. The photo button runs
 * launchCamera, which asks for the camera permission or starts a capture into a fixed file, and
 * onActivityResult then resizes that file or clears photoFile. The request button runs
 * sendRequest, which checks the inputs in order. If an email is needed, saveEmailAndSubmit first
 * updates the user on the server and in the store and then calls submitRequest; otherwise
 * submitRequest runs directly. One progressDialog covers both network steps, and the screen closes
 * once the user confirms the success message.
 */
package it.cybenex.app.and.ui.support;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.helper.DeviceInfoHelper;
import it.cybenex.app.and.helper.LocationHelper;
import it.cybenex.app.and.helper.PermissionEntry;
import it.cybenex.app.and.helper.PermissionHelper;
import it.cybenex.app.and.helper.PictureUtils;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RequestSupportActivity extends DeviceActivity {

    /**
     * Shared by saveEmailAndSubmit and submitRequest; the isShowing check in both keeps the second
     * step from opening a second dialog while the first is still visible.
     */
    protected Dialog progressDialog;
    /**
     * Null means no usable photo, and sendRequest refuses to submit while it is null.
     */
    protected File photoFile;
    /**
     * True only when the stored user's email is null; an empty string counts as present.
     */
    protected boolean emailRequired;

    private void launchCamera() {
        List<PermissionEntry> permissions = new ArrayList<>();
        permissions.add(new PermissionEntry(Manifest.permission.CAMERA, getString(R.string.main_permission_camera)));
        // Without the permission this only requests it and returns, so no camera starts on this
        // press.
        if (!PermissionHelper.hasAllPermissions(this, permissions)) {
            PermissionHelper.requestPermissions(this, permissions);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, nothing happens and photoFile keeps its earlier
        // value.
        if (intent.resolveActivity(getPackageManager()) != null) {
            try {
                String outFolder = getExternalFilesDir(null) + "/images/";
                File outDir = new File(outFolder);
                if (!outDir.exists()) outDir.mkdirs();
                // The name is fixed, so each capture overwrites the previous one. photoFile is set
                // before the camera returns and cleared again if the capture is cancelled.
                photoFile = new File(outFolder + "support_request.jpg");

                Uri uri = Build.VERSION.SDK_INT > 23 ?
                        FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile) :
                        Uri.fromFile(photoFile);

                try {
                    // Gives the camera app access to the content URI it has to write the photo to.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // Request code 1001 is the value onActivityResult matches to recognise this
                // capture.
                startActivityForResult(intent, 1001);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // Downscale the captured photo before it is sent
            try {
                // The file is passed with 640 by 640 limits; if resizing fails, the error is
                // ignored and the photo is kept as captured.
                PictureUtils.resizeImageFile(this, photoFile, 640, 640);
            } catch (Exception e) {
            }
        } else if (requestCode == 1001) {
            // A cancelled or failed capture clears photoFile, so an earlier photo cannot be sent
            // by mistake.
            photoFile = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_support);
        setTitle(R.string.requestsupport_title);
        lockScreen();
        // Keeps the keyboard hidden when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.take_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });
        findViewById(R.id.request_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRequest();
            }
        });
        // The selected state of this button is the acceptance flag that sendRequest checks.
        final View termsButton = findViewById(R.id.terms_button);
        View.OnClickListener termsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiThreadHelper.runOnUiThread(RequestSupportActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        String terms = getString(R.string.terms_support_url);
                        DialogHelper.showWebConfirm(RequestSupportActivity.this,
                                getString(R.string.requestsupport_terms_title),
                                terms,
                                getString(R.string.requestsupport_terms_accept),
                                getString(R.string.requestsupport_terms_deny),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Only the accept button sets the flag; deny clears it and
                                        // shows the unchecked drawable, so declining also
                                        // withdraws an earlier acceptance.
                                        boolean sel = i == DialogInterface.BUTTON_POSITIVE;
                                        termsButton.setSelected(sel);
                                        termsButton.setBackgroundResource(sel ? R.drawable.btn_check_on : R.drawable.btn_check_off);
                                    }
                                }
                        );
                    }
                });


            }
        };
        // The text and the check button both open the confirm dialog; tapping the check button
        // never toggles it directly.
        findViewById(R.id.terms_text_button).setOnClickListener(termsListener);
        termsButton.setOnClickListener(termsListener);

        String email = ControlUserStore.get().getUser().getEmail();
        // Decided once in onCreate; when an email is stored, the email label and field are hidden
        // and never read.
        emailRequired = email == null;
        if (!emailRequired) {
            findViewById(R.id.email_textview).setVisibility(View.GONE);
            findViewById(R.id.email_edittext).setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order: problem text, photo, terms, then email. The first failure shows its
     * message and stops. For example, "ok" (2 characters) is rejected and "abc" passes the length
     * check.
     */
    protected void sendRequest() {
        EditText problemField = (EditText) findViewById(R.id.problem_edittext);
        String problem = problemField.getText().toString();
        if (problem.length() < 3) {
            DialogHelper.showMessage(this, getString(R.string.requestsupport_message_error), null);
            return;
        }
        if (photoFile == null) {
            DialogHelper.showMessage(this, getString(R.string.requestsupport_photo_error), null);
            return;
        }
        if (!findViewById(R.id.terms_button).isSelected()) {
            DialogHelper.showMessage(this, getString(R.string.requestsupport_terms_error), null);
            return;
        }

        if (emailRequired) {
            EditText e = (EditText) findViewById(R.id.email_edittext);
            String email = e.getText().toString();
            // The address has to match Android's Patterns.EMAIL_ADDRESS; a blank field is rejected
            // with the same message.
            if ("".equals(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                DialogHelper.showMessage(this, getString(R.string.requestsupport_email_error), null);
                return;
            }

            saveEmailAndSubmit(email, problem);
        } else {
            submitRequest(problem);
        }
    }

    /**
     * Reached either directly from sendRequest or after saveEmailAndSubmit succeeds, with the
     * progress dialog possibly already showing.
     */
    protected void submitRequest(String problem) {
        if (this.progressDialog == null || !progressDialog.isShowing())
            this.progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        // Get location
        Location loc = LocationHelper.getLastKnownLocation(this);
        // Without a last known location the request is sent with 0.0 for both latitude and
        // longitude.
        double latitude = 0.0;
        double longitude = 0.0;
        if (loc != null) {
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
        }

        // Get additional info
        String androidId = DeviceInfoHelper.getDeviceId(this);
        // Builds a space-separated string of manufacturer, model, SDK level, device name and
        // default locale, for example with SDK level 30 and locale en_US the last part reads "30
        // <device> en_US".
        String devInfo = Build.MANUFACTURER + " " + Build.MODEL;
        devInfo += " " + Integer.toString(android.os.Build.VERSION.SDK_INT);
        devInfo += " " + Build.DEVICE;
        devInfo += " " + Locale.getDefault().toString();

        // Serial 0 is sent when no control device is available.
        int controlSerial = 0;
        if (getControlDevice() != null)
            controlSerial = getControlDevice().getSerial();

        NetworkController.get().sendSupportRequest(controlSerial, problem, photoFile,
                androidId, devInfo, latitude, longitude, new NetworkController.OnResultNetworkListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // The screen finishes only after the user taps the success message, not
                        // when the upload completes.
                        progressDialog.dismiss();

                        DialogHelper.showMessage(RequestSupportActivity.this, getString(R.string.requestsupport_request_sent), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // On failure the screen and its inputs stay, so the user can press the
                        // request button again.
                        progressDialog.dismiss();

                        DialogHelper.showMessage(RequestSupportActivity.this, getString(R.string.requestsupport_network_error), null);
                    }
                });
    }

    protected void saveEmailAndSubmit(final String email, final String problem) {
        if (this.progressDialog == null || !progressDialog.isShowing())
            this.progressDialog = DialogHelper.showProgressDialog(this, getString(R.string.loading));

        // The email entered on the form is set on the stored user before it is sent to the server.
        ControlUser user = ControlUserStore.get().getUser();
        user.setEmail(email);
        NetworkController.get().createUpdateUser(user, new NetworkController.OnResultNetworkListener<ControlUser>() {
            @Override
            public void onSuccess(ControlUser result) {
                // The user returned by the server replaces the stored one before the request goes
                // out, and the progress dialog stays open for submitRequest.
                ControlUserStore.get().setUser(result);
                submitRequest(problem);
            }

            @Override
            public void onError() {
                // On failure the support request is not sent at all; only the error message is
                // shown.
                progressDialog.dismiss();
                DialogHelper.showMessage(RequestSupportActivity.this, getString(R.string.requestsupport_network_error), null);
            }
        });
    }

    protected void takePhoto() {
        launchCamera();
    }
}
