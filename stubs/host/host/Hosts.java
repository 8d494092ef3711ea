// The hosts the app talks to, started together for the start and the tests: the cloud service
// stand-in, an SNTP responder and the simulated devices near the phone, with the app's settings
// pointed at them, and Firebase's pushes delivered to the app as its server would.
package host;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import host.ble.SimulatedDevices;
import host.cloud.CloudServer;
import host.firebase.ShadowFirebaseMessaging;
import host.ntp.SntpServer;

import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.network.NetworkController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;

public final class Hosts {
    public final CloudServer cloud;
    public final SntpServer sntp;

    private Hosts(CloudServer cloud) throws IOException {
        this.cloud = cloud;
        this.sntp = new SntpServer();
        NetworkController.setBaseUrl(cloud.getBaseUrl());
        NetworkTimeFetcher.server = sntp.getServer();
        final Handler main = new Handler(Looper.getMainLooper());
        cloud.setPushListener((topic, data) -> main.post(() -> ShadowFirebaseMessaging.deliver(topic, data)));
        // The cloud hands a command to a simulated Link over the Link's connection.
        cloud.setLinks((serial, device, channel) -> {
            host.ble.SimulatedDevice link = SimulatedDevices.find(serial);
            return link instanceof host.ble.SimulatedLink ? ((host.ble.SimulatedLink) link).relay(device, channel) : null;
        });
        // What the user grants when Android asks.
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        // The phone has a camera, and a camera app answers ACTION_IMAGE_CAPTURE (the start takes its picture; a test returns one).
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "host.camera";
        camera.activityInfo.name = "host.camera.Capture";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Starts the hosts with the devices of the spec ("Type:serial[:pin],…", see SimulatedDevices).
     */
    public static Hosts start(String devices) throws IOException {
        return start(new CloudServer(), devices);
    }

    /** As start(String), with a cloud stand-in the caller made (a test's subclass). */
    public static Hosts start(CloudServer cloud, String devices) throws IOException {
        Hosts hosts = new Hosts(cloud);
        if (devices != null && !devices.isEmpty()) {
            SimulatedDevices.start(devices);
        }
        // The Wi-Fi around the phone and the Links: "Home" (2.4 GHz, password secret123, with
        // internet) and "Home-5G" (5 GHz), as the phone's scan finds them.
        java.util.List<android.net.wifi.ScanResult> scan = new java.util.ArrayList<>();
        for (String[] network : new String[][]{{"Home", "2437"}, {"Home-5G", "5180"}}) {
            android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
            result.SSID = network[0];
            result.frequency = Integer.parseInt(network[1]);
            scan.add(result);
            for (host.ble.SimulatedDevice device : SimulatedDevices.all()) {
                if (device instanceof host.ble.SimulatedLink) {
                    ((host.ble.SimulatedLink) device).addAccessPoint(network[0], "secret123", true);
                }
            }
        }
        Shadows.shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.WIFI_SERVICE)).setScanResults(scan);
        return hosts;
    }

    public void stop() {
        SimulatedDevices.reset();
        cloud.stop();
        sntp.stop();
        ShadowFirebaseMessaging.reset();
        host.location.ShadowLocationServices.reset();
        // FileProvider keeps each authority's folders statically; the next test has other ones.
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    /** Runs the app's services it started since the last call, as Android would (Robolectric only records them). */
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        android.content.Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                org.robolectric.Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), intent).create().startCommand(0, 1).destroy();
            }
        }
    }
}
