/*
 * Lists the cloned remotes of the current solo device and, on OK, starts MainActivity and calls
 * sendCloseBaseAction, as AddDoryActivity does. The list is filled once in onCreate from
 * getDeviceSolo().getActions().
 */
package it.cybenex.app.and.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.dto.GateActionDto;

public class AddRemotesActivity extends GateActivity {

    /**
     * Holds one GateActionDto per cloned action. It is created in onCreate and bound to the list
     * view before any items are added.
     */
    protected ObjectListAdapter<ActionSolo, GateActionDto> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_remotes);

        setTitle(getControlDevice().getName());

        adapter = new ObjectListAdapter<>(this);
        ListView list = (ListView) findViewById(R.id.actions_listview);
        list.setAdapter(adapter);

        // only cloned remotes are listed
        for (ControlAction action : getDeviceSolo().getActions()) {
            // Every action must be an ActionSolo; any other ControlAction type makes this cast
            // throw ClassCastException and onCreate fail.
            ActionSolo actionSolo = (ActionSolo) action;
            if (actionSolo.isCloned())
                adapter.addItem(new GateActionDto(actionSolo, false));
        }

        // Called once, after every addition. If no action is cloned, the adapter stays empty.
        adapter.refresh(this);

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddRemotesActivity.this, MainActivity.class));
                sendCloseBaseAction();
            }
        });
    }

}
