/*
 * Shows a Dory action with separate open and close buttons and runs the chosen operation on a
 * worker thread. A click goes to openOrClose, which makes sure the device has an address and then
 * starts OperationRunnable. That runnable pauses and deletes shares, then PreparedCallback calls
 * DeviceManager.setDoryFlag, and OperationCallback handles the result. When the device needs its
 * date, syncDateAndOperate fetches network time, and DateSyncCallback and SetDateCallback write it
 * to the device and call openOrClose again. These helpers read and write this fragment's
 * package-visible fields directly, busy above all.
 */
package it.cybenex.app.and.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.model.ActionDory;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.pairing.GetDeviceAddressActivity;
import it.cybenex.app.and.ui.widget.OpenCloseButton;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

public class DoryFragment
        extends ActionFragment {

    protected final static String TAG = DoryFragment.class.getSimpleName();

    protected OpenCloseButton openButton;
    protected OpenCloseButton closeButton;
    protected Dialog dateDialog;

    /**
     * Last access state passed to showActionStatus; isActionActive returns it, and onViewCreated
     * uses it to pick the buttons' first look.
     */
    protected boolean granted;

    /**
     * Set by openOrClose and cleared only by the final branches of the helper callbacks or of a
     * failed date sync; a date retry leaves it set.
     */
    protected boolean busy;

    protected DeviceDory device;
    protected ActionDory action;

    public DoryFragment() {
    }

    /**
     * Stores action and device in the arguments, which onCreate and onResume read back. Calling
     * onActionChanged here sets the action before the fragment is attached, so canExecuteAction
     * already answers; a null action leaves the field null.
     */
    public static DoryFragment newInstance(final DeviceDory device, final ActionDory action) {
        final DoryFragment doryFragment = new DoryFragment();

        final Bundle args = new Bundle();
        args.putSerializable("arg_action", action);
        args.putSerializable("arg_device", device);
        doryFragment.setArguments(args);

        doryFragment.onActionChanged(action);

        return doryFragment;
    }

    @Override
    public boolean canExecuteAction(final ControlAction action) {
        return this.action != null && this.action.equals(action);
    }

    @Override
    public ControlAction getControlAction() {
        return action;
    }

    @Override
    public boolean isActionActive() {
        return granted;
    }

    @Override
    public boolean isActionPending() {
        return busy;
    }

    @Override
    public void onActionChanged(final ControlAction action) {
        if (action instanceof ActionDory) {
            this.action = (ActionDory) action;
        }
    }

    @Override
    public void showActionStatus(final boolean granted, final String deviceAddress) {
        this.granted = granted;

        // The reported address is stored and persisted only when the device has none yet, so a
        // known address is not overwritten.
        if (deviceAddress != null &&
                device != null && device.getAddress() == null) {
            device.setAddress(deviceAddress);
            DeviceStore.get().addOrUpdate(getContext(), device);
        }

        // The buttons change only once the view exists and while neither is in its opening state;
        // for example, granted true with both idle marks both ready.
        if (openButton != null && !openButton.isOpening() && closeButton != null && !closeButton.isOpening()) {
            if (granted) {
                openButton.markReady();
                closeButton.markReady();
            } else {
                openButton.markSearching();
                closeButton.markSearching();
            }
        }
    }

    /**
     * Shared by both buttons, where open true acts on the open button and false on the close
     * button; SetDateCallback also calls it again after the device's date is set.
     */
    public void openOrClose(final boolean open) {
        DeviceManager.getInstance().stopDiscovery();

        // A missing or empty address is first reloaded from DeviceStore by serial; if it is still
        // missing, the address screen opens and busy is never set.
        if (device.getAddress() == null || "".equals(device.getAddress())) {
            device = (DeviceDory) DeviceStore.get().getBySerial(device.getSerial());
            if (device.getAddress() == null || "".equals(device.getAddress())) {
                final Intent intent = new Intent(getContext(), GetDeviceAddressActivity.class);
                intent.putExtra(GetDeviceAddressActivity.EXTRA_DEVICE_DATA, device);
                startActivity(intent);

                return;
            }
        }

        if (open) {
            openButton.startOpening();
        } else {
            closeButton.startOpening();
        }

        busy = true;

        // Do the action
        new Thread(new OperationRunnable(this, open)).start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state is applied after onCreate has read the arguments, so the restored action and
        // device are used until onResume reads the arguments again.
        if (savedInstanceState != null) {
            action = (ActionDory) savedInstanceState.getSerializable("arg_action");
            device = (DeviceDory) savedInstanceState.getSerializable("arg_device");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            action = (ActionDory) getArguments().getSerializable("arg_action");
            device = (DeviceDory) getArguments().getSerializable("arg_device");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_device_dory, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The arguments are read again on every resume, which replaces any device that openOrClose
        // reloaded from DeviceStore.
        if (getArguments() != null) {
            action = (ActionDory) getArguments().getSerializable("arg_action");
            device = (DeviceDory) getArguments().getSerializable("arg_device");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("arg_action", action);
        outState.putSerializable("arg_device", device);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set name
        final TextView nameTextView = (TextView) view.findViewById(R.id.name_textview);
        nameTextView.setText(action.getName());

        // Configura la foto
        final View photoButton = view.findViewById(R.id.take_photo_imagebutton);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPictureDialog();
            }
        });


        openButton = (OpenCloseButton) view.findViewById(R.id.open_imagebutton);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openOrClose(true);
            }
        });

        closeButton = (OpenCloseButton) view.findViewById(R.id.close_imagebutton);
        closeButton.setTextSize(18);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openOrClose(false);
            }
        });

        openButton.setTextOpening(getString(R.string.button_door_opening));
        closeButton.setTextOpening(getString(R.string.button_door_closing));
        openButton.setTextPress(getString(R.string.button_door_open_press));
        closeButton.setTextPress(getString(R.string.button_door_close_press));

        // Applies any status reported before the view existed, since showActionStatus skips the
        // buttons while they are null.
        if (granted) {
            openButton.markReady();
            closeButton.markReady();
        } else {
            openButton.markSearching();
            closeButton.markSearching();
        }

        loadBackground();
    }

    /**
     * Called from OperationCallback.onRetry with the same open flag; busy stays true while the
     * date is fetched and written.
     */
    protected void syncDateAndOperate(final boolean open) {
        if (isNetworkAvailable()) {
            // Posted through UiThreadHelper because the retry arrives from a DeviceManager
            // callback; the Dismiss runnables later close the dialog kept in dateDialog.
            UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                @Override
                public void run() {
                    dateDialog = DialogHelper.showProgressDialog(getActivity(), getString(R.string.actiongate_setting_date));
                }
            });

            NetworkTimeFetcher.fetchNetworkTime(new DateSyncCallback(this, open));
        } else {
            // With no network the sync fails at once: the button that started it shows the error,
            // busy is cleared, and the device goes back to discovery.
            if (open) {
                openButton.showError();
            } else {
                closeButton.showError();
            }
            busy = false;
            DialogHelper.showMessage(getActivity(), getString(R.string.main_setdevicedate_user_error), null);
            DeviceManager.getInstance().disconnectDevice();
            DeviceManager.getInstance().startDiscovery();
        }
    }


}
