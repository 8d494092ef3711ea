/*
 * Debug screen that collects devices from scan frames and writes them to the log. ScanManager's
 * listener passes each found frame to handleFrame, which parses category, type and serial into a
 * DiscoveredDevice and adds it to a set keyed on address. The print button writes each collected
 * device to the log under the DEVDISC tag.
 */
package it.cybenex.app.and.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.open.R;
import it.cybenex.controldevicelibrary.sinapsi.scan.ScanManager;
import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;

import java.util.HashSet;
import java.util.Set;

public class TestActivity extends DeviceActivity {



    /**
     * Identity is the address alone, compared ignoring case. A device seen again with another
     * serial or type stays a single entry with its first values, because HashSet.add does not
     * replace an equal element.
     */
    protected class DiscoveredDevice
    {
        String address;
        int serial;
        int type;

        public DiscoveredDevice(String address, int serial, int type)
        {
            this.address = address;
            this.serial = serial;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {

            if (o instanceof DiscoveredDevice)
            {
                return ((DiscoveredDevice)o).address.equalsIgnoreCase(address);
            }

            return super.equals(o);
        }

        /**
         * A constant hash puts every entry in one bucket, so HashSet decides on equals alone,
         * which keeps the case-insensitive address match consistent.
         */
        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {

            // Types other than Solo, SoloMini and SoloEvo print as an empty line.
            if (this.type == DeviceType.Solo.getType())
                return address + "," + serial + ",Solo";
            else if (this.type == DeviceType.SoloMini.getType())
                return address + "," + serial + ",SoloMini";
            else if (this.type == DeviceType.SoloEvo.getType())
                return address + "," + serial + ",SoloEvo";
            else
                return "";
        }
    }

    protected Set<DiscoveredDevice> foundDevices = new HashSet<DiscoveredDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is kept on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_test);
        new ScanManager(new ScanManager.ScanListener() {
            @Override
            public void onScanStart() {

            }

            @Override
            public void onDeviceFound(String address, String name, int rssi, byte[] data) {
                handleFrame(address,name,rssi,data);
            }

            @Override
            public void onScanStop() {

            }
        });

        findViewById(R.id.print_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (DiscoveredDevice d : foundDevices)
                {
                    Log.d("DEVDISC", d.toString());
                }
            }
        });

        new DeviceSolo(DeviceType.SoloMini, "e5:3d:61:74:07:0a", 2573, false, false, 0, "SoloMini");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void handleFrame(String address, String name, int rssi,  byte[] info)
    {
        try {
            // The first byte, read unsigned, must be 28 for the frame to be parsed; all other
            // frames are ignored. Byte 1 is the type, and bytes 2 to 5 are the serial, converted
            // by ByteUtils.toInt.
            int deviceCategory = (info[0] & 0xff);
            if (deviceCategory == 28)
            {
                int deviceType = (info[1] & 0xff);

                byte serialArray[] = new byte[4];
                System.arraycopy(info, 2, serialArray, 0, 4);
                int serial = ByteUtils.toInt(serialArray);

                DiscoveredDevice discoveredDevice = new DiscoveredDevice(address, serial, deviceType);
                foundDevices.add(discoveredDevice);

                // Because of the address-based equality, the logged size counts distinct
                // addresses, not frames.
                Log.d("DEVDISC", "devices found: " + foundDevices.size());
            }
        } catch (Exception e) {
            // A frame shorter than six bytes makes the indexing or the copy throw. The exception
            // is printed and that frame is dropped.
            e.printStackTrace();
        }


    }
}
