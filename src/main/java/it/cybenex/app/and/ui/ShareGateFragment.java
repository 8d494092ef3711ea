/*
 * Shows one shared gate action as a card with its name, a photo button and a gate button. The gate
 * button stops device discovery and opens token entry with the action's share. The action is kept
 * under the "arg_action" key in the fragment arguments and the saved state, and it is reloaded
 * from them in onCreate, onActivityCreated and onResume. Status updates from the base fragment are
 * ignored, so the gate button stays ready once the view exists.
 */
package it.cybenex.app.and.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ShareGateAction;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.pairing.InsertTokenActivity;
import it.cybenex.app.and.ui.widget.OpenCloseButton;

/**
 * Holds only a ShareGateAction, and its gate button never tracks device status.
 */
public class ShareGateFragment extends ActionFragment {

    protected ShareGateAction action;
    protected OpenCloseButton gateButton;

    protected boolean busy;

    /**
     * Puts the action in the arguments so the fragment can reload it after being recreated, and
     * also passes it to onActionChanged so the field is set before any lifecycle method runs.
     */
    public static ShareGateFragment newInstance(ShareGateAction shareAction) {
        ShareGateFragment fragment = new ShareGateFragment();
        Bundle args = new Bundle();
        args.putSerializable("arg_action", shareAction);
        fragment.setArguments(args);
        fragment.onActionChanged(shareAction);
        return fragment;
    }

    @Override
    public boolean canExecuteAction(ControlAction action) {
        // Returns false when no action is held; otherwise the action must be equal to the held
        // one.
        return this.action != null && this.action.equals(action);
    }

    @Override
    public ControlAction getControlAction() {
        return this.action;
    }

    @Override
    public boolean isActionActive() {
        // Reports the action as active whatever its state.
        return true;
    }

    @Override
    public boolean isActionPending() {
        return this.busy;
    }

    /**
     * Left empty: this gate shows no open/closed status and keeps the ready mark set in
     * onViewCreated.
     */
    @Override
    public void showActionStatus(boolean open, String sourceAddress) {
    }

    @Override
    public void onActionChanged(ControlAction action) {
        // Any other action type, or null, fails the instanceof check and leaves the current action
        // in place.
        if (action instanceof ShareGateAction) {
            this.action = (ShareGateAction) action;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state overrides the action that onCreate loaded from the arguments.
        if (savedInstanceState != null) {
            this.action = (ShareGateAction) savedInstanceState.getSerializable("arg_action");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.action = (ShareGateAction) getArguments().getSerializable("arg_action");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_gate, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the arguments on each resume, so the arguments win over any action set
        // through onActionChanged.
        if (getArguments() != null) {
            this.action = (ShareGateAction) getArguments().getSerializable("arg_action");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key as the arguments, so onActivityCreated can read it back.
        outState.putSerializable("arg_action", this.action);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView)view.findViewById(R.id.name_textview)).setText(this.action.getName());


        view.findViewById(R.id.take_photo_imagebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPictureDialog();
            }
        });

        this.gateButton = (OpenCloseButton) view.findViewById(R.id.gate_imagebutton);
        this.gateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discovery is stopped before handing over to token entry.
                DeviceManager.getInstance().stopDiscovery();

                Intent intent = new Intent(getContext(), InsertTokenActivity.class);
                intent.putExtra(InsertTokenActivity.EXTRA_SHARE_DATA, action.getShare());
                startActivity(intent);
            }
        });
        // Marked ready at once, because this fragment has no status to wait for.
        this.gateButton.markReady();

        loadBackground();
    }


}
