/*
 * Lists nearby 2.4 GHz Wi-Fi networks so the user can pick one for a device. On resume it
 * registers for scan-result broadcasts and starts a scan, showing a searching view. When results
 * arrive, or when the scan cannot start, updateNetworkList turns the scanner's results into
 * adapter rows. Tapping a row opens InsertWifiPasswordActivity with the control device, the
 * first-start flag and the chosen SSID. Being a LinkBaseActivity, it also finishes when the shared
 * close broadcast is sent.
 */
package it.cybenex.app.and.ui.link;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import common.android.app.ui.helper.UiThreadHelper;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.WifiNetwork;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.dto.WifiNetworkDto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectWifiActivity extends LinkBaseActivity {
    protected ListView wifiListView;
    protected ObjectListAdapter<WifiNetwork, WifiNetworkDto> networkAdapter;
    /**
     * Read from the launching intent and passed unchanged to the password screen.
     */
    protected boolean firstStart;
    protected WifiManager wifiManager;

    /**
     * Only added to and never cleared, so networks from earlier scans stay listed after later
     * scans and reloads.
     */
    protected Set<WifiNetwork> networks = new HashSet<>();

    /**
     * EXTRA_RESULTS_UPDATED is false when the scan produced no fresh results; both branches end in
     * updateNetworkList, which then shows whatever getScanResults currently holds.
     */
    BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            if (success) {
                updateNetworkList();
            } else {
                loadLastScanResults();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wifi);
        setTitle(R.string.selectwifi_title);
        lockScreen();

        firstStart = getIntent().getBooleanExtra("arg_first_start", false);

        networkAdapter = new ObjectListAdapter<>(this);

        // The service is obtained from the application context rather than the activity, as
        // Android recommends for WifiManager.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        wifiListView = (ListView) findViewById(R.id.wifi_listview);
        wifiListView.setAdapter(networkAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SelectWifiActivity.this, InsertWifiPasswordActivity.class);
                // The SSID comes from the adapter row at the tapped position, not from the
                // networks set, because the set has no index order.
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getControlDevice());
                intent.putExtra("arg_first_start", firstStart);
                intent.putExtra("arg_ssid", ((WifiNetworkDto) networkAdapter.getItem(position)).getItem().getSsid());
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_wifi_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reload:
                startWifiScan();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The try swallows the exception unregisterReceiver throws when the receiver is not
     * registered.
     */
    @Override
    protected void onPause() {
        try {
            unregisterReceiver(scanReceiver);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // SCAN_RESULTS_AVAILABLE_ACTION is the system broadcast sent when a Wi-Fi scan completes.
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);//android.net.wifi.SCAN_RESULTS
        // Registering before startWifiScan ensures the completion broadcast of this scan is not
        // missed.
        registerReceiver(scanReceiver, intentFilter);
        startWifiScan();
    }

    protected void startWifiScan() {
        // startScan returns false when the system refuses the scan; the list is then filled at
        // once from cached results. On true, the searching view stays up until scanReceiver fires.
        if (!wifiManager.startScan()) {
            loadLastScanResults();
        } else {
            UiThreadHelper.runOnUiThread(SelectWifiActivity.this, new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.searching_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.wifi_listview).setVisibility(View.GONE);
                }
            });
        }
    }

    private void updateNetworkList() {
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.searching_layout).setVisibility(View.GONE);
                findViewById(R.id.wifi_listview).setVisibility(View.VISIBLE);
            }
        });

        List<ScanResult> results = wifiManager.getScanResults();

        // The adapter is rebuilt from the whole accumulated set each time, not just from the
        // newest results.
        networkAdapter.clearItems();
        // only 2.4 GHz networks with a visible SSID
        for (ScanResult result : results) {
            // frequency is in MHz: 2.4 GHz channels lie at 2412 to 2484 and pass, while a 5 GHz
            // channel at 5180 is dropped.
            if (result.frequency < 2500) {
                // Hidden networks report an empty SSID and are skipped, since there would be
                // nothing to pass on as arg_ssid.
                if (result.SSID != null && !result.SSID.equals("")) {
                    WifiNetwork network = new WifiNetwork(result.SSID, null, result.frequency);
                    networks.add(network);
                }
            }
        }

        for (WifiNetwork network : networks) {
            networkAdapter.addItem(new WifiNetworkDto(network));
        }

        networkAdapter.refresh(this);

    }

    private void loadLastScanResults() {
        updateNetworkList();
    }

}
