/*
 * Base for a fragment that shows one control action. Subclasses supply the action and its status,
 * and this class manages the action's background picture, the camera permission, the network
 * check, an id and the location service. setBackgroundFromFile and setBackgroundFromUri store a
 * picture through PictureUtils and then call loadBackground. loadBackground shows the action's own
 * picture file when it exists and otherwise loads the configured background URL with Glide.
 * Methods that call getView() need the fragment's view to exist, so they must run between view
 * creation and destruction.
 */
package it.cybenex.app.and.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.helper.PermissionEntry;
import it.cybenex.app.and.helper.PermissionHelper;
import it.cybenex.app.and.helper.PictureUtils;
import it.cybenex.app.and.helper.TakePictureDialogHelper;
import it.cybenex.app.and.location.LocationTracker;
import it.cybenex.app.and.location.LocationUtils;
import it.cybenex.app.and.location.UpdateDevicePositionService;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.open.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must lay out an ImageView with id bg_imageview, because every background method looks
 * it up by that id.
 */
public abstract class ActionFragment extends Fragment {

    /**
     * The abstract members report the action this fragment controls and its state, and
     * getControlAction feeds every picture and location helper below.
     */
    public abstract boolean canExecuteAction(ControlAction controlAction);

    public abstract void onActionChanged(ControlAction controlAction);

    public abstract void showActionStatus(boolean activated, String message);

    public abstract ControlAction getControlAction();

    public abstract boolean isActionActive();

    public abstract boolean isActionPending();

    /**
     * When the camera permission is missing it only asks for it and returns, so the dialog opens
     * only on a later call made after the permission is granted.
     */
    protected void openPictureDialog() {
        List<PermissionEntry> perms = new ArrayList<>();
        perms.add(new PermissionEntry(Manifest.permission.CAMERA, getString(R.string.main_permission_camera)));
        if (!PermissionHelper.hasAllPermissions(getActivity(), perms)) {
            PermissionHelper.requestPermissions(getActivity(), perms);
            return;
        }
        TakePictureDialogHelper takePictureDialogHelper = new TakePictureDialogHelper();
        takePictureDialogHelper.setListener(new TakePictureDialogHelper.PictureSourceListener() {
            @Override
            public void onSelected(TakePictureDialogHelper.Selection selection) {
                // The camera and gallery choices are passed to the host, which must be a
                // MainActivity or the cast fails. Any other choice removes the custom picture.
                if (selection == TakePictureDialogHelper.Selection.SCATTA) {
                    ((MainActivity)getActivity()).takePhoto(getControlAction());
                }
                else if (selection == TakePictureDialogHelper.Selection.GALLERIA) {
                    ((MainActivity)getActivity()).pickImage(getControlAction());
                }
                else {
                    final String imagePath = PictureUtils.getPictureFilePath(getActivity(), getControlAction());
                    // The result of delete is ignored. Once the file is gone, loadBackground takes
                    // its URL branch and shows the configured image.
                    new File(imagePath).delete();
                    loadBackground();
                }
            }
        });
        takePictureDialogHelper.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Joins the decimal strings of serial, number and this object's hashCode, then parses the
     * result. For example, serial 12, number 3 and hashCode 456 give "123456", which becomes
     * 123456.
     */
    public long getUniqueId() {
        String num = Integer.toString(getControlAction().getSerial()) +
                Integer.toString(getControlAction().getNumber());
        String id = num + Integer.toString(hashCode());
        return Long.parseLong(id);
    }

    /**
     * Reports whether there is a default network that is connected or connecting. Any exception,
     * such as a null activity after detach, is reported as no network.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The view's current width and height are passed so the stored picture can be sized for it. On
     * any failure the bundled bg drawable is set on the UI thread instead.
     */
    public void setBackgroundFromFile(File file) {
        ImageView backgroundView = getView().findViewById(R.id.bg_imageview);
        try {
            PictureUtils.loadRotatedBitmap(getContext(), getControlAction(), file, backgroundView.getWidth(), backgroundView.getHeight());
            loadBackground();
        }
        catch (Exception e) {
            e.printStackTrace();
            UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                @Override
                public void run() {
                    ImageView backgroundView = getView().findViewById(R.id.bg_imageview);
                    backgroundView.setImageResource(R.drawable.bg);
                }
            });
        }
    }

    /**
     * Same flow as setBackgroundFromFile, but the picture is read from a content Uri through the
     * activity's ContentResolver before it is cached for this action.
     */
    public void setBackgroundFromUri(Uri uri) {
        ImageView backgroundView = getView().findViewById(R.id.bg_imageview);
        try {
            PictureUtils.loadAndCacheBitmap(getActivity().getApplicationContext(),
                    getActivity().getContentResolver(), uri,
                    getControlAction(), backgroundView.getWidth(), backgroundView.getHeight());
            loadBackground();
        }
        catch (Exception e) {
            e.printStackTrace();
            UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                @Override
                public void run() {
                    ImageView backgroundView = getView().findViewById(R.id.bg_imageview);
                    backgroundView.setImageResource(R.drawable.bg);
                }
            });
        }
    }

    /**
     * The custom file takes priority over the remote URL. If the file path lookup or anything
     * before the thread start throws, the outer catch loads the URL.
     */
    protected void loadBackground() {
        try {
            final ImageView backgroundView = getView().findViewById(R.id.bg_imageview);
            // from custom image file
            final String imagePath = PictureUtils.getPictureFilePath(getActivity(), getControlAction());
            // The existence check runs on the calling thread, and decoding happens later on the
            // worker thread.
            if (new File(imagePath).exists()) {
                // Decoding runs off the main thread. Only the view update is posted back to the
                // UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Drawable drawable = new BitmapDrawable(
                                    getResources(),
                                    PictureUtils.decodeBitmapFile(imagePath)
                            );
                            UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    backgroundView.setImageDrawable(drawable);
                                }
                            });
                        }
                        catch (Exception e) {
                            // A decode failure falls back to the configured URL. The work is
                            // posted to the view so that Glide is started on the main thread and
                            // not on the worker.
                            e.printStackTrace();
                            backgroundView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        final String imgBackgroundUrl = OpenAppConfig.get(backgroundView.getContext()).getConfig().getBackgroundImageUrl();
                                        Glide.with(backgroundView)
                                                .load(imgBackgroundUrl)
                                                .centerCrop()
                                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                                .into(backgroundView);
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
            else {
                // from url
                final String imgBackgroundUrl = OpenAppConfig.get(getContext()).getConfig().getBackgroundImageUrl();
                // Glide.with(this) ties the request to the fragment's lifecycle, and
                // DiskCacheStrategy.DATA keeps the downloaded bytes on disk for later loads.
                Glide.with(this)
                        .load(imgBackgroundUrl)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(backgroundView);
            }
        }
        catch (Exception e) {
            // The URL load is retried here without its own try, so an exception from this fallback
            // reaches the caller.
            final String imgBackgroundUrl = OpenAppConfig.get(getContext()).getConfig().getBackgroundImageUrl();
            final ImageView backgroundView = getView().findViewById(R.id.bg_imageview);
            Glide.with(this)
                    .load(imgBackgroundUrl)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(backgroundView);
        }
    }

    /**
     * The service starts only when location is enabled on the device and the tracker singleton is
     * already tracking. It receives this action's address under the extra_device_address key.
     */
    protected void startLocationService() {
        // start tracking if active
        boolean isLocationEnabled = LocationUtils.isLocationEnabled(getContext());
        LocationTracker locationTracker = LocationTracker.getInstance(getContext());
        if (isLocationEnabled && locationTracker.isTracking()) {
            final Intent tracker = new Intent(getContext(), UpdateDevicePositionService.class);
            tracker.putExtra("extra_device_address",
                    getControlAction().getAddress());
            getActivity().startService(tracker);
        }
    }
}
