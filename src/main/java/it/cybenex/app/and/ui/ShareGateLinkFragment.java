/*
 * Drives a linked gate action in one of two ways: a slide-to-act control that sends a remote
 * link-open request, or a gate button that opens over Bluetooth or hands a share to token entry.
 * The fragment is built either for a device or for a share, and that choice decides what the gate
 * button does and whether the protocol toggle is shown. openLink sends the network request.
 * openDevice resolves the device address, deletes shares and opens the device on a background
 * thread; when the device reports no date, syncDateAndOpen fetches network time, writes it to the
 * device and then calls openLink. The busy flag is shared by the slider's touch listener and every
 * callback, and open mirrors the last status passed to showActionStatus.
 */
package it.cybenex.app.and.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ncorti.slidetoact.SlideToActView;

import common.android.util.log.Logger;
import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;
import common.android.app.ui.helper.ToastHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.AccessLogger;
import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.helper.ShareManager;
import it.cybenex.app.and.helper.VibrationHelper;
import it.cybenex.app.and.model.AccessLog;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.link.ShareActionGateLink;
import it.cybenex.app.and.model.link.push.LinkOpenClosePush;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.pairing.GetDeviceAddressActivity;
import it.cybenex.app.and.ui.pairing.InsertTokenActivity;
import it.cybenex.app.and.ui.widget.OpenCloseButton;

import org.joda.time.DateTime;

public class ShareGateLinkFragment extends ActionFragment {

    /**
     * Tag for the debug log in syncDateAndOpen.
     */
    protected static final String TAG = ShareGateLinkFragment.class.getSimpleName();

    protected ShareActionGateLink shareActionLink;
    protected OpenCloseButton gateButton;
    protected SlideToActView slideView;

    /**
     * Set only when the fragment is built with newInstanceForDevice; openDevice may replace it
     * with the stored copy found by serial.
     */
    protected DeviceSolo device;
    /**
     * Set only when the fragment is built with newInstanceForShare; when set, the gate button goes
     * to token entry instead of opening the device.
     */
    protected Share share;

    // true: open through the remote link slider; false: open over Bluetooth
    protected boolean slideMode = true;

    /**
     * Progress dialog shown while the device date is being set; each callback of the time fetch
     * and the date write dismisses it.
     */
    protected Dialog dialog;

    /**
     * Builds the fragment for a device the user controls directly, so the gate button later calls
     * openDevice.
     */
    public static ShareGateLinkFragment newInstanceForDevice(ShareActionGateLink shareActionLink, DeviceSolo device) {
        ShareGateLinkFragment fragment = new ShareGateLinkFragment();
        Bundle args = new Bundle();
        args.putSerializable("arg_action", shareActionLink);
        args.putSerializable("arg_device", device);
        fragment.setArguments(args);
        fragment.onActionChanged(shareActionLink);
        return fragment;
    }

    /**
     * Builds the fragment for a received share, so the gate button later starts token entry with
     * that share.
     */
    public static ShareGateLinkFragment newInstanceForShare(ShareActionGateLink shareActionLink, Share share) {
        ShareGateLinkFragment fragment = new ShareGateLinkFragment();
        Bundle args = new Bundle();
        args.putSerializable("arg_action", shareActionLink);
        args.putSerializable("arg_share", share);
        fragment.setArguments(args);
        fragment.onActionChanged(shareActionLink);
        return fragment;
    }

    @Override
    public boolean canExecuteAction(ControlAction action) {
        return shareActionLink != null && shareActionLink.equals(action);
    }

    @Override
    public ControlAction getControlAction() {
        return shareActionLink;
    }

    @Override
    public boolean isActionActive() {
        // Mirrors the last status given to showActionStatus and is false until one arrives.
        return open;
    }

    protected boolean open;
    /**
     * True while a finger is on the slider and while a link or Bluetooth open is in flight.
     */
    protected boolean busy;

    @Override
    public boolean isActionPending() {
        return this.busy;
    }

    @Override
    public void onActionChanged(ControlAction action) {
        if (action instanceof ShareActionGateLink) {
            this.shareActionLink = (ShareActionGateLink) action;
        }
    }

    @Override
    public void showActionStatus(boolean open, String sourceAddress) {
        this.open = open;

        // Fills in a device that has no address yet (null, not empty) from the reported source
        // address and saves it, so a later openDevice finds an address in the store.
        if (sourceAddress != null && device != null && device.getAddress() == null) {
            device.setAddress(sourceAddress);
            DeviceStore.get().addOrUpdate(getContext(), device);
        }

        // gateButton is null before the view exists or when neither device nor share is set. The
        // button is not changed while its opening state is showing, so a status update cannot cut
        // that state short.
        if (gateButton != null && !gateButton.isOpening()) {
            if (open) {
                gateButton.markReady();
            } else {
                gateButton.markSearching();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            shareActionLink = (ShareActionGateLink) savedInstanceState.getSerializable("arg_action");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            shareActionLink = (ShareActionGateLink) getArguments().getSerializable("arg_action");
            // Each optional key is read only when present, so a missing key leaves the device or
            // share field as it was.
            if (getArguments().containsKey("arg_device")) {
                this.device = (DeviceSolo) getArguments().getSerializable("arg_device");
            }
            if (getArguments().containsKey("arg_share")) {
                this.share = (Share) getArguments().getSerializable("arg_share");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_gate_link, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads everything from the arguments on each resume, so the arguments override state
        // restored in onActivityCreated.
        if (getArguments() != null) {
            shareActionLink = (ShareActionGateLink) getArguments().getSerializable("arg_action");
            if (getArguments().containsKey("arg_device")) {
                this.device = (DeviceSolo) getArguments().getSerializable("arg_device");
            }
            if (getArguments().containsKey("arg_share")) {
                this.share = (Share) getArguments().getSerializable("arg_share");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the action is saved; device and share come back from the arguments.
        outState.putSerializable("arg_action", shareActionLink);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView)view.findViewById(R.id.name_textview)).setText(shareActionLink.getName());

        view.findViewById(R.id.take_photo_imagebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPictureDialog();
            }
        });

        // With neither a device nor a share there is nothing to open over Bluetooth, so the toggle
        // is hidden and gateButton is never assigned, leaving the slider as the only path.
        if (device == null && share == null) {
            view.findViewById(R.id.change_protocol_imagebutton).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.change_protocol_imagebutton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips between slider and Bluetooth button; updateProtocolIcon swaps which of
                    // the two is visible.
                    slideMode = !slideMode;
                    updateProtocolIcon();
                }
            });

            gateButton = view.findViewById(R.id.bluetooth_gate_imagebutton);
            gateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A share is passed to token entry after discovery stops; a device is opened
                    // directly through openDevice.
                    if (share != null) {
                        DeviceManager.getInstance().stopDiscovery();

                        Intent intent = new Intent(getContext(), InsertTokenActivity.class);
                        intent.putExtra(InsertTokenActivity.EXTRA_SHARE_DATA, share);
                        startActivity(intent);
                    } else {
                        openDevice();
                    }
                }
            });
            // A share has no status to wait for, so it is ready at once; a device starts as
            // searching until showActionStatus reports it open.
            if (open || share != null) {
                gateButton.markReady();
            } else {
                gateButton.markSearching();
            }
        }

        slideView = view.findViewById(R.id.gate_slidetoactview);
        slideView.setBumpVibration(50L);
        // Tracks busy for the whole touch, from down to up or cancel. Returning false lets the
        // slider still handle the event.
        slideView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ShareGateLinkFragment.this.busy = true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    ShareGateLinkFragment.this.busy = false;
                }
                return false;
            }
        });
        // A completed slide triggers the remote link open.
        slideView.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView slideToActView) {
                openLink();
            }
        });

        // Sets the first visible control; slideMode starts true, so the slider is shown and the
        // Bluetooth button hidden.
        updateProtocolIcon();
        loadBackground();
    }

    /**
     * Shows the outcome of a link push on the UI thread. A "success" result gives a success toast
     * with the action name put into the link_success text; any other result is shown as-is in an
     * error toast.
     */
    public void showLinkResult(final LinkOpenClosePush push) {
        UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {

                if ("success".equals(push.getResult())) {
                    String successMsg = getString(R.string.link_success);
                    String fullMsg = String.format(successMsg, push.getActionName());
                    ToastHelper.success(getContext(), fullMsg, Toast.LENGTH_SHORT, true).show();
                } else {
                    ToastHelper.error(getContext(), push.getResult(), Toast.LENGTH_SHORT, true).show();
                }
            }
        });
    }

    /**
     * Sends the open request for the linked device using its link serial, device serial, type and
     * this action's number. busy stays true until a callback runs, and every branch calls
     * slideView.resetSlider(). Failures vibrate and show a long toast; the offline message names the linked
     * device.
     */
    public void openLink() {
        // Set before the request so isActionPending reports true at once.
        busy = true;
        // The request is addressed by the link serial, the device serial and type of the linked
        // device, and the action number.
        NetworkController.get().openLinkDevice(shareActionLink.getShareDeviceLink().getLinkSerial(), shareActionLink.getShareDeviceLink().getDeviceSerial(), shareActionLink.getShareDeviceLink().getDeviceType(), shareActionLink.getNumber(), new NetworkController.OnResultNetworkListener<NetworkController.LinkOpenResult>() {
            @Override
            public void onError() {
                slideView.resetSlider();
                UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.error(getContext(), getString(R.string.link_error_generic), Toast.LENGTH_LONG, true).show();
                    }
                });
                // An error gives both a toast and a vibration.
                VibrationHelper.vibratePattern(getContext());
                ShareGateLinkFragment.this.busy = false;
            }

            @Override
            public void onSuccess(NetworkController.LinkOpenResult result) {
                // Success only resets the slider and shows no toast here.
                if (result == NetworkController.LinkOpenResult.Success) {
                    slideView.resetSlider();
                } else if (result == NetworkController.LinkOpenResult.DeviceOffline) {
                    slideView.resetSlider();
                    final String msg = String.format(getString(R.string.link_error_offline), shareActionLink.getShareDeviceLink().getName());
                    UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.error(getContext(), msg, Toast.LENGTH_LONG, true).show();
                        }
                    });
                    VibrationHelper.vibratePattern(getContext());
                } else if(result == NetworkController.LinkOpenResult.Unauthorized) {
                    slideView.resetSlider();
                    UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.warning(getContext(), getString(R.string.link_error_auth), Toast.LENGTH_LONG, true).show();
                        }
                    });
                    VibrationHelper.vibratePattern(getContext());
                } else {
                    slideView.resetSlider();
                    UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.error(getContext(), getString(R.string.link_error_generic), Toast.LENGTH_LONG, true).show();
                        }
                    });
                    VibrationHelper.vibratePattern(getContext());

                }
                // Cleared after any result reported through onSuccess.
                ShareGateLinkFragment.this.busy = false;
            }
        });
    }

    /**
     * Opens the device over Bluetooth. First the address is checked, then shares are deleted, then
     * DeviceManager.openSolo runs on a background thread. Each outcome updates the gate button,
     * the access log and the busy flag.
     */
    public void openDevice() {
        DeviceManager.getInstance().stopDiscovery();

        // An address that is null or empty is looked up again in the store by serial. If it is
        // still missing, address capture starts and the method returns before busy is set or the
        // button changes.
        if (device.getAddress() == null || "".equals(device.getAddress())) {
            device = (DeviceSolo) DeviceStore.get().getBySerial(device.getSerial());
            if (device.getAddress() == null || "".equals(device.getAddress())) {
                Intent intent = new Intent(getContext(), GetDeviceAddressActivity.class);
                intent.putExtra(GetDeviceAddressActivity.EXTRA_DEVICE_DATA, this.device);
                startActivity(intent);
                return;
            }
        }

        // Entering the opening state also blocks showActionStatus from changing the button until a
        // result is shown.
        gateButton.startOpening();
        busy = true;

        // Runs off the UI thread, waiting 240 ms before deleteShares; the device is opened only
        // when share deletion reports finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try { Thread.sleep(240); } catch (InterruptedException e) {}
                ShareManager.deleteShares(getContext(), device, new ShareManager.DeleteCallback() {
                    @Override
                    public void onFinished() {
                        DeviceManager.getInstance().openSolo(getContext(), device, shareActionLink.getNumber(), new DeviceManager.CloneCallback() {
                            @Override
                            public void onDateNotSet() {
                                AccessLogger.getInstance().logAccess(shareActionLink, AccessLog.AccessState.NeedDate);
                                AccessLogger.getInstance().sendAccessesAsync();
                                syncDateAndOpen();
                            }

                            @Override
                            public void onTimeResult(int v, double b) {
                                AccessLogger.getInstance().logAccess(shareActionLink, AccessLog.AccessState.Granted);
                                AccessLogger.getInstance().sendAccessesAsync();

                                gateButton.showSuccess();

                                startLocationService();

                                busy = false;
                            }

                            @Override
                            public void onNeedPairing() {
                                DeviceManager.getInstance().disconnectDevice();
                                DeviceManager.getInstance().startDiscovery();

                                gateButton.showError();
                                busy = false;

                                DeviceManager.getInstance().showPairingRequired(getActivity(), device);
                            }

                            @Override
                            public void onNoMatch() {
                                // Access denied: logged and sent, then the same disconnect,
                                // discovery and error state as a generic error, with an auth
                                // warning toast.
                                AccessLogger.getInstance().logAccess(shareActionLink, AccessLog.AccessState.Denied);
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

    protected void syncDateAndOpen() {
        // Without a network there is no time to fetch. The error and a message dialog are shown,
        // the device is disconnected and discovery restarts; no progress dialog was opened, so
        // none is dismissed.
        if (!isNetworkAvailable()) {
            gateButton.showError();
            busy = false;
            DialogHelper.showMessage(getActivity(), getString(R.string.main_setdevicedate_user_error), null);
            DeviceManager.getInstance().disconnectDevice();
            DeviceManager.getInstance().startDiscovery();
            return;
        }

        UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread; the callbacks below also post their dismiss there.
                dialog = DialogHelper.showProgressDialog(getActivity(), getString(R.string.actiongate_setting_date));
            }
        });

        // Gets the current time from the network, which the debug log labels as NTP.
        NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback() {
            @Override
            public void onError() {
                UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });

                gateButton.showError();
                DeviceManager.getInstance().disconnectDevice();
                DeviceManager.getInstance().startDiscovery();

                busy = false;
            }

            @Override
            public void onTimeReceived(DateTime time) {
                Logger.debug(TAG, "Date from NTP server: " + time.toString());
                // Writes the fetched time to the device.
                DeviceManager.getInstance().setDeviceTime(getContext(), device, time, new DeviceManager.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccessDevice(ControlDevice controlDevice, Boolean value) {
                        UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });

                        // Once the date is written, the dialog is dismissed and openLink sends the
                        // remote open request.
                        openLink();
                    }

                    @Override
                    public void onError() {
                        UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });

                        gateButton.showError();
                        DeviceManager.getInstance().disconnectDevice();
                        DeviceManager.getInstance().startDiscovery();

                        busy = false;
                    }

                    @Override
                    public void onNeedPairing() {
                        UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });

                        gateButton.showError();
                        busy = false;
                        // Pairing needed while setting the date: same prompt as in openDevice,
                        // without the disconnect and rediscovery.
                        DeviceManager.getInstance().showPairingRequired(getActivity(), device);
                    }
                });
            }
        });
    }

    /**
     * Posted to the UI thread and uses getView, so it needs the view to exist. In slide mode the
     * toggle shows the Bluetooth icon and only the slider is visible; otherwise it shows the Wi-Fi
     * icon and only the Bluetooth gate button.
     */
    protected void updateProtocolIcon() {
        UiThreadHelper.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (slideMode) {
                    ImageButton btn = (ImageButton) getView().findViewById(R.id.change_protocol_imagebutton);
                    btn.setImageResource(R.drawable.ic_bluetooth);
                    getView().findViewById(R.id.bluetooth_gate_imagebutton).setVisibility(View.GONE);
                    getView().findViewById(R.id.gate_slidetoactview).setVisibility(View.VISIBLE);
                } else {
                    ImageButton btn = (ImageButton) getView().findViewById(R.id.change_protocol_imagebutton);
                    btn.setImageResource(R.drawable.ic_wifi);
                    getView().findViewById(R.id.bluetooth_gate_imagebutton).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.gate_slidetoactview).setVisibility(View.GONE);
                }
            }
        });
    }

}
