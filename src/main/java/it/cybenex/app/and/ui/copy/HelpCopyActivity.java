/*
 * Intro screen for copying a remote: it takes its title from the solo device's name, and its start
 * button opens PositionRemoteActivity, passing that device and action gate number 0.
 */
package it.cybenex.app.and.ui.copy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.DeviceActivity;

public class HelpCopyActivity extends BaseCopyActivity {
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_copy);
        setTitle(getDeviceSolo().getName());
    
        setupToolbar();
        
        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HelpCopyActivity.this, PositionRemoteActivity.class);
                intent.putExtra(DeviceActivity.ARG_CONTROL_DEVICE, getDeviceSolo());
                intent.putExtra("arg_action_gate_num", 0);
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onDeviceDisconnected() {
        
    }
}
