/*
 * Shows a gate device's cloned actions in a list. onCreate titles the screen with the device name,
 * binds the control device looked up by the same serial, and fills an ObjectListAdapter with one
 * GateActionDto per cloned action.
 */
package it.cybenex.app.and.ui.vinci;

import android.os.Bundle;
import android.widget.ListView;

import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.GateActivity;
import it.cybenex.app.and.ui.dto.GateActionDto;

import java.util.Iterator;

public class VinciDeviceGateUserDetailsActivity
  extends GateActivity
{
  protected ObjectListAdapter<ActionSolo, GateActionDto> actionsAdapter;
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setTitle(getDeviceSolo().getName());
    lockScreen();
    setContentView(R.layout.activity_vinci_device_gate_user_details);
    // The control device is whatever the store holds for the serial of getDeviceSolo().
    setControlDevice(DeviceStore.get().getBySerial(getDeviceSolo().getSerial()));
    actionsAdapter = new ObjectListAdapter<>(this);
    ((ListView)findViewById(R.id.actions_listview)).setAdapter(actionsAdapter);
    Iterator localIterator = getDeviceSolo().getActions().iterator();
    while (localIterator.hasNext())
    {
      ActionSolo localActionSolo = (ActionSolo)localIterator.next();
      // only cloned actions are listed
      if (localActionSolo.isCloned()) {
        actionsAdapter.addItem(new GateActionDto(localActionSolo, false));
      }
    }
    // Refresh runs once after every item has been added, so the list redraws a single time.
    actionsAdapter.refresh(this);
  }
}
