/*
 * Scans QR codes and treats each one as a Firebase dynamic link whose "id" query parameter names
 * an app configuration to download. It does the same with the link that launched the screen.
 * onCreate jumps straight to MainActivity when a configuration is already stored. Otherwise
 * onResume checks the camera permission and starts the scanner, and onPause stops it. handleResult
 * and the launch-link lookup both feed loadOpenAppConfiguration, which pauses the preview while
 * the request runs. Each scan path that does not load a configuration calls resumeCameraPreview,
 * because the scanner hands over one result and then waits.
 */
package it.cybenex.app.and.ui.open;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import common.android.app.ui.helper.DialogHelper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import it.cybenex.app.and.ThemeManager;
import it.cybenex.app.and.helper.PermissionEntry;
import it.cybenex.app.and.helper.PermissionHelper;
import it.cybenex.app.and.helper.TopicSubscriber;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.model.open.OpenAppConfiguration;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.BaseActivity;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.widget.ControlButton;

import java.util.ArrayList;
import java.util.List;

public class OpenActivity extends BaseActivity implements ZXingScannerView.ResultHandler  {

    protected final static String TAG = OpenActivity.class.getSimpleName();

    /**
     * Created in onCreate and used by the lifecycle methods and every callback. It delivers
     * decoded codes to handleResult only after setResultHandler has been called in onResume.
     */
    private ZXingScannerView scanner;

    /**
     * Called by the scanner for each decoded QR code. The text is parsed as a Uri and resolved
     * asynchronously. The listeners are bound to this activity, so they are dropped if it stops
     * before the lookup finishes.
     */
    @Override
    public void handleResult(Result result) {
        Log.v(TAG , result.getText());
        Log.v(TAG , result.getBarcodeFormat().toString());

        try {
            Uri uri = Uri.parse(result.getText());

            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(uri)
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            // Get deep link from result (may be null if no link is found)
                            Uri deepLink = null;
                            // Null data means the text was not a dynamic link, and the scan is
                            // then ignored: the scanner reads again.
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                                try {
                                    // Example: a link ending in "?id=42" loads configuration 42. A
                                    // missing "id" makes parseLong receive null and "id=abc" is
                                    // not a number; both throw NumberFormatException, and a null
                                    // link throws too. Each of these falls through to resuming the
                                    // preview.
                                    long id = Long.parseLong(deepLink.getQueryParameter("id"));
                                    loadOpenAppConfiguration(id);
                                    // Returning skips the resume below, because
                                    // loadOpenAppConfiguration has stopped the preview and resumes
                                    // it itself only on failure.
                                    return;
                                }catch (Exception e) {
                                }
                            }
                            scanner.resumeCameraPreview(OpenActivity.this);
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.w(TAG, "getDynamicLink:onFailure", e);
                            scanner.resumeCameraPreview(OpenActivity.this);
                        }
                    });

        }catch (Exception e) {
            // Reached only when building the Uri or starting the lookup throws. A failure of the
            // lookup itself goes to onFailure, which logs it; both read again.
            scanner.resumeCameraPreview(this);
        }



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open);

        ViewGroup contentFrame = findViewById(R.id.content_frame);

        scanner = new ZXingScannerView(this);
        contentFrame.addView(scanner);
        scanner.setAutoFocus(false);

        // Only QR codes are decoded, so other barcode types never reach handleResult.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        scanner.setFormats(formats);


        // A stored configuration means setup is done. The activity goes to MainActivity and
        // finishes, so Back does not return to the scanner.
        if( OpenAppConfig.get(this).isConfigLoaded() ) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
            return;
        }



        // Resolves the intent that started this activity as a dynamic link, so opening such a link
        // skips scanning. Unlike handleResult, a bad or missing id is ignored and a failure is
        // only logged, since nothing paused the preview here.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                            try {
                                long id = Long.parseLong(deepLink.getQueryParameter("id"));
                                loadOpenAppConfiguration(id);
                            }catch (Exception e) {
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "getDynamicLink:onFailure", e);
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the camera taken by startCamera in onResume. The two calls stay paired across
        // each pause and resume.
        scanner.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 100 is handled here; any other code goes only to the superclass.
        if (requestCode==100) {

            boolean allGranted = PermissionHelper.allGranted(grantResults);

            // On any denial, the dialog's button asks again through hasCameraPermission. The
            // request therefore repeats until the permission is granted.
            if (!allGranted) {
                DialogHelper.showMessage(this, getString(R.string.main_permissions_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        //Ask the permission again
                        hasCameraPermission();
                    }
                });
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The return value is ignored, so the camera is started even while a permission request is
        // still pending.
        hasCameraPermission();

        // The handler must be set before startCamera so that decoded results reach handleResult.
        scanner.setResultHandler(this);
        scanner.startCamera();
    }

    /**
     * Shows a loading dialog and fetches the configuration for appId. On success it stores the
     * configuration, subscribes to its topic, clears the ControlButton cache and applies the
     * primary color. A network error, or any exception in those steps, shows the network error
     * alert and calls scanner.resumeCameraPreview.
     */
    protected void loadOpenAppConfiguration(long appId) {

        // Stops the preview so that no further scans call handleResult while this load is running.
        scanner.stopCameraPreview();

        final Dialog loadingDialog = DialogHelper.showProgressDialog(this, getString(R.string.open_loading));

        NetworkController.get().getOpenAppConfiguration(appId, new NetworkController.OnResultNetworkListener<OpenAppConfiguration>() {
            @Override
            public void onSuccess(OpenAppConfiguration configuration) {
                // Dismissed first, so the dialog closes even if one of the following steps throws.
                loadingDialog.dismiss();

                try {
                    OpenAppConfig.get(OpenActivity.this).setConfig(OpenActivity.this, configuration);
                    new TopicSubscriber().subscribeMobile(OpenActivity.this, configuration.getId(), null);
                    ControlButton.clearCache();
                    ThemeManager.applyHexColor(OpenActivity.this, configuration.getPrimaryColor());
                }catch (Exception e) {
                    DialogHelper.showMessage(OpenActivity.this, getString(R.string.open_network_error), null);
                    scanner.resumeCameraPreview(OpenActivity.this);
                }
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
                DialogHelper.showMessage(OpenActivity.this, getString(R.string.open_network_error), null);
                scanner.resumeCameraPreview(OpenActivity.this);
            }
        });

    }

    /**
     * Checks the single CAMERA permission, paired with a rationale string. It returns true if the
     * permission is held. Otherwise it starts a request and returns false, and the user's answer
     * arrives later in onRequestPermissionsResult.
     */
    protected boolean hasCameraPermission() {


        List<PermissionEntry> permissions = new ArrayList<>();
        permissions.add(new PermissionEntry(Manifest.permission.CAMERA, getString(R.string.main_permission_camera)));


        boolean hasAllPermissions = PermissionHelper.hasAllPermissions(this, permissions);

        if (hasAllPermissions) {
            return true;
        } else {
            PermissionHelper.requestPermissions(this, permissions);
            return false;
        }
    }

}
