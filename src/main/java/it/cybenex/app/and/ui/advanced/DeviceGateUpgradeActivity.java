/*
 * Lists the upgrades available for the current device and leads either to their details or to a
 * purchase page. onResume calls loadUpgrades each time the screen returns; it fetches the list by
 * serial from NetworkController and hands it to showUpgrades, which rebuilds the adapter. Item
 * clicks pass the selected UpgradeData and the device to DeviceGateUpgradeDetailsActivity. The buy
 * button passes only the device.
 */
package it.cybenex.app.and.ui.advanced;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import common.android.app.ui.helper.DialogHelper;

import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.UpgradeData;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;
import it.cybenex.app.and.ui.GateActivity;
import it.cybenex.app.and.ui.dto.UpgradeDataDto;

import java.util.List;

public class DeviceGateUpgradeActivity extends GateActivity {

    /**
     * Kept as a field so that a dialog still showing from an earlier resume can be dismissed
     * before a new one replaces it.
     */
    protected Dialog loadingDialog;
    protected ObjectListAdapter<UpgradeData, UpgradeDataDto> upgradeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.devicegateupgrade_title);
        setupToolbar();
        setContentView(R.layout.activity_device_gate_upgrade);
        upgradeAdapter = new ObjectListAdapter<UpgradeData, UpgradeDataDto>(this);
        ListView upgradeslistView = (ListView) findViewById(R.id.upgrades_listview);
        // The ListView shows the no-upgrades text whenever the adapter is empty, including after
        // an empty server response.
        upgradeslistView.setEmptyView(findViewById(R.id.no_upgrades_textview));
        upgradeslistView.setAdapter(upgradeAdapter);
        upgradeslistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DeviceGateUpgradeActivity.this, DeviceGateUpgradeDetailsActivity.class);
                // The adapter holds UpgradeDataDto wrappers; getItem() unwraps the UpgradeData
                // that the details screen expects.
                intent.putExtra(DeviceGateUpgradeDetailsActivity.upgradeDataExtra, ((UpgradeDataDto) upgradeAdapter.getItem(position)).getItem());
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getControlDevice());
                startActivity(intent);
            }
        });
        findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceGateUpgradeActivity.this, DeviceGateUpgradeBuyActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getControlDevice());
                startActivity(intent);
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        loadUpgrades();
    }
    
    protected void loadUpgrades() {
        if (loadingDialog!=null && loadingDialog.isShowing()) loadingDialog.dismiss();
        loadingDialog = DialogHelper.showProgressDialog(this , getString(R.string.devicegateupgrade_loading));
        NetworkController.get().getUpgrades(getControlDevice().getSerial(), new NetworkController.OnResultNetworkListener<List<UpgradeData>>() {

            @Override
            public void onSuccess(List<UpgradeData> response) {

                loadingDialog.dismiss();
                showUpgrades(response);
            }

            @Override
            public void onError() {

                // A load failure is not retried. The message's button finishes the activity,
                // returning to the previous screen.
                loadingDialog.dismiss();
                // show error message and close this activity
                DialogHelper.showMessage(DeviceGateUpgradeActivity.this, getString(R.string.devicegateupgrade_network_error), new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceGateUpgradeActivity.this.finish();
                    }
                });
            }
        });
    }
    
    /**
     * Clears before adding, so each reload replaces the items rather than appending to them. Each
     * UpgradeData is wrapped in a DTO, and refresh redraws the list.
     */
    protected void showUpgrades(List<UpgradeData> response) {
        upgradeAdapter.clearItems();
        for(UpgradeData upgradeData : response) {
            upgradeAdapter.addItem(new UpgradeDataDto(upgradeData));
        }
        upgradeAdapter.refresh(this);
    }

}
