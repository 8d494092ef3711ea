/*
 * Builds the settings screen. It opens one activity per menu entry, fills in the app version, the
 * user name and the branding from the OpenAppConfig configuration, and shows the admin and
 * integration sections only when the stored devices call for them. The notification switch ties
 * LocationTracker, GeofenceManager and the system location setting together: turning it on needs
 * location enabled, otherwise a dialog sends the user to the system settings with request code 0,
 * and onActivityResult reads the location state again when that screen returns. onResume checks
 * the login again and brings the switch back in step each time the screen comes back.
 */
package it.cybenex.app.and.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.ShareDeviceLinkStore;
import it.cybenex.app.and.helper.UserValidator;
import it.cybenex.app.and.helper.NotificationHelper;
import it.cybenex.app.and.location.GeofenceManager;
import it.cybenex.app.and.location.GeofenceService;
import it.cybenex.app.and.location.LocationTracker;
import it.cybenex.app.and.location.LocationUtils;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.model.open.OpenAppConfig;
import it.cybenex.app.and.model.open.OpenAppConfiguration;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.integration.IntegrationsActivity;
import it.cybenex.app.and.ui.log.SelectLogDeviceActivity;
import it.cybenex.app.and.ui.open.OpenContentsActivity;
import it.cybenex.app.and.ui.open.OpenNotificationsActivity;
import it.cybenex.app.and.ui.open.OpenPageActivity;
import it.cybenex.app.and.ui.registration.RegistrationActivity;
import it.cybenex.app.and.ui.registration.UserProfileActivity;
import it.cybenex.app.and.ui.share.ShareSelectDeviceActivity;
import it.cybenex.app.and.ui.support.RequestSupportActivity;
import it.cybenex.app.and.ui.term.PolicyActivity;
import it.cybenex.app.and.ui.tutorial.TutorialActivity;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import java.util.List;

public class SettingsActivity extends BaseActivity {

    /**
     * Offers to open the system location settings. The positive button starts them for result with
     * request code 0, which onActivityResult matches; the other button leaves the notification
     * switch unselected.
     */
    private void showLocationRequiredDialog() {
        DialogHelper.showConfirmDialog(SettingsActivity.this, getString(R.string.location_services_not_enabled_message), getString(R.string.location_services_dialog_yes), getString(R.string.location_services_dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0);
                } else {
                    UiThreadHelper.runOnUiThread(SettingsActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.settings_notification_button).setSelected(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent data)
    {
        super.onActivityResult(requestcode, resultcode, data);

        // Request code 0 is the only one started here, from showLocationRequiredDialog. Whatever
        // the system screen returns, the switch, the tracker and the geofences follow the location
        // state read now, not the result code.
        if (requestcode == 0)
        {
            LocationTracker locationTracker = LocationTracker.getInstance(this);
            if (LocationUtils.isLocationEnabled(this))
            {
                findViewById(R.id.settings_notification_button).setSelected(true);
                locationTracker.setEnabled(true);
                GeofenceManager geofenceManager = new GeofenceManager(getApplicationContext());
                // Geofences are registered for every stored device each time location is found to
                // be on; toggleNotifications makes the same call.
                geofenceManager.registerGeofences(DeviceStore.get().getDevices());
            }
            else
            {
                findViewById(R.id.settings_notification_button).setSelected(false);
                locationTracker.setEnabled(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);

        lockScreen();

        // A failed version lookup is only printed, and the version text is then not set here.
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView appver = (TextView) findViewById(R.id.settings_app_version_textview);
            // settings_app_version is a format string whose placeholder receives versionName.
            appver.setText(String.format(getString(R.string.settings_app_version), packageInfo.versionName));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }


        findViewById(R.id.settings_manage_solos_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingsActivity.this, SelectDeviceActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingsActivity.this, ShareSelectDeviceActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_history_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingsActivity.this, SelectLogDeviceActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_notification_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNotifications();
            }
        });

        findViewById(R.id.settings_help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingsActivity.this, TutorialActivity.class);
                intent.putExtra("extra_close_after", true);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_compatibility_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingsActivity.this, CompatibilityActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingsActivity.this, UserProfileActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_support_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingsActivity.this, RequestSupportActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.notification_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingsActivity.this, OpenNotificationsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.contents_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingsActivity.this, OpenContentsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_page_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingsActivity.this, OpenPageActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_privacy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingsActivity.this, PolicyActivity.class);
                intent.putExtra("policy_show_consent", false);
                startActivity(intent);
            }
        });
        findViewById(R.id.integrations_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingsActivity.this, IntegrationsActivity.class);
                startActivity(intent);
            }
        });

        // DeviceStore is initialised with the application context before its first use below.
        // onResume and toggleNotifications read it after this point.
        DeviceStore.init(getApplicationContext());
        // The integrations section is made visible if at least one stored device is a DeviceLink,
        // or if any shared link exists. Nothing in this class hides it again.
        for(ControlDevice controlDevice: DeviceStore.get().getDevices())
        {
            if(controlDevice instanceof DeviceLink)
                findViewById(R.id.integrations_layout).setVisibility(View.VISIBLE);
        }

        if(!ShareDeviceLinkStore.get().getSharesDeviceLink().isEmpty())
        {
            findViewById(R.id.integrations_layout).setVisibility(View.VISIBLE);
        }

        // Branding comes from OpenAppConfig. The open and logo sections are always shown, support
        // is hidden only when isShow1ControlAssistance is false, and the custom page entry is
        // filled and shown only when the config reports one.
        OpenAppConfiguration config = OpenAppConfig.get(this).getConfig();

        findViewById(R.id.open_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.open_logo_layout).setVisibility(View.VISIBLE);

        if (!config.isShow1ControlAssistance())
        {
            findViewById(R.id.settings_support_layout).setVisibility(View.GONE);
        }

        if (config.isCustomPageAvailable())
        {
            findViewById(R.id.settings_page_layout).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.title_page_textview)).setText(config.getCustomPageTitle());
            ((TextView)findViewById(R.id.description_page_textview)).setText(config.getCustomPageDescription());

        }

        findViewById(R.id.company_textview).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.company_textview)).setText(config.getCompany());

        ((TextView)findViewById(R.id.website_textview)).setText(config.getWebsite());


        // Glide loads the logo with centre crop and DiskCacheStrategy.DATA, which caches the
        // downloaded source data on disk rather than the resized result.
        String url = config.getLogoImageUrl();
        Glide.with(this)
                .load(url)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into((ImageView) findViewById(R.id.logo_imageview));


    }

    @Override
    protected void onResume() {
        super.onResume();

        // A logged-out user is sent to registration and this screen is finished. The return skips
        // the user and device reads below.
        if (!UserValidator.isLoggedIn())
        {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
            return;
        }

        ControlUser controlUser = ControlUserStore.get().getUser();
        TextView userTextView = (TextView) findViewById(R.id.settings_profile_textview);
        userTextView.setText(controlUser.getUsername());

        // The admin section is shown when at least one stored device reports Admin as its user
        // type; one Admin among three devices is enough. With no devices it stays hidden.
        boolean isAdmin = false;
        List<ControlDevice> devices = DeviceStore.get().getDevices();
        for (ControlDevice controlDevice : devices)
        {
            if (controlDevice.getSecurityData().getUserType() == SecurityData.UserType.Admin)
                isAdmin = true;
        }

        findViewById(R.id.admin_features_layout).setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        LocationTracker locationTracker = LocationTracker.getInstance(this);
        // Only a tracker that is already enabled is brought back in step: if location was turned
        // off outside the app, the tracker is disabled and the switch unselected. A disabled
        // tracker is left alone, and the switch keeps its current state.
        if (locationTracker.isEnabled())
        {
            boolean enabled = LocationUtils.isLocationEnabled(SettingsActivity.this);
            locationTracker.setEnabled(enabled);
            findViewById(R.id.settings_notification_button).setSelected(enabled);
        }
    }

    /**
     * Flips the switch first and then acts on its new state.
     */
    protected void toggleNotifications()
    {
        View buttonView = findViewById(R.id.settings_notification_button);
        buttonView.setSelected(!buttonView.isSelected());

        LocationTracker locationTracker = LocationTracker.getInstance(this);
        GeofenceManager geofenceManager = new GeofenceManager(getApplicationContext());
        if (buttonView.isSelected())
        {
            // Turning on needs system location. With it enabled, tracking starts and geofences are
            // registered for all stored devices; without it, the switch is reverted, the tracker
            // is kept off and the user is asked to enable location.
            if (LocationUtils.isLocationEnabled(SettingsActivity.this)) {
                locationTracker.setEnabled(true);
                geofenceManager.registerGeofences(DeviceStore.get().getDevices());
            } else {
                buttonView.setSelected(false);
                locationTracker.setEnabled(false);
                showLocationRequiredDialog();
            }
        }
        else
        {
            // Turning off stops tracking, removes the geofences, starts GeofenceService with the
            // ClearNofitifcation extra set to true, and calls NotificationHelper.cancelAll.
            locationTracker.setEnabled(false);
            geofenceManager.unregisterGeofences();
            Intent intenet = new Intent(SettingsActivity.this, GeofenceService.class);
            intenet.putExtra("ClearNofitifcation", true);
            startService(intenet);
            NotificationHelper.cancelAll(SettingsActivity.this);
        }
    }
}
