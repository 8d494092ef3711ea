/*
 * Robolectric tests that pair simulated Bluetooth devices and drive the clock and Link firmware
 * screens. Each test signs in and pairs one device. It then either follows the screens the pairing
 * opens or builds an advanced settings screen directly for the stored device. It clicks that
 * screen's buttons and checks the simulated device's state or the latest dialog's text. Clock
 * checks compare Unix seconds against the wall clock with a small tolerance, so the seconds the
 * asynchronous work takes do not fail them.
 */
package it.cybenex.app.and.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;

import host.ble.SimulatedDevices;
import host.ble.SimulatedLink;
import host.ble.SimulatedSolo;

import it.cybenex.app.and.ControlApp;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.DeviceDoryDetailsActivity;
import it.cybenex.app.and.ui.DeviceGateDetailsActivity;
import it.cybenex.app.and.ui.LoadDeviceDoryActivity;
import it.cybenex.app.and.ui.LoadDeviceGateActivity;
import it.cybenex.app.and.ui.OtaActivity;
import it.cybenex.app.and.ui.advanced.DeviceGateAdvancedDetailsActivity;
import it.cybenex.app.and.ui.advanced.DeviceLinkAdvancedDetailsActivity;
import it.cybenex.app.and.ui.pairing.SetDeviceDateManualActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The device clock (by network time, read, by hand), the Link's firmware screens. */
public class ClockAndFirmwareJobsTest extends DeviceJobTest {

    @Override
    protected String devices() {
        // Entries are kind:serial:code. The serials are the numbers the tests pass to
        // SimulatedDevices.find and DeviceStore.getBySerial, and the code matches the one every
        // pair call sends.
        return "Solo:1001:12345678,Dory:2002:12345678,Link:3003:12345678";
    }

    private static long now() {
        // Whole seconds, the same unit as getDate() on the simulated device, which the tests
        // multiply by 1000 before building a Date.
        return System.currentTimeMillis() / 1000;
    }

    private static String dialogText() {
        // Collects every text in the latest dialog's view tree, then dismisses that dialog so it
        // does not stay open over the next clicks.
        String text = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    private Activity advanced(Class<? extends Activity> type, int serial) {
        // The screen is built straight from an intent that carries the stored device, with no
        // navigation. The device must already be paired, or getBySerial has nothing to put in the
        // extra.
        return Robolectric.buildActivity(type, new Intent(app, type)
                .putExtra(DeviceActivity.ARG_CONTROL_DEVICE, DeviceStore.get().getBySerial(serial))).setup().get();
    }

    @Test
    public void setsTheClockFromNetworkTimeAndReadsIt() {
        SimulatedSolo solo = (SimulatedSolo) SimulatedDevices.find(1001);
        signIn();
        pair("Solo 1001", "12345678");
        await(8000);
        // a new device gets the network's time while it is paired
        assertTrue(Math.abs(solo.getDate() - now()) < 5);
        // Moves the Solo's clock back 30 days (30 × 24 × 3600 = 2,592,000 s), so the read shows a
        // date far from now and the later set visibly brings it back.
        solo.setDate(now() - 30L * 24 * 3600);
        Activity settings = advanced(DeviceGateAdvancedDetailsActivity.class, 1001);
        settings.findViewById(R.id.read_date_button).performClick();
        settle(1500);
        // Only the first five characters of the app's own formatting of the device clock must
        // appear in the read dialog.
        assertTrue(dialogText().contains(ControlApp.getDateTimeFormat().format(new Date(solo.getDate() * 1000)).substring(0, 5)));
        settings.findViewById(R.id.set_date_button).performClick();
        settle(1500);
        // Setting the date must bring the clock back within 5 seconds of now.
        assertTrue(Math.abs(solo.getDate() - now()) < 5);
    }

    @Test
    public void setsTheClockByHandWhenNoNetworkTimeComes() {
        // With the time service silent, pairing cannot take network time and must fall back to
        // entering the date by hand.
        hosts.sntp.setAnswering(false);
        signIn();
        for (int serial : new int[]{1001, 2002}) { // a Solo, then a Dory
            pair((serial == 1001 ? "Solo " : "Dory ") + serial, "12345678");
            Activity manual = null;
            // Up to three waits of 12 s each, stopping as soon as the manual date screen is
            // current. If it never comes, the click below fails.
            for (int i = 0; i < 3 && !(manual instanceof SetDeviceDateManualActivity); i++) {
                manual = await(12000);
            }
            manual.findViewById(R.id.time_textview).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Picks 07:05. The label below reads "7:5", because the minute is shown without
            // padding.
            picker.updateTime(7, 5);
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("7:5", ((android.widget.TextView) manual.findViewById(R.id.time_textview)).getText().toString());
            manual.findViewById(R.id.set_button).performClick();
            settle(1500);
            // The device's seconds are read back in the default time zone, so 7:05 entered on the
            // screen must come back as hour 7, minute 5.
            Calendar set = Calendar.getInstance();
            set.setTimeInMillis(SimulatedDevices.find(serial).getDate() * 1000);
            assertEquals(7, set.get(Calendar.HOUR_OF_DAY));
            assertEquals(5, set.get(Calendar.MINUTE));
            // each kind goes on through its own loader to its own details
            assertEquals(serial == 1001 ? LoadDeviceGateActivity.class : LoadDeviceDoryActivity.class, await(3000).getClass());
            assertEquals(serial == 1001 ? DeviceGateDetailsActivity.class : DeviceDoryDetailsActivity.class, await(8000).getClass());
        }
    }

    @Test
    public void runsTheLinksFirmwareScreens() {
        SimulatedLink link = (SimulatedLink) SimulatedDevices.find(3003);
        signIn();
        pair("Link 3003", "12345678");
        // Answers no on the screen that follows pairing, which leaves the Link paired.
        tap(await(8000), R.id.no_button, 2000);
        // Clears the simulated Link's flag so that the true value checked after the OTA button can
        // only come from that click.
        ReflectionHelpers.setField(link, "started", false);
        Activity settings = advanced(DeviceLinkAdvancedDetailsActivity.class, 3003);
        settings.findViewById(R.id.nordic_version_button).performClick();
        settle(1500);
        // The version the simulated Link reports, 12, is what the later firmware write raises to
        // 13.
        assertTrue(dialogText().contains("Nordic version: 12"));
        settings.findViewById(R.id.ota_button).performClick();
        settle(1500);
        assertEquals(true, ReflectionHelpers.getField(link, "started"));
        settings.findViewById(R.id.nordic_dfu_button).performClick();
        settle(1500);
        assertEquals(true, ReflectionHelpers.getField(link, "modeSet"));
        // the firmware writer nothing in the app opens, started as its intent asks
        Activity ota = advanced(OtaActivity.class, 3003);
        ota.findViewById(R.id.ota_button).performClick();
        // Polls every 500 ms, up to 20 times (10 s), until the screen shows "Completed".
        for (int i = 0; i < 20 && !texts(ota).contains("Completed"); i++) {
            settle(500);
        }
        assertTrue(texts(ota).contains("Completed"));
        assertEquals(13, (int) ReflectionHelpers.getField(link, "version"));
    }
}
