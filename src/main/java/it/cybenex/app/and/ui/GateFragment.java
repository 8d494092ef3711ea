/*
 * Shows a single gate action with one button and runs the open request on a worker thread.
 * openGate makes sure the device has an address and sets busy. Then, on a new thread, it pauses,
 * deletes shares and calls DeviceManager.openSolo with the action's number, and anonymous
 * callbacks handle each result. When the device reports that its date is not set, syncDateAndOpen
 * fetches network time, writes it to the device and calls openGate again. The busy flag,
 * gateButton and dateDialog are shared between the UI thread and these callbacks.
 */
package it.cybenex.app.and.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.AccessLogger;
import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.helper.ShareManager;
import it.cybenex.app.and.model.AccessLog;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.pairing.GetDeviceAddressActivity;
import it.cybenex.app.and.ui.widget.OpenCloseButton;

import org.joda.time.DateTime;

import common.android.app.ui.helper.ToastHelper;
import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

public class GateFragment
        extends ActionFragment {

    protected final static String TAG = GateFragment.class.getSimpleName();

    /**
     * Created in onViewCreated and null until then, which showActionStatus checks for.
     */
    protected OpenCloseButton gateButton;
    /**
     * Progress dialog shown during a date sync; each sync callback dismisses it through
     * UiThreadHelper.
     */
    protected Dialog dateDialog;

    /**
     * Last access state from showActionStatus; isActionActive returns it, and onViewCreated uses
     * it for the button's first look.
     */
    protected boolean granted;

    /**
     * True from openGate until a final result; it stays true through a date sync and the repeated
     * openGate that follows.
     */
    protected boolean busy;

    protected DeviceSolo device;
    protected ActionSolo action;

    public GateFragment() {
    }

    /**
     * Keeps device and action in the arguments for onCreate and onResume. onActionChanged sets the
     * action right away, so canExecuteAction works before the fragment is attached.
     */
    public static GateFragment newInstance(final DeviceSolo device, final ActionSolo action) {
        final GateFragment gateFragment = new GateFragment();

        final Bundle args = new Bundle();
        args.putSerializable("arg_action", action);
        args.putSerializable("arg_device", device);
        gateFragment.setArguments(args);

        gateFragment.onActionChanged(action);

        return gateFragment;
    }

    @Override
    public boolean canExecuteAction(final ControlAction action) {
        // False when no action is set; otherwise the match depends on ActionSolo's equals.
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
        // Actions of any other type are ignored and the current action stays in place.
        if (action instanceof ActionSolo) {
            this.action = (ActionSolo) action;
        }
    }

    @Override
    public void showActionStatus(final boolean granted, final String deviceAddress) {
        this.granted = granted;

        // Only a device with no address takes the reported one and is saved to DeviceStore.
        if (deviceAddress != null &&
                device != null && device.getAddress() == null) {
            device.setAddress(deviceAddress);
            DeviceStore.get().addOrUpdate(getContext(), device);
        }

        // Skipped before the view exists or while an open is running, so the button keeps its
        // opening state.
        if (gateButton != null && !gateButton.isOpening()) {
            if (granted) {
                gateButton.markReady();
            } else {
                gateButton.markSearching();
            }
        }
    }

    /**
     * Called from the button and again after a successful date sync; the result of openSolo
     * decides how the attempt ends.
     */
    public void openGate() {
        DeviceManager.getInstance().stopDiscovery();

        // A missing or empty address is reloaded from DeviceStore by serial; if it is still
        // missing, the address screen opens and busy is not set.
        if (device.getAddress() == null || "".equals(device.getAddress())) {
            device = (DeviceSolo) DeviceStore.get().getBySerial(device.getSerial());
            if (device.getAddress() == null || "".equals(device.getAddress())) {
                final Intent intent = new Intent(getContext(), GetDeviceAddressActivity.class);
                intent.putExtra(GetDeviceAddressActivity.EXTRA_DEVICE_DATA, device);
                startActivity(intent);

                return;
            }
        }

        // Set before the thread starts, so isActionPending reports true for the whole request.
        busy = true;

        gateButton.startOpening();

        // The pause, share deletion and open request run on a new thread instead of the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fixed 240 ms pause before the shares are deleted; an interrupt only cuts
                    // it short and the deletion still runs.
                    Thread.sleep(240);
                } catch (final InterruptedException ignored) {
                    // no-op
                }

                // Delete shares
                ShareManager.deleteShares(getContext(), device, new ShareManager.DeleteCallback() {
                    // openSolo is requested only after share deletion reports that it has
                    // finished.
                    @Override
                    public void onFinished() {
                        // The device opens this action's channel, and the outcome
                        // decides granted, denied or retry.
                        DeviceManager.getInstance().openSolo(getContext(), device, action.getNumber(),
                                new DeviceManager.CloneCallback() {
                                    @Override
                                    public void onNeedPairing() {
                                        // When pairing is needed, the connection is dropped and
                                        // discovery restarts before the pairing prompt, and no
                                        // access is logged.
                                        DeviceManager.getInstance().disconnectDevice();
                                        DeviceManager.getInstance().startDiscovery();
                                        gateButton.showError();
                                        DeviceManager.getInstance().showPairingRequired(getActivity(), device);
                                        busy = false;
                                    }

                                    @Override
                                    public void onDateNotSet() {
                                        // Logged as NeedDate and sent before the sync; busy stays
                                        // true because syncDateAndOpen and its callbacks clear it
                                        // later.
                                        AccessLogger.getInstance().logAccess(action, AccessLog.AccessState.NeedDate);
                                        AccessLogger.getInstance().sendAccessesAsync();
                                        syncDateAndOpen();
                                    }

                                    @Override
                                    public void onTimeResult(final int id, final double diff) {
                                        // Granted is the only result here that starts the location
                                        // service, and the connection is not dropped.
                                        AccessLogger.getInstance().logAccess(action, AccessLog.AccessState.Granted);
                                        AccessLogger.getInstance().sendAccessesAsync();
                                        gateButton.showSuccess();
                                        startLocationService();
                                        busy = false;
                                    }

                                    @Override
                                    public void onNoMatch() {
                                        // On a denial the access is logged, the device goes back
                                        // to discovery, and a warning toast about authentication
                                        // is shown on the UI thread.
                                        AccessLogger.getInstance().logAccess(action, AccessLog.AccessState.Denied);
                                        AccessLogger.getInstance().sendAccessesAsync();
                                        DeviceManager.getInstance().disconnectDevice();
                                        DeviceManager.getInstance().startDiscovery();
                                        gateButton.showError();
                                        UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastHelper.warning(getContext(), getString(R.string.control_device_error_auth), Toast.LENGTH_LONG, true).show();
                                            }
                                        });
                                        busy = false;
                                    }

                                    @Override
                                    public void onError() {
                                        // On a generic failure nothing is logged; the device is
                                        // released and an error toast is shown on the UI thread.
                                        DeviceManager.getInstance().disconnectDevice();
                                        DeviceManager.getInstance().startDiscovery();
                                        gateButton.showError();
                                        UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastHelper.error(getContext(), getString(R.string.control_device_error_generic), Toast.LENGTH_LONG, true).show();
                                            }
                                        });
                                        busy = false;
                                    }
                                });
                    }
                });
            }
        }).start();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restored values replace the ones read from the arguments in onCreate; onResume then
        // reads the arguments again.
        if (savedInstanceState != null) {
            action = (ActionSolo) savedInstanceState.getSerializable("arg_action");
            device = (DeviceSolo) savedInstanceState.getSerializable("arg_device");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            action = (ActionSolo) getArguments().getSerializable("arg_action");
            device = (DeviceSolo) getArguments().getSerializable("arg_device");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_device_gate, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The arguments are read again on each resume, so a device that openGate reloaded from
        // DeviceStore is replaced.
        if (getArguments() != null) {
            action = (ActionSolo) getArguments().getSerializable("arg_action");
            device = (DeviceSolo) getArguments().getSerializable("arg_device");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys as the arguments so onActivityCreated can read them back.
        outState.putSerializable("arg_action", action);
        outState.putSerializable("arg_device", device);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set name
        final TextView nameTextView = (TextView) view.findViewById(R.id.name_textview);
        // Needs action to be set by now, normally from the arguments read in onCreate.
        nameTextView.setText(action.getName());

        // Configura la foto
        final View photoButton = view.findViewById(R.id.take_photo_imagebutton);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPictureDialog();
            }
        });


        gateButton = (OpenCloseButton) view.findViewById(R.id.gate_imagebutton);
        gateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openGate();
            }
        });

        // Applies any status reported before the button existed, since showActionStatus skips it
        // while it is null.
        if (granted) {
            gateButton.markReady();
        } else {
            gateButton.markSearching();
        }

        loadBackground();
    }

    /**
     * Reached from onDateNotSet; each branch either clears busy or calls openGate again.
     */
    protected void syncDateAndOpen() {
        if (isNetworkAvailable()) {
            // The dialog is created through UiThreadHelper, and each callback below dismisses it
            // the same way.
            UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                @Override
                public void run() {
                    dateDialog = DialogHelper.showProgressDialog(getActivity(), getString(R.string.actiongate_setting_date));
                }
            });

            NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback() {
                @Override
                public void onTimeReceived(final DateTime dateTime) {
                    // After logging, the time goes to the device, and the device's answer picks
                    // the next step: run openGate again, ask for pairing, or fail.
                    Logger.debug(TAG, "Date from NTP server: " + dateTime.toString());

                    // send to device
                    DeviceManager.getInstance().setDeviceTime(getContext(), device, dateTime, new DeviceManager.ResultCallback<Boolean>() {
                        @Override
                        public void onNeedPairing() {
                            UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    dateDialog.dismiss();
                                }
                            });
                            gateButton.showError();
                            busy = false;
                            // Unlike the other failures in this sync, the device is not
                            // disconnected and discovery is not restarted before the pairing
                            // prompt.
                            DeviceManager.getInstance().showPairingRequired(getActivity(), device);
                        }

                        @Override
                        public void onSuccessDevice(final ControlDevice device, final Boolean result) {
                            UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    dateDialog.dismiss();
                                }
                            });
                            // The device now has the time, so the whole sequence runs again,
                            // including the pause, share deletion and open request.
                            openGate();
                        }

                        @Override
                        public void onError() {
                            UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    dateDialog.dismiss();
                                }
                            });
                            gateButton.showError();
                            busy = false;
                            // A failed time write ends the attempt: the device is released and
                            // discovery resumes.
                            DeviceManager.getInstance().disconnectDevice();
                            DeviceManager.getInstance().startDiscovery();

                        }
                    });
                }

                @Override
                public void onError() {
                    UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            dateDialog.dismiss();
                        }
                    });
                    // The network time could not be fetched, so the same cleanup runs as for a
                    // failed time write.
                    busy = false;
                    gateButton.showError();
                    DeviceManager.getInstance().disconnectDevice();
                    DeviceManager.getInstance().startDiscovery();

                }
            });
        } else {
            // With no network the sync fails at once and shows a message, and no fetch is started.
            gateButton.showError();
            busy = false;
            DialogHelper.showMessage(getActivity(), getString(R.string.main_setdevicedate_user_error), null);
            DeviceManager.getInstance().disconnectDevice();
            DeviceManager.getInstance().startDiscovery();
        }
    }


}
