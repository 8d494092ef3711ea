// The start: launches the app as Android would, through the launcher intent, under Robolectric as
// its host (ControlApp from the manifest, then the launcher activity), with the host stand-ins
// running (Hosts). It prints the texts of the visible views and writes a screenshot PNG. Optional
// steps act as the user would, e.g.
//   mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="click:accept_button"
// Steps, separated by ';': click:<view id>[/<id of a view in it>], type:<view id>=<text>, tap:<text> (a list's row too),
// item:<list id>=<position> (a row or cell without text), menu:<item id>, picker:<yyyy-mm-dd>|<h:m>,
// link:<text or href> (a tap on a link of the web page shown, the page the cloud serves),
// dialog:positive|negative|neutral, back, wait:<ms>; the host's parts: scan:<QR
// text> (the camera), sms:<view id>=<phone> (the SMS code), remote:<serial>=<kind> (a remote
// pressed near a Solo), away:<serial>=true|false (a device out of range), clockstop:<serial> (its
// date lost), forget:<serial> (its users lost), ntp:off|on (the time server down); more below.
// The notifications the app posts and the toasts it shows are printed after each step. Another app's screen the app
// starts (a share sheet) is printed with what it got, and a file on the cloud with what the
// viewer shows. Other properties: devices (see SimulatedDevices.start), screenshot (the PNG's path).
// launch (-Dlaunch=<target>, the first launch instead of the launcher intent; launch:<target> as a
// step) starts the app as Android would for another app: a link (https://…,
// it.cybenex.app.and.open://…) is a VIEW intent to the activity whose manifest filter takes it (a
// link no activity takes opens in the browser, which follows the page's forward; launch: alone
// taps the link in the text a share sheet got);
// <activity class>[?<extra>=<value>&…] names an activity with extras, a value being a string or
// int:<n>, long:<n>, bool:<true|false>, device:<serial> (the device the phone stores), remote:<type>/<subtype>
// (a copied remote's data, a fixed-code remote's as the copy flow leaves it). A singleTop
// activity already on top gets onNewIntent, as on Android. vinci:<serial>: a Vinci system's share.
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        hosts = Hosts.start(System.getProperty("devices", "Solo:1001:12345678,Dory:2002:12345678,Link:3003:12345678"));
        try {
            // The installer's configuration, as its QR code names it (scan:<link with id=…>).
            com.google.gson.JsonObject installer = new com.google.gson.JsonObject();
            installer.addProperty("company", "Installer");
            installer.addProperty("primaryColor", "#1e5aa0");
            installer.addProperty("primaryDarkColor", "#143c6e");
            installer.addProperty("accentColor", "#f0a030");
            installer.addProperty("textColor", "#202020");
            installer.addProperty("textHighlightColor", "#ffffff");
            installer.addProperty("show1ControlAssistance", true);
            installer.addProperty("customPageAvailable", true);
            installer.addProperty("customPageTitle", "Our offers");
            installer.addProperty("customPageDescription", "This month's offers");
            installerId = hosts.cloud.addOpenAppConfiguration(installer);
            System.out.println("installer configuration id " + installerId);
            // its content: two messages, a file and its custom page
            hosts.cloud.addOpenAppMessage(installerId, "Welcome", "Your gates in the app", "<p>Welcome from your installer.</p>");
            hosts.cloud.addOpenAppMessage(installerId, "Service visit", "Yearly check on 1 March", "<p>We check your gates on 1 March.</p>");
            hosts.cloud.addOpenAppFile(installerId, "Gate manual", "How to use your gate",
                    hosts.cloud.putFile("gate-manual.txt", "Gate manual\nPress the gate's button in the app to open it.\n"), "gate-manual.txt");
            hosts.cloud.setOpenAppPage(installerId, "Our offers", "<h1>Our offers</h1><p>A second remote at half price.</p>");
            // The phone stands by the devices (its GPS fix; see location:).
            host.location.ShadowLocationServices.moveTo(45.4642, 9.1900);
            // The smart-home service's homes of the user with the README's phone, and their rooms.
            long home = hosts.cloud.addHome("+393331234567", "Home");
            hosts.cloud.addRoom(home, "Kitchen");
            hosts.cloud.addRoom(home, "Living room");
            hosts.cloud.addRoom(hosts.cloud.addHome("+393331234567", "Seaside house"), "Terrace");
            String first = System.getProperty("launch");
            launch(first != null ? intentFor(first) : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            settle(1000);
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    System.out.println("> " + step.trim());
                    step(step.trim());
                    settle(1000);
                    printNotifications();
                    printToasts();
                }
            }
            show();
        } finally {
            hosts.stop();
        }
    }

    private Hosts hosts;
    private long installerId;

    /** The last screen of another app the app started. */
    private Intent external;

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty() && top().getClass() == type && app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) { // on top already: it gets the intent
            stack.get(stack.size() - 1).pause().newIntent(intent).resume();
            return;
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the main looper for the given time while the hosts answer, following the activities the app starts and finishes. */
    private void settle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Hosts.runStartedServices();
            Intent next;
            while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
                if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())) {
                    takePicture(next);
                    continue;
                }
                if (next.getComponent() == null || !next.getComponent().getClassName().startsWith("it.cybenex")) {
                    // Another app's screen (a share sheet, the browser, Google's sign-in, the SMS
                    // composer, the gallery): shown as what it got; steps answer for it.
                    external = next;
                    Intent target = next.getParcelableExtra(Intent.EXTRA_INTENT);
                    Intent shown = target != null ? target : next;
                    System.out.println("-> other app: " + shown + " " + shown.getExtras());
                    if (shown.getDataString() != null && shown.getDataString().startsWith(hosts.cloud.getBaseUrl())) {
                        System.out.println("   it shows: " + get(shown.getDataString()).trim().replace("\n", " | ")); // the viewer downloads it
                    }
                    continue;
                }
                launch(next);
                t = 0;
            }
            while (stack.size() > 1 && top().isFinishing()) {
                Activity done = stack.remove(stack.size() - 1).pause().stop().destroy().get();
                Activity caller = top();
                try {
                    // what a screen started for a result hands back to the one that started it
                    Shadows.shadowOf(caller).receiveResult(done.getIntent(), Shadows.shadowOf(done).getResultCode(),
                            Shadows.shadowOf(done).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // it was started without asking for a result
                }
                if (!caller.isFinishing()) {
                    // one that finished meanwhile (e.g. closed by a broadcast) is not shown again
                    stack.get(stack.size() - 1).restart().start().resume();
                }
                t = 0;
            }
        }
    }

    /** The camera app (Hosts registers it): a plain picture where the app asked, then RESULT_OK. */
    private void takePicture(Intent capture) throws Exception {
        android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The descriptor is closed by the stream: closing it through Android's classes needs java.io opened on Java 17.
        try (FileOutputStream out = new FileOutputStream(app.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor())) {
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
            picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        System.out.println("-> camera: picture to " + output);
        Shadows.shadowOf(top()).receiveResult(capture, Activity.RESULT_OK, null);
    }

    private View find(String idName) {
        if (idName.contains("/")) { // a view inside another, e.g. open_imagebutton/open_close_imagebutton
            int inner = app.getResources().getIdentifier(idName.substring(idName.indexOf('/') + 1), "id", app.getPackageName());
            return find(idName.substring(0, idName.indexOf('/'))).findViewById(inner);
        }
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : top().findViewById(id);
    }

    private static View findText(View view, String text) {
        return find(view, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    private void step(String step) {
        String[] s = step.split(":", 2);
        String arg = s.length > 1 ? s[1] : "";
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogShown = dialog != null && dialog.isShowing();
        switch (s[0]) {
            case "click":
                find(arg).performClick();
                break;
            case "type":
                ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "tap":
                View v = dialogShown ? findText(dialog.getWindow().getDecorView(), arg) : null;
                v = v != null ? v : findText(top().getWindow().getDecorView(), arg);
                // A text inside a list's row: the tap reaches the row, as on a screen.
                while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
                    v = (View) v.getParent();
                }
                if (!v.hasOnClickListeners() && v.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else {
                    v.performClick();
                }
                break;
            case "item": { // item:<list or grid id>=<position>: a row or cell without text (an icon)
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) find(arg.substring(0, arg.indexOf('=')));
                int position = Integer.parseInt(arg.substring(arg.indexOf('=') + 1));
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
                break;
            }
            case "link": { // link:<text or href>: a tap on that link of the web page shown, the page the cloud serves for its path
                android.webkit.WebView web = (android.webkit.WebView) find(top().getWindow().getDecorView(), view -> view instanceof android.webkit.WebView);
                String page = get(hosts.cloud.getBaseUrl() + java.net.URI.create(web.getUrl()).getPath().substring(1));
                java.util.regex.Matcher a = java.util.regex.Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(page);
                String href = null;
                while (href == null && a.find()) {
                    href = arg.equals(a.group(1)) || arg.equals(a.group(2)) ? java.net.URI.create(web.getUrl()).resolve(a.group(1)).toString() : null;
                }
                if (href == null) {
                    throw new IllegalArgumentException("no link " + arg + " on " + web.getUrl());
                }
                System.out.println("-> link " + href);
                if (!Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href)) {
                    web.loadUrl(href);
                }
                break;
            }
            case "webadmin": // webadmin:<code>: the code the service's web administration page shows
                hosts.cloud.addWebAdminCode(arg);
                break;
            case "menu":
                Shadows.shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(arg, "id", app.getPackageName()));
                break;
            case "dialog":
                int which = arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                        : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE;
                if (dialog instanceof AlertDialog) {
                    ((AlertDialog) dialog).getButton(which).performClick();
                } else {
                    ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
                }
                break;
            case "picker": // picker:<yyyy-mm-dd>|<h:m>: the user turns the wheels of the date or time picker shown
                if (dialog instanceof android.app.TimePickerDialog) {
                    ((android.app.TimePickerDialog) dialog).updateTime(Integer.parseInt(arg.split(":")[0]), Integer.parseInt(arg.split(":")[1]));
                } else {
                    String[] d = arg.split("-");
                    ((android.app.DatePickerDialog) dialog).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
                }
                break;
            case "scan": // the camera reads a QR code with this text (OpenActivity's scanner)
                scan(arg);
                break;
            case "sms": // sms:<view id>=<phone>: the user types the code the SMS to that phone brought
                String code = com.google.firebase.auth.PhoneAuthProvider.lastCodeFor(arg.substring(arg.indexOf('=') + 1));
                System.out.println("-> SMS code " + code);
                ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(code);
                break;
            case "remote": // remote:<serial>=<kind>: a remote control pressed near the Solo
                ((host.ble.SimulatedSolo) host.ble.SimulatedDevices.find(Integer.parseInt(arg.split("=")[0]))).pressRemote(
                        new host.ble.SimulatedSolo.Remote(host.ble.SimulatedSolo.RemoteKind.valueOf(arg.split("=")[1]), 5, 1, 1, 2, 43392, true));
                break;
            case "away": // away:<serial>=<true|false>: the device goes out of range, or comes back
                host.ble.SimulatedDevices.find(Integer.parseInt(arg.split("=")[0])).setInRange(!Boolean.parseBoolean(arg.split("=")[1]));
                break;
            case "ntp": // ntp:off|on: the time server stops answering (down), or answers again
                hosts.sntp.setAnswering(arg.equals("on"));
                break;
            case "clockstop": // clockstop:<serial>: the device's clock stops (a power cut), its date is lost
                host.ble.SimulatedDevices.find(Integer.parseInt(arg)).stopClock();
                break;
            case "forget": // forget:<serial>: the device forgets its users (its memory reset)
                host.ble.SimulatedDevices.find(Integer.parseInt(arg)).forgetUsers();
                break;
            case "google": // google:<e-mail>: the account picked on Google's sign-in screen
                String jwt = "e30." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                        ("{\"sub\":\"g-" + arg + "\",\"email\":\"" + arg + "\"}").getBytes()) + ".sig";
                Intent account = new Intent().putExtra("googleSignInAccount",
                        com.google.android.gms.auth.api.signin.GoogleSignInAccount.zaa("g1", jwt, arg, arg, arg, arg, null,
                                9999999999L, "g-" + arg, new java.util.HashSet<>()))
                        .putExtra("googleSignInStatus", com.google.android.gms.common.api.Status.RESULT_SUCCESS);
                Shadows.shadowOf(top()).receiveResult(external, Activity.RESULT_OK, account);
                break;
            case "apple": // apple:<e-mail>: the answer of Apple's sign-in page
                com.google.firebase.auth.internal.WebSignIn.answer("apple.com", "apple-" + arg, arg);
                break;
            case "textback": // textback:<phone>: the SMS the composer was opened with, sent from that phone
                System.out.println("-> SMS gateway: " + hosts.cloud.receiveSms(arg, external.getStringExtra("sms_body")));
                break;
            case "pick": { // pick:<rrggbb>: the gallery returns a picture of that colour
                java.io.File picture = new java.io.File(app.getCacheDir(), "gallery-" + arg + ".jpg");
                Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.parseColor("#" + arg));
                try (FileOutputStream out = new FileOutputStream(picture)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                Shadows.shadowOf(top()).receiveResult(external, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
                break;
            }
            case "sharefrom": // sharefrom:<phone>=<serial>: another user (that phone) shares channels 1 and 2 of a device with this phone
                shareFrom(arg.split("=")[0], Integer.parseInt(arg.split("=")[1]));
                break;
            case "location": { // location:<lat>,<lon>: the phone is at that place (its GPS; Play services' geofences)
                String[] at = arg.split(",");
                host.location.ShadowLocationServices.moveTo(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                break;
            }
            case "notification": // notification:<id>[=<view id>]: the user taps the notification, or a view in it (a shortcut)
                tapNotification(Integer.parseInt(arg.split("=")[0]), arg.contains("=") ? arg.split("=")[1] : null);
                break;
            case "message": // message:<title>=<text>: the installer posts a message to the phones of its configuration
                hosts.cloud.addOpenAppMessage(installerId, arg.split("=")[0], arg.split("=")[1], "<p>" + arg.split("=")[1] + "</p>");
                break;
            case "offline": // offline:<serial>=true|false: the Link loses its internet connection, or gets it back
                hosts.cloud.setLinkOnline(Integer.parseInt(arg.split("=")[0]), !Boolean.parseBoolean(arg.split("=")[1]));
                break;
            case "slide": // slide:<view id>: the user drags the slider's button to its end
                int slider = app.getResources().getIdentifier(arg, "id", app.getPackageName());
                slide(find(top().getWindow().getDecorView(), view -> view.getId() == slider && view.isShown() && view.getWidth() > 0));
                break;
            case "linksharefrom": // linksharefrom:<phone>=<Link serial>/<serial>: another user adds the device to the Link and shares its first channel through it with this phone
                linkShareFrom(arg.split("=")[0], Integer.parseInt(arg.split("=")[1].split("/")[0]), Integer.parseInt(arg.split("=")[1].split("/")[1]));
                break;
            case "vinci": { // vinci:<serial>: a Vinci system shares its Solo (channels Main gate, Garage) with this phone
                com.google.gson.JsonObject share = com.google.gson.JsonParser.parseString("{\"userType\":0,\"actions\":["
                        + "{\"number\":0,\"name\":\"Main gate\"},{\"number\":1,\"name\":\"Garage\"}]}").getAsJsonObject();
                share.addProperty("destinationPhoneNumber", com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
                share.addProperty("deviceSerial", Integer.parseInt(arg));
                for (String key : new String[]{"ltk", "sessionID", "sessionKey"}) share.addProperty(key, "00112233445566778899aabbccddeeff");
                hosts.cloud.addVinciShare(share);
                break;
            }
            case "launch": // launch:<link or activity>: another app (or the activity manager) starts the app's activity;
                // launch: alone taps the link in the text the other app shown (a share sheet) got
                try {
                    Intent launched = intentFor(arg.isEmpty() ? ((Intent) external.getParcelableExtra(Intent.EXTRA_INTENT))
                            .getStringExtra(Intent.EXTRA_TEXT).replaceAll("(?s).*?(https?://\\S+).*", "$1") : arg);
                    if (launched != null) {
                        launch(launched);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                break;
            case "back":
                top().onBackPressed();
                break;
            case "wait":
                try {
                    settle(Long.parseLong(arg));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The intent for a launch target (see the top). */
    private Intent intentFor(String target) {
        if (target.contains("://")) {
            Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(target)).addCategory(Intent.CATEGORY_BROWSABLE);
            List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryIntentActivities(view, 0);
            if (!found.isEmpty()) {
                return view.setClassName(app, found.get(0).activityInfo.name);
            }
            // no app takes it: the browser opens it, and a page that sends it on to another link has Android open that
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(target).openConnection();
                c.setInstanceFollowRedirects(false);
                String to = c.getHeaderField("Location");
                System.out.println("-> browser: " + target + ": " + c.getResponseCode() + (to != null ? " to " + to : ""));
                return to != null ? intentFor(to) : null;
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException("no activity takes " + target, e);
            }
        }
        String[] parts = target.split("\\?", 2);
        Intent intent = new Intent().setClassName(app, parts[0]);
        for (String extra : parts.length > 1 ? parts[1].split("&") : new String[0]) {
            String key = extra.substring(0, extra.indexOf('=')), value = android.net.Uri.decode(extra.substring(extra.indexOf('=') + 1));
            String type = value.matches("(int|long|bool|device|remote):.*") ? value.substring(0, value.indexOf(':')) : "";
            value = value.substring(type.isEmpty() ? 0 : type.length() + 1);
            if (type.equals("int")) intent.putExtra(key, Integer.parseInt(value));
            else if (type.equals("long")) intent.putExtra(key, Long.parseLong(value));
            else if (type.equals("bool")) intent.putExtra(key, Boolean.parseBoolean(value));
            else if (type.equals("device")) intent.putExtra(key, it.cybenex.app.and.db.DeviceStore.get().getBySerial(Integer.parseInt(value)));
            else if (type.equals("remote")) intent.putExtra(key, copiedRemote(Byte.parseByte(value.split("/")[0]), Byte.parseByte(value.split("/")[1])));
            else intent.putExtra(key, value);
        }
        return intent;
    }

    /** A copied remote's data as the copy flow leaves it for a fixed-code remote (the remote: step's): band 1, its channel 2, 433.92 MHz FM. */
    private static it.cybenex.app.and.model.RemoteCloneData copiedRemote(byte type, byte subType) {
        it.cybenex.app.and.model.RemoteCloneData remote = new it.cybenex.app.and.model.RemoteCloneData();
        remote.type = type;
        remote.subType = subType;
        remote.band = 1;
        remote.bandCh = 2;
        remote.frequency = 433.92;
        remote.isFM = true;
        return remote;
    }

    /** Another user (that phone) signed in on the cloud: its ID token. */
    private String otherUser(String phone, long now) {
        String uid = "other-" + phone.replaceAll("\\D", "");
        String token = com.google.firebase.auth.internal.TokenVerifier.issue(uid, phone, null, now - 10, now + 3600);
        http("POST", "users/firebase/" + uid, token, "{\"phoneNumber\":\"" + phone + "\",\"username\":\"" + phone + "\"}");
        return token;
    }

    /** What another user's app sends: its user on the cloud, then a share of the device for this phone. */
    private void shareFrom(String phone, int serial) {
        long now = System.currentTimeMillis() / 1000;
        String token = otherUser(phone, now);
        // that user paired the device as administrator on that phone, then made a share token as ShareToken builds it:
        // channels 1 and 2, every day, all day, 30 days from an hour ago, signed with the administrator's key
        byte[] ltk = new byte[16];
        new java.util.Random(serial).nextBytes(ltk);
        host.ble.SimulatedDevice device = host.ble.SimulatedDevices.find(serial);
        int admin = device.addAdmin(ltk);
        if (device instanceof host.ble.SimulatedSolo) { // the remotes it copied into channels 1 and 2
            for (int k = 0; k < 2; k++) {
                host.ble.SimulatedSolo.Channel channel = ((host.ble.SimulatedSolo) device).getChannel(k);
                channel.cloned = true;
                channel.name = k == 0 ? "Main gate" : "Garage";
                channel.icon = k + 1;
                channel.remote = new host.ble.SimulatedSolo.Remote(host.ble.SimulatedSolo.RemoteKind.FIXED, 5, 1, 1, 2, 43392, true);
            }
        }
        byte[] raw = it.cybenex.app.and.helper.SecurityHelper.getInstance().buildTokenWithC(ltk,
                it.cybenex.app.and.model.ShareToken.generateId(), serial, (byte) 3, (byte) 0x7f, 2000,
                new byte[]{-1, -1, -1, -1, -1, -1}, (byte) 1, new org.joda.time.DateTime((now - 3600) * 1000), 720, admin);
        String me = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
        http("POST", "shares", token, "{\"deviceSerial\":" + serial + ",\"destinationPhoneNumber\":\"" + me
                + "\",\"shareTokenRaw\":\"" + java.util.Base64.getEncoder().encodeToString(raw) + "\",\"actions\":[{\"serial\":" + serial
                + ",\"number\":0,\"name\":\"Main gate\",\"icon\":1},{\"serial\":" + serial + ",\"number\":1,\"name\":\"Garage\",\"icon\":2}]}");
    }

    /**
     * What another user's app sends who paired the Link as administrator and added the device to
     * it: the Link on the cloud, then a share through it of the device's first channel, every day,
     * all day, 30 days from an hour ago, for this phone.
     */
    private void linkShareFrom(String phone, int link, int serial) {
        long now = System.currentTimeMillis() / 1000;
        String token = otherUser(phone, now);
        host.ble.SimulatedDevices.find(serial).setDate(now); // that user's pairing set the device's date
        System.out.println("-> Link " + link + " adds " + serial + ": " + ((host.ble.SimulatedLink) host.ble.SimulatedDevices.find(link)).pairDevice(serial));
        http("POST", "links", token, "{\"serial\":" + link + ",\"name\":\"Link " + link + "\"}");
        String me = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
        org.joda.time.format.DateTimeFormatter iso = org.joda.time.format.ISODateTimeFormat.dateTime();
        String type = host.ble.SimulatedDevices.find(serial) instanceof host.ble.SimulatedSolo ? "Solo" : "Dory";
        http("POST", "linkShares", token, "{\"userId\":1,\"shareDeviceLink\":{\"linkSerial\":" + link + ",\"deviceSerial\":" + serial
                + ",\"deviceType\":\"" + type + "\",\"actionMask\":1,\"dayMask\":127,\"timeMask\":\""
                + it.cybenex.app.and.helper.BitStringCodec.toBitString(java.math.BigInteger.ONE.shiftLeft(48).subtract(java.math.BigInteger.ONE))
                + "\",\"startDate\":\"" + iso.print((now - 3600) * 1000) + "\",\"expirationDate\":\"" + iso.print((now + 30 * 86400) * 1000)
                + "\",\"timeZone\":\"Europe/Rome\",\"name\":\"" + host.ble.SimulatedDevices.find(serial).getName() + "\",\"destinationPhoneNumber\":\"" + me
                + "\",\"actions\":[{\"serial\":" + serial + ",\"number\":0,\"name\":\"Main gate\",\"icon\":1}]}}");
    }

    /**
     * What the scanner library does with a code it decoded: it takes the screen's handler and
     * clears it, stops the preview, then hands the code on; with no handler set it reads nothing.
     */
    private void scan(String text) {
        me.dm7.barcodescanner.zxing.ZXingScannerView scanner = (me.dm7.barcodescanner.zxing.ZXingScannerView)
                find(top().getWindow().getDecorView(), v -> v instanceof me.dm7.barcodescanner.zxing.ZXingScannerView);
        me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler handler = org.robolectric.util.ReflectionHelpers.getField(scanner, "mResultHandler");
        if (handler == null) {
            System.out.println("-> the scanner reads nothing: no handler is set");
            return;
        }
        scanner.setResultHandler(null);
        scanner.stopCameraPreview();
        handler.handleResult(new com.google.zxing.Result(text, null, null, com.google.zxing.BarcodeFormat.QR_CODE));
    }

    /** A finger's drag on a slider: down on its button, moves to its end, up. */
    private void slide(View slider) {
        int[] at = {slider.getHeight() / 2, slider.getWidth() / 4, slider.getWidth() / 2, slider.getWidth() * 3 / 4, slider.getWidth()};
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= at.length; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == at.length ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down, down + 20L * i, action, at[Math.min(i, at.length - 1)], slider.getHeight() / 2f, 0);
            slider.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The first view in the tree that matches. */
    private static View find(View view, java.util.function.Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String get(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final java.util.Map<Integer, android.app.Notification> notified = new java.util.HashMap<>();

    private android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /** Prints the notifications the app posted or changed since the last look: title, text, the texts of its own layout, its actions. */
    private void printNotifications() {
        for (android.service.notification.StatusBarNotification posted : notifications().getActiveNotifications()) {
            android.app.Notification n = posted.getNotification();
            if (notified.put(posted.getId(), n) == n) {
                continue;
            }
            CharSequence title = n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE), text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            StringBuilder line = new StringBuilder("-> notification " + posted.getId() + " [" + n.getChannelId() + "]"
                    + (title != null ? " " + title : "") + (text != null ? ": " + text : ""));
            if (n.contentView != null) {
                texts(n.contentView.apply(app, null), line);
            }
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                line.append(" (action) ").append(n.actions[i].title);
            }
            System.out.println(line);
        }
    }

    private int toastsSeen;

    /** Prints the toasts shown since the last look: the texts of their own view, or their text. */
    private void printToasts() {
        List<android.widget.Toast> shown = Shadows.shadowOf(app).getShownToasts();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            android.widget.Toast toast = shown.get(toastsSeen);
            StringBuilder line = new StringBuilder("-> toast");
            if (toast.getView() != null) {
                texts(toast.getView(), line);
            } else {
                line.append(" ").append((String) org.robolectric.util.ReflectionHelpers.getField(Shadows.shadowOf(toast), "text"));
            }
            System.out.println(line);
        }
    }

    private void texts(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" [").append(view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : "").append("] ").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), line);
        }
    }

    /** The user taps a notification in the shade (its content intent), or a view of its own layout. */
    private void tapNotification(int id, String viewId) {
        for (android.service.notification.StatusBarNotification posted : notifications().getActiveNotifications()) {
            if (posted.getId() != id) {
                continue;
            }
            try {
                if (viewId == null) {
                    posted.getNotification().contentIntent.send();
                } else {
                    View content = posted.getNotification().contentView.apply(app, null);
                    content.findViewById(app.getResources().getIdentifier(viewId, "id", app.getPackageName())).performClick();
                }
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void http(String method, String path, String token, String body) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(hosts.cloud.getBaseUrl() + path + "?key=k").openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
            System.out.println("-> " + method + " " + path + ": " + c.getResponseCode());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show() throws Exception {
        Activity activity = top();
        System.out.println("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogRoot = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogRoot != null) {
            System.out.println("== dialog");
            print(dialogRoot, "  ");
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialogRoot != null && dialogRoot.getWidth() > 0) {
            canvas.drawColor(0x80000000);
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        String path = System.getProperty("screenshot", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }

    private void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : "";
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + (id.isEmpty() ? "" : "[" + id + "] ") + shown);
            }
        }
        if (view instanceof android.webkit.WebView && ((android.webkit.WebView) view).getUrl() != null) {
            System.out.println(indent + "[web page] " + ((android.webkit.WebView) view).getUrl());
        } else if (view instanceof android.webkit.WebView && Shadows.shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL() != null) {
            System.out.println(indent + "[web page] " + Shadows.shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL().data);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
