/*
 * Main screen that shows one page per controllable action, built from own devices, received shares
 * and device links, with a ControlActionsPager strip kept in step with a ViewPager2. onResume
 * gates entry on terms, app config, login and having actions, then starts Bluetooth discovery and
 * registers the receivers that onPause removes. The scan listener fills devicesInRange, and a 500
 * ms refresh loop marks each page as in or out of range. Camera and gallery results come back
 * through onActivityResult, which uses pendingAction and photoFile to find the page to update.
 */
package it.cybenex.app.and.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.ThemeManager;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.PrefStore;
import it.cybenex.app.and.db.ShareDeviceLinkStore;
import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.helper.AccessLogger;
import it.cybenex.app.and.helper.DeviceFactory;
import it.cybenex.app.and.helper.PermissionEntry;
import it.cybenex.app.and.helper.PermissionHelper;
import it.cybenex.app.and.helper.PictureUtils;
import it.cybenex.app.and.helper.ShareLinkHelper;
import it.cybenex.app.and.helper.ShareManager;
import it.cybenex.app.and.helper.TopicSubscriber;
import it.cybenex.app.and.helper.UserValidator;
import it.cybenex.app.and.helper.UuidProvider;
import it.cybenex.app.and.model.ActionDory;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.ControlUserInstallation;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.ShareGateAction;
import it.cybenex.app.and.model.link.ShareActionGateLink;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.model.link.push.LinkOpenClosePush;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.model.open.OpenAppConfiguration;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.open.OpenActivity;
import it.cybenex.app.and.ui.open.WelcomeOpenActivity;
import it.cybenex.app.and.ui.registration.RegistrationActivity;
import it.cybenex.app.and.ui.term.TermsActivity;
import it.cybenex.app.and.ui.tutorial.TutorialActivity;
import it.cybenex.app.and.ui.widget.ActionPagerAdapter;
import it.cybenex.app.and.ui.widget.ControlActionsPager;
import it.cybenex.app.and.ui.widget.ControlButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    protected static final String TAG = MainActivity.class.getSimpleName();

    protected ViewPager2 viewPager;
    /**
     * True between onResume and onPause; refreshRunnable and linkPushReceiver check it, so the
     * refresh loop stops and pushes are dropped while paused.
     */
    protected boolean resumed;
    /**
     * Runs the periodic refreshRunnable; created in onCreate, so it posts to the main looper.
     */
    protected Handler refreshHandler;
    /**
     * Used by DeviceRangeReceiver and ReconnectRunnable to post their delayed reconnect retries.
     */
    protected Handler retryHandler;
    protected ControlActionsPager devicesPager;
    /**
     * Devices seen by the current scan: onDeviceInRange adds, onOutOfRange removes by
     * case-insensitive address match, and updateDevicesInRange reads, all under lock.
     */
    protected Set<ControlDevice> devicesInRange = new HashSet<>();
    protected ActionPagerAdapter adapter;
    /**
     * Action whose page background is being replaced by a photo or picked image; refreshActions
     * also re-selects it after rebuilding the pages and then clears it.
     */
    protected ControlAction pendingAction;
    /**
     * Page index of pendingAction recorded when the camera or picker started; set to -1 once
     * refreshActions has restored it.
     */
    protected int pendingPosition;
    /**
     * Monitor shared by the scan callbacks, updateDevicesInRange and handleLinkPush.
     */
    protected Object lock = new Object();

    /**
     * Read once from the SHARE_RECEIVED extra in onCreate; when true, onResume keeps this screen
     * open even with no actions instead of going to WelcomeOpenActivity.
     */
    protected boolean shareReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(R.style.AppThemeNoActionBar);
        super.onCreate(savedInstanceState);

        new ThemeManager(this);

        setContentView(R.layout.activity_main);

        shareReceived = getIntent().getBooleanExtra("SHARE_RECEIVED", false);

        refreshHandler = new Handler();
        retryHandler = new Handler();

        viewPager = (ViewPager2) findViewById(R.id.viewpager);
        devicesPager = (ControlActionsPager) findViewById(R.id.devices_pager);

        adapter = new ActionPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // Keeps up to four pages on each side of the current one alive, so their fragments are not
        // recreated while swiping.
        viewPager.setOffscreenPageLimit(4);
        // Page swipe updates the strip selection; the listener below does the reverse, so either
        // control keeps the other in step.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(final int position) {
                super.onPageSelected(position);
                UiThreadHelper.runOnUiThread(MainActivity.this, new Runnable() {
                    public void run() {
                        // ViewPager2 also selects page 0 when the last page goes.
                        if (position >= adapter.getItemCount()) return;
                        ActionFragment fragment = adapter.getItem(position);
                        devicesPager.setActionSelected(fragment.getControlAction());
                    }
                });
            }
        });
        // getPosition maps the action chosen in the strip back to its page index.
        devicesPager.setOnActionSelectedListener(new ControlActionsPager.OnActionSelectedListener() {
            @Override
            public void onActionSelected(ControlAction controlAction) {
                // when the pager list change the selected index. also change the viewpager!
                viewPager.setCurrentItem(adapter.getPosition(controlAction));
            }
        });

        findViewById(R.id.settings_imagebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Shortcut delivered while the activity already exists: scroll to and open the action,
        // then strip the extra from getIntent(), which is the intent onResume checks, whether or
        // not the cast succeeded.
        if (intent != null && intent.hasExtra("ACTION_SHORTCUT")) {
            try {
                ControlAction action = (ControlAction) intent.getSerializableExtra("ACTION_SHORTCUT");
                scrollToAction(action);

                getIntent().removeExtra("ACTION_SHORTCUT");
            } catch (Exception e) {
                e.printStackTrace();
                getIntent().removeExtra("ACTION_SHORTCUT");
            }
        }
    }

    /**
     * Stops scanning, disconnects and stops the refresh loop, then unregisters the receivers. Each
     * unregister is wrapped because onResume can return before registering them, and the platform
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    protected void onPause() {
        resumed = false;
        DeviceManager.getInstance().stopDiscovery();
        DeviceManager.getInstance().disconnectDevice();
        cancelRefresh();

        try {
            unregisterReceiver(shareDeletedReceiver);
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(shareReceivedReceiver);
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(deviceDisconnectedReceiver);
        } catch (Exception e) {
        }

        try {
            LocalBroadcastManager.getInstance(this)
                     .unregisterReceiver(linkPushReceiver);
        } catch (Exception e) {
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For request code 100, any denied permission shows an error whose button asks for
        // location permission again, so the prompt comes back while a permission is still denied.
        switch (requestCode) {
            case 100: {
                boolean success = PermissionHelper.allGranted(grantResults);
                if (!success) {
                    DialogHelper.showMessage(this, getString(R.string.main_permissions_error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestLocationPermission();
                        }
                    });
                }
            } break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set first so the refresh loop and link pushes work as soon as they are scheduled below.
        resumed = true;

        // The singletons are initialised with the application context on every resume, before any
        // check below reads them.
        DeviceManager.init(getApplicationContext());
        DeviceStore.init(getApplicationContext());
        ControlUserStore.init(getApplicationContext());
        ShareStore.init(getApplicationContext());
        ShareDeviceLinkStore.initIfNeeded(getApplicationContext());

        PrefStore preferences = new PrefStore(this);

        // createInstallation does nothing without a logged-in user, and the flag is set only after
        // the topic subscription succeeds, so this retries on later resumes until then.
        if (!preferences.isInstallationCreated()) {
            createInstallation();
        }

        // Without accepted terms, TermsActivity opens but this activity is not finished, so it
        // stays in the back stack and repeats these checks when it resumes.
        if (!preferences.isTermsAccepted()) {
            startActivity(new Intent(this, TermsActivity.class));
            return;
        }

        // init logger
        AccessLogger.initialize(this);
        AccessLogger.getInstance().sendAccessesAsync();

        if (!OpenAppConfig.get(MainActivity.this).isConfigLoaded()) {
            startActivity(new Intent(MainActivity.this, OpenActivity.class));
            finish();
            return;
        }

        // Refreshes the stored configuration in the background; loadOpenConfig's callback applies
        // the result.
        loadOpenConfig(OpenAppConfig.get(MainActivity.this).getConfig().getId());

        if (!UserValidator.isLoggedIn()) {
            startActivity(new Intent(MainActivity.this, RegistrationActivity.class));
            finish();
            return;
        }

        // refreshActions builds the page list now and hands the view update to the UI thread; its
        // result says whether any page exists.
        boolean hasActions = refreshActions();

        if (!hasActions && !shareReceived) {
            startActivity(new Intent(MainActivity.this, WelcomeOpenActivity.class));
            finish();
            return;
        }

        if (!UserValidator.isLoggedIn()) {
            startActivity(new Intent(MainActivity.this, RegistrationActivity.class));
            finish();
            return;
        }

        // Discovery starts only when the Bluetooth service is ready and location permission is
        // already held. Otherwise the permission request or the Bluetooth-enable request is shown;
        // onActivityResult closes the screen on a cancelled result with request code 233.
        if (DeviceManager.getInstance().isServiceReady()) {
            if (requestLocationPermission()) {
                DeviceManager.getInstance().startDiscovery();
            }
        } else {
            DeviceManager.getInstance().requestBluetoothEnable(this);
        }

        // The listener is replaced on each resume. Both callbacks change devicesInRange under
        // lock, the same lock updateDevicesInRange reads it under.
        DeviceManager.getInstance().setScanListener(new DeviceManager.RangeListener() {
            @Override
            public void onOutOfRange(String deviceAddress) {
                Log.d(TAG, "device out of range " + deviceAddress);

                synchronized (lock) {
                    // Breaking right after remove ends the iteration before the modified set is
                    // read again, avoiding ConcurrentModificationException; only the first device
                    // with a matching address is removed.
                    for (ControlDevice device : devicesInRange) {
                        if (device.getAddress().equalsIgnoreCase(deviceAddress)) {
                            devicesInRange.remove(device);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onDeviceInRange(int serial, String deviceAddress, int rssi, String deviceName, int type, boolean isServiceDevice, boolean canConnect, boolean isBonded, boolean isShare, int hwId) {
                Log.d(TAG, "device " + serial + " in range " + rssi + "dBm " + deviceAddress + ": " + deviceName + ", " + type + ", " + isServiceDevice + ", " + canConnect + ", " + hwId);
                synchronized (lock) {
                    // A null from DeviceFactory leaves the set unchanged.
                    ControlDevice device = DeviceFactory.createDevice(serial, deviceAddress, rssi, deviceName, type, isServiceDevice, canConnect, isBonded, hwId);
                    if (device != null) {
                        devicesInRange.add(device);
                    }
                }
            }
        });

        // Starts the 500 ms loop that refreshes each page's in-range status.
        scheduleRefresh();

        // Shortcut launch: scroll to and open the requested action, then remove the extra so a
        // later resume does not repeat it, even when the cast fails.
        if (getIntent() != null && getIntent().hasExtra("ACTION_SHORTCUT")) {
            try {
                ControlAction action = (ControlAction)getIntent().getSerializableExtra("ACTION_SHORTCUT");
                scrollToAction(action);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getIntent().removeExtra("ACTION_SHORTCUT");
        }

        // Receivers are registered after every early return, so a resume that leaves early
        // registers none, and onPause's try blocks absorb the failed unregisters.
        IntentFilter shareDeletedFilter = new IntentFilter("it.cybenex.app.and.open.share_device_deleted");
        registerReceiver(shareDeletedReceiver, shareDeletedFilter);

        IntentFilter sharReceivedFilter = new IntentFilter("it.cybenex.app.and.open.share_received");
        registerReceiver(shareReceivedReceiver, sharReceivedFilter);

        IntentFilter deviceDisconnectedFilter = new IntentFilter("it.cybenex.app.and.open.device_disconnected");
        registerReceiver(deviceDisconnectedReceiver, deviceDisconnectedFilter);

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach linkPushReceiver.
        IntentFilter linkPushFilter = new IntentFilter("LinkOpenClosePushFilter");
        LocalBroadcastManager.getInstance(this)
                 .registerReceiver(linkPushReceiver, linkPushFilter);

        // Starts the share and link-share fetches; each success goes through showTutorialIfNeeded,
        // which rebuilds the pages.
        loadShares();
    }

    /**
     * Passes an in-app open/close push to handleLinkPush, but only while resumed; a missing or
     * wrongly typed extra is caught and printed.
     */
    protected BroadcastReceiver linkPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("LinkOpenClosePushData")) {
                try {
                    LinkOpenClosePush push = (LinkOpenClosePush) intent.getExtras().get("LinkOpenClosePushData");
                    if (resumed) {
                        handleLinkPush(push);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Finds the first ShareGateLinkFragment whose link serial, device serial and action number all
     * equal the push's, and shows the result on that page; with no match nothing happens.
     */
    public void handleLinkPush(LinkOpenClosePush push) {
        synchronized (lock) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                ActionFragment fragment = adapter.getItem(i);
                if (fragment instanceof ShareGateLinkFragment) {
                    ShareActionGateLink link = (ShareActionGateLink) fragment.getControlAction();
                    if (link.getShareDeviceLink().getLinkSerial() == push.getLinkSerial() &&
                            link.getShareDeviceLink().getDeviceSerial() == push.getDeviceSerial() &&
                            link.getNumber() == push.getAction()) {
                        ((ShareGateLinkFragment)fragment).showLinkResult(push);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The DelayedScrollRunnable posted here waits a further 400 ms before ScrollAndOpenRunnable
     * selects the page and opens the gate.
     */
    protected void scrollToAction(ControlAction action) {
        UiThreadHelper.runOnUiThread(this, new DelayedScrollRunnable(this, action));
    }

    /**
     * Cancelling first means at most one refresh is pending, so calls on every resume and every
     * tick never stack up into parallel loops.
     */
    protected void scheduleRefresh() {
        cancelRefresh();
        try {
            refreshHandler.postDelayed(refreshRunnable, 500);
        } catch (Exception e) {
        }
    }

    protected void cancelRefresh() {
        try {
            refreshHandler.removeCallbacks(refreshRunnable);
        } catch (Exception e) {
        }
    }

    /**
     * One tick updates every page's range status and then re-posts itself 500 ms later; the loop
     * ends once resumed is false or cancelRefresh removes it in onPause.
     */
    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (resumed) {
                updateDevicesInRange();
                scheduleRefresh();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent activityDataIntent) {
        super.onActivityResult(requestCode, resultCode, activityDataIntent);

        // A cancelled result for code 233 shows the Bluetooth error and closes the screen once it
        // is dismissed.
        if (requestCode == 233) {
            if (resultCode == Activity.RESULT_CANCELED) {
                DialogHelper.showMessage(this, getString(R.string.bluetooth_not_active_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        } else if (requestCode == 1001) {
            // Code 1001: the camera wrote to photoFile, which takePhoto passed as EXTRA_OUTPUT,
            // and that file becomes the background of pendingAction's page. pendingAction stays
            // set and is cleared by the next refreshActions.
            if (resultCode == Activity.RESULT_OK) {
                if (pendingAction != null) {
                    try {
                        adapter.getItem(adapter.getPosition(pendingAction)).setBackgroundFromFile(photoFile);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 1002) {
            // Code 1002: the picked image's URI is the data of the result intent.
            if (resultCode == Activity.RESULT_OK) {
                if (pendingAction != null) {
                    try {
                        Uri uri = activityDataIntent.getData();
                        adapter.getItem(adapter.getPosition(pendingAction)).setBackgroundFromUri(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * For each page, a device in devicesInRange with the same serial as the page's action marks it
     * in range and supplies its address; with no match the page gets false and null. Pages with a
     * null action always show out of range.
     */
    protected void updateDevicesInRange() {
        synchronized (lock) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                ActionFragment fragment = adapter.getItem(i);
                boolean found = false;
                String address = null;
                for (ControlDevice device : devicesInRange) {
                    if (fragment.getControlAction() != null &&
                            fragment.getControlAction().getSerial() == device.getSerial()) {
                        found = true;
                        address = device.getAddress();
                        break;
                    }
                }
                fragment.showActionStatus(found, address);
            }
        }
    }

    /**
     * Builds the page list from the stores in three passes, then swaps it into the adapter on the
     * UI thread, returning true if any page was added. Only the posted runnable touches views, and
     * showTutorialIfNeeded calls this from a background thread.
     */
    protected boolean refreshActions() {
        final List<ActionFragment> fragments = new ArrayList<>();

        boolean hasActions = false;

        DeviceStore.init(getApplicationContext());

        // own devices without a share: cloned solo actions and dory actions
        List<ControlDevice> controlDevices = DeviceStore.get().getDevices();
        // Pass 1 covers own devices with no share of the same serial in ShareStore. A solo device
        // adds a GateFragment only for cloned ActionSolo entries; a dory device adds a
        // DoryFragment for each ActionDory.
        for (ControlDevice device : controlDevices) {
            boolean hasShare = false;
            for (Share share : ShareStore.get().getSharesNew()) {
                if (share.getDeviceSerial() == device.getSerial()) {
                    hasShare = true;
                    break;
                }
            }
            if (!hasShare) {
                if (device instanceof DeviceSolo) {
                    DeviceSolo soloDevice = (DeviceSolo) device;
                    for (ControlAction action : soloDevice.getActions()) {
                        if (action instanceof ActionSolo) {
                            ActionSolo soloAction = (ActionSolo) action;
                            if (soloAction.isCloned()) {
                                fragments.add(GateFragment.newInstance(soloDevice, soloAction));
                                hasActions = true;
                            }
                        }
                    }
                } else if (device instanceof DeviceDory) {
                    DeviceDory doryDevice = (DeviceDory) device;
                    for (ControlAction action : doryDevice.getActions()) {
                        if (action instanceof ActionDory) {
                            fragments.add(DoryFragment.newInstance(doryDevice, (ActionDory) action));
                            hasActions = true;
                        }
                    }
                }
            }
        }

        // shared
        List<Share> shares = ShareStore.get().getSharesNew();
        // Pass 2 adds one ShareGateFragment for each action of each share.
        for (Share share : shares) {
            for (ControlAction action : share.getActions()) {
                fragments.add(ShareGateFragment.newInstance(new ShareGateAction(share, action)));
                hasActions = true;
            }
        }

        // links
        List<ShareDeviceLink> linkShares = ShareDeviceLinkStore.get().getSharesDeviceLink();
        // Pass 3 adds one ShareGateLinkFragment for each link action, tied either to a share of
        // that serial or to an own solo device.
        for (ShareDeviceLink share : linkShares) {
            List<ControlAction> actions = share.getActions();
            for (ControlAction action : actions) {
                ShareActionGateLink shareAction = new ShareActionGateLink(share, action);

                // Own DeviceSolo with the action's serial, or null when there is none.
                DeviceSolo device = null;
                for (ControlDevice dev : DeviceStore.get().getDevices()) {
                    if (dev.getSerial() == shareAction.getSerial() &&
                            dev instanceof DeviceSolo) {
                        device = (DeviceSolo) dev;
                        break;
                    }
                }
                // When an own solo device was found, its serial equals the share's, so the second
                // clause fails and foundShare stays null. For example, with own device 7 and a
                // share for serial 7, the device wins; a share is used only when no own solo
                // device has that serial.
                Share foundShare = null;
                for (Share sh : ShareStore.get().getSharesNew()) {
                    if (sh.getDeviceSerial() == shareAction.getSerial() &&
                            (device == null || device.getSerial() != sh.getDeviceSerial())) {
                        foundShare = sh;
                        break;
                    }
                }

                ShareGateLinkFragment fragment = null;
                if (foundShare != null) {
                    fragment = ShareGateLinkFragment.newInstanceForShare(shareAction, foundShare);
                } else {
                    // With neither a share nor an own device found, device is null here and the
                    // fragment is created for a null device.
                    fragment = ShareGateLinkFragment.newInstanceForDevice(shareAction, device);
                }

                // remove old fragment if found
                ActionFragment oldFragment = null;
                // Looks for an earlier page with the same serial and action number as this link
                // action; only the first such page is considered.
                for (ActionFragment frag : fragments) {
                    if (frag.getControlAction().getSerial() == action.getSerial() &&
                            frag.getControlAction().getNumber() == action.getNumber()) {
                        oldFragment = frag;
                        break;
                    }
                }
                // A matching page from pass 1 or 2 is replaced by the link page; if the first
                // match is already a link page, it is kept and the new one is added as well.
                if (oldFragment != null && !(oldFragment instanceof ShareGateLinkFragment)) {
                    // replace
                    fragments.remove(oldFragment);
                }

                fragments.add(fragment);

                hasActions = true;
            }
        }

        // All view work runs here on the UI thread: the adapter gets the new list, the strip is
        // rebuilt in the same order, and the current page is realigned to the strip's selected
        // action.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                adapter.setItems(fragments);
                adapter.notifyDataSetChanged();

                devicesPager.clearActions();

                for (ActionFragment fragment : adapter.getItems()) {
                    devicesPager.addAction(fragment.getControlAction());
                }

                viewPager.setCurrentItem(adapter.getPosition(devicesPager.getSelectedAction())); // set the correct index
                // The strip's adapter is populated only when there is at least one page.
                if (!fragments.isEmpty()) devicesPager.populateAdapter(MainActivity.this);

                // After a photo or image pick, return to the page index recorded when the picker
                // started and re-select that action, then clear both.
                if (pendingAction != null) {
                    viewPager.setCurrentItem(pendingPosition);
                    devicesPager.setActionSelected(pendingAction);

                    pendingAction = null;
                    pendingPosition = -1;
                }
            }
        });

        return hasActions;
    }

    /**
     * The camera starts only if some app handles ACTION_IMAGE_CAPTURE and the device has a camera;
     * otherwise pendingAction is cleared. If PictureUtils yields no file, no camera starts, but
     * pendingAction stays set.
     */
    public void takePhoto(ControlAction action) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {

            pendingAction = action;
            pendingPosition = adapter.getPosition(pendingAction);

            File photoFile = null;
            try {
                photoFile = PictureUtils.getPictureFile(this, pendingAction);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (photoFile != null) {
                this.photoFile = photoFile;
                Uri photoURI;
                if(Build.VERSION.SDK_INT > 23) {
                    photoURI = FileProvider.getUriForFile(
                            getApplicationContext(),
                            getApplicationContext().getPackageName() + ".provider",
                            this.photoFile);
                } else {
                    photoURI = Uri.fromFile(photoFile);
                }

                try {
                    // Gives the camera app read access to photoURI.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1001);
            }
        } else {
            pendingAction = null;
        }
    }

    /**
     * Records the target page and opens a chooser for a gallery image; the result comes back to
     * onActivityResult as code 1002.
     */
    public void pickImage(ControlAction action) {
        pendingAction = action;
        pendingPosition = adapter.getPosition(pendingAction);

        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(i, "Select Picture"), 1002);
    }

    /**
     * While any page reports a pending action, the check is repeated every 2000 ms instead of
     * rebuilding. After that, refreshActions runs on a new thread, and if no page remains,
     * TutorialActivity opens and this screen finishes.
     */
    protected void showTutorialIfNeeded() {
        for (ActionFragment fragment : adapter.getItems()) {
            if (fragment.isActionPending()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTutorialIfNeeded();
                    }
                }, 2000);
                return;
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!refreshActions()) {
                    startActivity(new Intent(MainActivity.this, TutorialActivity.class));
                    finish();
                }
            }
        }).start();
    }

    /**
     * When setConfig returns true, ControlButton's cache is cleared and the new primary color is
     * applied; when it returns false, nothing else changes. Network errors and exceptions while
     * applying are ignored.
     */
    protected void loadOpenConfig(final long configId) {
        NetworkController.get().getOpenAppConfiguration(configId, new NetworkController.OnResultNetworkListener<OpenAppConfiguration>() {
            @Override
            public void onSuccess(OpenAppConfiguration config) {
                try {
                    if (OpenAppConfig.get(MainActivity.this).setConfig(MainActivity.this, config)) {
                        ControlButton.clearCache();
                    } else {
                        return;
                    }

                    // reflect new color
                    ThemeManager.applyHexColor(MainActivity.this, config.getPrimaryColor());
                } catch (Exception e) {
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Returns true only when fine and coarse location are both already granted. Otherwise it
     * starts the request and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    protected boolean requestLocationPermission() {
        List<PermissionEntry> permissions = new ArrayList<>();
        permissions.add(new PermissionEntry(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.main_permission_position)));
        permissions.add(new PermissionEntry(Manifest.permission.ACCESS_COARSE_LOCATION, getString(R.string.main_permission_position)));
        if (!PermissionHelper.hasAllPermissions(this, permissions)) {
            PermissionHelper.requestPermissions(this, permissions);
            return false;
        }
        return true;
    }

    /**
     * Camera output target set by takePhoto and read in onActivityResult for code 1001.
     */
    protected File photoFile;

    /**
     * Handles the device_disconnected broadcast by retrying discovery through DeviceRangeReceiver.
     */
    protected BroadcastReceiver deviceDisconnectedReceiver = new DeviceRangeReceiver(this);

    /**
     * Registers this phone for the logged-in user, then subscribes the user's topic; only that
     * subscription's success sets the installation-created flag, so any failure leaves it false
     * for onResume to retry. subscribeAll starts at once without waiting for the network call.
     */
    protected void createInstallation() {
        if (UserValidator.isLoggedIn()) {
            ControlUserInstallation installation = new ControlUserInstallation();
            installation.setDeviceType("Mobile");
            installation.setDeviceUid(UuidProvider.getUuid(this));
            installation.setUserUid(ControlUserStore.get().getUser().getUid());

            NetworkController.get().createUpdateUserInstallation(installation, new NetworkController.OnResultNetworkListener<Boolean>() {
                @Override
                public void onSuccess(Boolean ok) {
                    new TopicSubscriber().subscribeUser(MainActivity.this, ControlUserStore.get().getUser().getUid(), new TopicSubscriber.TopicCallback() {
                        public void onSuccess() {
                            PrefStore preferences = new PrefStore(MainActivity.this);
                            preferences.setInstallationCreated(true);
                        }

                        @Override
                        public void onError() {
                        }
                    });
                }

                @Override
                public void onError() {
                }
            });

            new TopicSubscriber().subscribeAll(this, null);
        }
    }

    /**
     * showTutorialIfNeeded rebuilds the pages and leaves for the tutorial if none remain.
     */
    protected BroadcastReceiver shareDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reload actions
            showTutorialIfNeeded();
        }
    };

    protected BroadcastReceiver shareReceivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reload shares
            loadShares();
        }
    };

    /**
     * The two fetches run independently and each success calls showTutorialIfNeeded, so the pages
     * can be rebuilt twice; errors from either fetch are ignored.
     */
    protected void loadShares() {
        // fetch shares
        ShareManager.refreshShares(MainActivity.this, new ShareManager.ShareListCallback() {
            @Override
            public void onShares(List<Share> shares) {
                showTutorialIfNeeded();
            }

            @Override
            public void onError() {
            }
        });

        // fetch shares Link
        ShareLinkHelper.fetchMyLinkShares(this, new ShareLinkHelper.SharesCallback() {
            @Override
            public void onSharesLoaded(List<ShareDeviceLink> shares) {
                showTutorialIfNeeded();
            }

            @Override
            public void onError() {
            }
        });
    }
}
