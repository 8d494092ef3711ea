/*
 * Pairs the current control device through a chain of asynchronous DeviceManager calls, where each
 * success callback starts the next step. onCreate picks the mode. A Share in the intent means
 * token pairing, or, with the update flag, a user id refresh for an already stored device. No
 * Share means PIN mode with a master PIN. The full chain runs key exchange, user creation, master
 * PIN, user naming, activation and an optional date step, then goToNextScreen opens a follow-up
 * screen and closes this one. Failures disconnect the device and show one dialog at a time,
 * tracked by the shared errorShown flag.
 */
package it.cybenex.app.and.ui.pairing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import common.android.util.log.Logger;

import common.android.app.ui.helper.DialogHelper;
import common.android.app.ui.helper.UiThreadHelper;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.app.and.helper.NetworkTimeFetcher;
import it.cybenex.app.and.helper.TopicSubscriber;
import it.cybenex.app.and.helper.ShareManager;
import it.cybenex.app.and.helper.UserValidator;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.model.link.LinkPairedDevice;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.AddRemotesActivity;
import it.cybenex.app.and.ui.SetDeviceNameActivity;
import it.cybenex.app.and.ui.DeviceActivity;

import java.util.List;

import org.joda.time.DateTime;

public class DevicePairingActivity extends DeviceActivity {

    protected final static String TAG = DevicePairingActivity.class.getSimpleName();

    /**
     * Intent extra key for a boolean. It is read only when a Share is also present, and true sends
     * startPairingWithRetry down the user id refresh path instead of a new key exchange.
     */
    public static String EXTRA_UPDATE_TOKEN = "arg_update_token";

    /**
     * Intent extra key for the int master PIN. It is read only when no Share is present, and a
     * missing value gives 0.
     */
    public static String EXTRA_MASTER_PIN = "arg_master_pin";

    /**
     * Intent extra key for the serialized Share. Its presence alone decides between token pairing
     * and PIN mode in onCreate.
     */
    public static String EXTRA_SHARE_DATA = "arg_share_data";

    /**
     * True when onCreate found no Share. It forces the admin request path after key exchange and
     * makes goToNextScreen open the PIN saving screen whatever the device type.
     */
    protected boolean pinMode;

    /**
     * Set from the intent. The onNeedPairing branch clears it so the restarted attempt falls back
     * to a full pairing with key exchange.
     */
    protected boolean updateToken;

    /**
     * PIN from the intent in PIN mode, otherwise left at 0. requestUserAdmin sends it unless the
     * device needs a PIN, and setMasterPin and the PIN saving screen receive it.
     */
    protected int masterPin;

    /**
     * Share carrying the raw and parsed token. It is null in PIN mode and is read only on the
     * token paths and in confirmShare.
     */
    protected Share share;

    /**
     * User id returned by the device. setupUserToken later passes it when naming the user.
     */
    protected int userId;

    /**
     * Number of pairing attempts since the last startPairing. handleAuthError retries
     * automatically only while it is below 2.
     */
    protected int attempts;

    /**
     * Created in onCreate on the main thread. It runs both the delayed first start and the delayed
     * automatic retries on that thread's looper.
     */
    protected Handler handler;

    /**
     * True while an error dialog or error path is active. Callbacks and handlers check it so
     * overlapping failures do not stack dialogs, and the retry dialogs clear it before retrying.
     */
    protected boolean errorShown;

    /** Shows error UI **/

    protected void showPairingFailed() {
        // Marks the error as shown before the dialog opens, so late failure callbacks skip their
        // own dialogs. Retry repeats only activation and keeps the user already created, while
        // cancel closes the screen.
        errorShown = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.devicepairing_error), getString(R.string.devicepairing_retry), getString(R.string.devicepairing_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                errorShown = false;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    activateDevice();
                } else {
                    finish();
                }
            }
        });
    }

    protected void showRetryPairing() {
        // Retry restarts the whole pairing through startPairing, which also resets the attempt
        // counter so the two automatic tries are available again.
        errorShown = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.devicepairing_error), getString(R.string.devicepairing_retry), getString(R.string.devicepairing_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                errorShown = false;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startPairing();
                } else {
                    finish();
                }
            }
        });
    }

    protected void setMasterPinRetry() {
        // Retry repeats only the master PIN call, with the admin user already created and stored.
        errorShown = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.devicepairing_error), getString(R.string.devicepairing_retry), getString(R.string.devicepairing_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                errorShown = false;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    setMasterPin();
                } else {
                    finish();
                }
            }
        });
    }

    protected void showNoAdminsLeft() {
        // Terminal error: the dialog only offers to close the screen. errorShown stays true, so no
        // later dialog can appear on top.
        errorShown = true;
        DialogHelper.showMessage(this, getString(R.string.devicepairing_no_admins_left_error), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    protected void showNoUsersLeft() {
        // Terminal error shown from handleUsersFull when a token pairing hits the device's user
        // limit; the only option is closing.
        errorShown = true;
        DialogHelper.showMessage(this, getString(R.string.devicepairing_no_users_left_error), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    protected void showMessage(final String message) {
        // Posts the text change through UiThreadHelper, so callers do not need to be on the UI
        // thread.
        UiThreadHelper.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.message_textview)).setText(message);
            }
        });
    }

    /** UI flow - next screen **/

    protected void goToNextScreen() {
        // PIN mode wins over the device type. The PIN saving screen gets the device and the master
        // PIN under the key pin_ext.
        if (pinMode) {
            final Intent savePin = new Intent(this, SavePinActivity.class);
            savePin.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
            savePin.putExtra("pin_ext", masterPin);
            startActivity(savePin);
        }
        else if (getControlDevice() instanceof DeviceSolo) {
            // The loop sets the flag to false as soon as one action reports being cloned. Every
            // action is cast to ActionSolo, so a Solo device must hold only ActionSolo actions.
            boolean showAddRemotes = true;
            for (ControlAction currAction : getControlDevice().getActions()) {
                ActionSolo currActionSolo = (ActionSolo) currAction;
                if (currActionSolo.isCloned()) {
                    showAddRemotes = false;
                    break;
                }

            }

            // With no cloned action, including an empty action list, the device name screen opens.
            // With at least one cloned action, the remote adding screen opens.
            if (showAddRemotes) {
                final Intent savePin = new Intent(this, SetDeviceNameActivity.class);
                savePin.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
                startActivity(savePin);
            }
            else {
                final Intent addRemotes = new Intent(this, AddRemotesActivity.class);
                addRemotes.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
                startActivity(addRemotes);
            }
        }
        else if (getControlDevice() instanceof DeviceDory) {
            final Intent setDevice = new Intent(this, SetDeviceNameActivity.class);
            setDevice.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
            startActivity(setDevice);
        }
        else if (getControlDevice() instanceof DeviceLink) {
            // A Link device outside PIN mode also goes to the PIN saving screen. masterPin is 0
            // here, because it is only read from the intent in PIN mode.
            final Intent savePin = new Intent(this, SavePinActivity.class);
            savePin.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
            savePin.putExtra("pin_ext", masterPin);
            startActivity(savePin);
        }
        // Runs on every branch, also when the device matches none of the types, so this screen
        // never stays open once the flow reaches here.
        finish();
    }

    /**
     * Same message as showNoUsersLeft. It is reached through handleNoUsers when the device reports
     * no free user during the admin request.
     */
    protected void showNoUsersLeftAgain() {
        errorShown = true;
        DialogHelper.showMessage(this, getString(R.string.devicepairing_no_users_left_error), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    protected void showWrongPin() {
        // Reached through handleWrongPin from any onError of requestNewUser, and closing is the
        // only option.
        errorShown = true;
        DialogHelper.showMessage(this, getString(R.string.devicepairing_wrong_pin), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    protected void showTokenUsed() {
        // Shown when the device reports the share token as already used. Closing is the only
        // option.
        errorShown = true;
        DialogHelper.showMessage(this, getString(R.string.devicepairing_token_already_used_error), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /** Pairing **/

    protected void startPairing() {
        // Resetting the counter gives each manual start two automatic tries before handleAuthError
        // asks the user.
        attempts = 0;
        Logger.debug(TAG, "startPairing");
        startPairingWithRetry();
    }

    protected void startPairingWithRetry() {
        // Example: a first failure leaves attempts at 1, which is below 2, so handleAuthError
        // retries after 150 ms. A second failure leaves it at 2 and shows the retry dialog.
        attempts++;
        Logger.debug(TAG, "startPairingWithRetry " + attempts);
        // Clears the flag so failures of this attempt can show a dialog again.
        errorShown = false;

        // get user id and apply it to control device
        if (updateToken) {
            byte[] shareToken = share.getShareTokenRaw();
            final ShareToken userToken = share.getShareToken();
            Logger.debug(TAG, "token: " + shareToken.toString());
            // Reloads the stored copy of the device by serial, so its saved security data and
            // session key are used to encrypt the token.
            setControlDevice(DeviceStore.get().getBySerial(getControlDevice().getSerial()));
            byte[] encryptedToken = SecurityHelper.getInstance().encryptToken(shareToken, getControlDevice().getSecurityData().getSessionKey());
            DeviceManager.getInstance().requestUserId(this, getControlDevice(), encryptedToken, new DeviceManager.UserCallback<Integer>() {

                @Override
                public void onNeedPairing() {
                    // The device asks for a full pairing. The stored entry is dropped, and with
                    // updateToken cleared the restart goes through key exchange and then the admin
                    // or token path.
                    DeviceStore.get().remove(DevicePairingActivity.this, getControlDevice());
                    updateToken = false;
                    startPairing();
                }

                @Override
                public void onError() {
                    Logger.error(TAG, "token error");
                    if (!errorShown)
                        handleAuthError();
                }

                @Override
                public void onMaxAdmins() {
                    Logger.error(TAG, "max admins reached error");
                    handleAdminsFull();
                }

                @Override
                public void onMaxUsers() {
                    Logger.error(TAG, "max users reached error");
                    handleUsersFull();
                }

                @Override
                public void onSuccess(Integer result) {
                    // Same bookkeeping as pairWithToken: user id, lastCC reset to 0, and role from
                    // the token flag. The chain ends with activateDevice and skips the user naming
                    // of setupUserToken.
                    Logger.debug(TAG, "user id: " + result);
                    SecurityData securityData = getControlDevice().getSecurityData();
                    userId = result;
                    securityData.setUserID(result);
                    securityData.setLastCC(0L);
                    securityData.setUserType(SecurityHelper.getInstance().isFlagSet(shareToken)
                            ? SecurityData.UserType.Admin
                            : SecurityData.UserType.User);
                    securityData.setUserToken(userToken);
                    getControlDevice().setSecurityData(securityData);
                    
                    // Security data is saved through UserValidator and the device is stored before
                    // becoming the current device, so later steps read the updated user id.
                    UserValidator.saveDeviceSecurityData(getControlDevice().getSecurityData());

                    DeviceStore.get().addOrUpdate(DevicePairingActivity.this, getControlDevice());

                    DeviceManager.getInstance().setCurrentDevice(getControlDevice());
                    // The share is marked used before the other shares are deleted. Activation
                    // waits until the deletion reports it has finished.
                    confirmShare();
                    ShareManager.deleteAllShares(DevicePairingActivity.this, getControlDevice(), new ShareManager.DeleteCallback() {
                        @Override
                        public void onFinished() {
                            activateDevice();
                        }
                    });
                }

                @Override
                public void onTokenUsed() {
                    Logger.error(TAG, "token already used error");
                    if (!errorShown)
                        handleTokenUsed();
                }
            });

        }
        else {
            // start pairing
            DeviceManager.getInstance().exchangeSecurityKeys(this, getControlDevice(), new DeviceManager.ValueCallback<SecurityData>() {
                @Override
                public void onSuccess(SecurityData securityData) {
                    // The user step is chosen only after the device accepts the exchanged security
                    // data. A device needing a PIN, or PIN mode, takes the admin path; any other
                    // case takes the share token path.
                    DeviceManager.getInstance().sendSecurityData(DevicePairingActivity.this, getControlDevice(), securityData, new DeviceManager.ValueCallback<SecurityData>() {
                        @Override
                        public void onSuccess(SecurityData securityData) {
                            if (getControlDevice().isNeedPin() || pinMode) {
                                requestUserAdmin(securityData);
                            }
                            else {
                                pairWithToken(securityData);
                            }
                        }

                        @Override
                        public void onError() {
                            // Both stages fail into handleAuthError, so key exchange failures also
                            // get the two-try automatic retry.
                            if (!errorShown)
                                handleAuthError();
                        }
                    });
                }

                @Override
                public void onError() {
                    if (!errorShown)
                        handleAuthError();
                }
            });
        }
    }

    protected void setupUserToken() {
        // Subscribes for this device serial before the naming request is sent.
        new TopicSubscriber().subscribeDevice(this, getControlDevice().getSerial(), null);

        // The phone number is used as the user name, cut to its first 24 characters. For example,
        // a 30-character number sends only its first 24.
        String userInfo = ControlUserStore.get().getUser().getPhoneNumber();
        if (userInfo.length() > 24)
            userInfo = userInfo.substring(0, 24);

        // A false result and onError both go to handleSetTokenError, whose retry dialog repeats
        // only this step. Success continues with activation, and onNeedPairing does nothing.
        DeviceManager.getInstance().setUserName(this, getControlDevice(), userId, userInfo, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onSuccessDevice(ControlDevice device, Boolean success) {
                if (!success) {
                    if (!errorShown)
                        handleSetTokenError();
                }
                else {
                    activateDevice();
                }
            }

            @Override
            public void onNeedPairing() { }

            @Override
            public void onError() {
                if (!errorShown)
                    handleSetTokenError();
            }
        });
    }

    protected void syncLinkPairs() {
        // Fetches the devices paired with this Link and stores the list on it. It then saves
        // locally and pushes device, security data and user to the network without callbacks on
        // those pushes.
        DeviceManager.getInstance().getPairedLinks(this, getControlDevice(), new DeviceManager.ResultCallback<List<LinkPairedDevice>>() {
            @Override
            public void onSuccessDevice(ControlDevice device, List<LinkPairedDevice> pairedDevices) {
                // The returned device is cast to DeviceLink. activateDevice calls this only for
                // Link devices.
                DeviceLink nextDevice = (DeviceLink) device;
                nextDevice.setPairedDevices(pairedDevices);
                setControlDevice(nextDevice);
                DeviceStore.get().addOrUpdate(DevicePairingActivity.this, nextDevice);
                NetworkController.get().createUpdateDevice(nextDevice, null);
                NetworkController.get().createUpdateSecurityData((nextDevice.getSecurityData()), null);
                NetworkController.get().createUpdateUser(ControlUserStore.get().getUser(), null);

                goToNextScreen();
            }

            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(DevicePairingActivity.this, getControlDevice());
            }

            @Override
            public void onError() {
                handleActivationError();
            }
        });
    }

    protected void activateDevice() {
        // Each branch copies the security data held here onto the device the callback returns,
        // because that object replaces the current control device and is what gets stored. A
        // device of none of the three types starts no call.
        if (getControlDevice() instanceof DeviceSolo) {
            DeviceManager.getInstance().activateSolo(this, (DeviceSolo)getControlDevice(), new DeviceManager.ResultCallback<Boolean>() {
                @Override
                public void onSuccessDevice(ControlDevice device, Boolean success) {
                    device.setSecurityData(getControlDevice().getSecurityData());
                    setControlDevice(device);
                    DeviceStore.get().addOrUpdate(DevicePairingActivity.this, device);
                    NetworkController.get().createUpdateDevice(device, null);
                    NetworkController.get().createUpdateSecurityData((device.getSecurityData()), null);
                    NetworkController.get().createUpdateUser(ControlUserStore.get().getUser(), null);
                    // Solo and Dory devices that need a date go through setDeviceDate before the
                    // next screen; others go straight on.
                    if (getControlDevice().isNeedDate()) {
                        setDeviceDate();
                    }
                    else {
                        goToNextScreen();
                    }
                }

                @Override
                public void onNeedPairing() {
                    DeviceManager.getInstance().showPairingRequired(DevicePairingActivity.this, getControlDevice());
                }

                @Override
                public void onError() {
                    handleActivationError();
                }
            });
        }
        else if (getControlDevice() instanceof DeviceDory) {
            DeviceManager.getInstance().activateDory(this, (DeviceDory) getControlDevice(), new DeviceManager.ResultCallback<Boolean>() {
                @Override
                public void onSuccessDevice(ControlDevice device, Boolean success) {
                    device.setSecurityData(getControlDevice().getSecurityData());
                    setControlDevice(device);
                    // Names the first action Dory only when the device has at least one action.
                    if (getControlDevice().getActions() != null && !getControlDevice().getActions().isEmpty())
                        getControlDevice().getActions().get(0).setName("Dory");
                    DeviceStore.get().addOrUpdate(DevicePairingActivity.this, device);
                    NetworkController.get().createUpdateDevice(device, null);
                    NetworkController.get().createUpdateSecurityData((device.getSecurityData()), null);
                    NetworkController.get().createUpdateUser(ControlUserStore.get().getUser(), null);
                    if (getControlDevice().isNeedDate()) {
                        setDeviceDate();
                    }
                    else {
                        goToNextScreen();
                    }
                }

                @Override
                public void onNeedPairing() {
                    DeviceManager.getInstance().showPairingRequired(DevicePairingActivity.this, getControlDevice());
                }

                @Override
                public void onError() {
                    handleActivationError();
                }
            });
        }
        else if (getControlDevice() instanceof DeviceLink) {
            DeviceManager.getInstance().activateLink(this, (DeviceLink)getControlDevice(), new DeviceManager.ResultCallback<Boolean>() {
                @Override
                public void onSuccessDevice(ControlDevice device, Boolean success) {
                    device.setSecurityData(getControlDevice().getSecurityData());
                    setControlDevice(device);
                    // Link devices skip the date step and continue with syncLinkPairs, which ends
                    // in goToNextScreen.
                    syncLinkPairs();
                }

                @Override
                public void onNeedPairing() {
                    DeviceManager.getInstance().showPairingRequired(DevicePairingActivity.this, getControlDevice());
                }

                @Override
                public void onError() {
                    handleActivationError();
                }
            });
        }
    }

    /* Error handling */

    protected void handleSetTokenError() {
        // Every handler below disconnects first, then shows its dialog only if none is already
        // shown.
        DeviceManager.getInstance().disconnectDevice();
        if (!errorShown)
            showSetupRetry();
    }

    protected void handleActivationError() {
        DeviceManager.getInstance().disconnectDevice();
        if (!errorShown)
            showPairingFailed();
    }

    protected void handleAuthError() {
        DeviceManager.getInstance().disconnectDevice();
        // The automatic retry runs after 150 ms on the handler and does not reset attempts. This
        // limits it to one retry per startPairing.
        if (attempts < 2) {
            // retry
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPairingWithRetry();
                }
            }, 150);
        }
        else if (!errorShown) {
            showRetryPairing();
        }
    }

    protected void handleMasterPinError() {
        DeviceManager.getInstance().disconnectDevice();
        if (!errorShown)
            setMasterPinRetry();
    }

    protected void handleAdminsFull() {
        DeviceManager.getInstance().disconnectDevice();
        if (!errorShown)
            showNoAdminsLeft();
    }

    protected void handleUsersFull() {
        DeviceManager.getInstance().disconnectDevice();
        if (!errorShown)
            showNoUsersLeft();
    }

    protected void handleNoUsers() {
        DeviceManager.getInstance().disconnectDevice();
        if (!errorShown)
            showNoUsersLeftAgain();
    }

    protected void handleWrongPin() {
        DeviceManager.getInstance().disconnectDevice();
        if (!errorShown)
            showWrongPin();
    }

    protected void handleTokenUsed() {
        DeviceManager.getInstance().disconnectDevice();
        if (!errorShown)
            showTokenUsed();
    }

    /** Share handling **/

    protected void confirmShare() {
        // Removes the share from the local store by id, then reports it as used to the server. The
        // network result is ignored either way.
        ShareStore.get().removeShareNew(share.getId());
        NetworkController.get().confirmShareUsed(share.getId(), new NetworkController.OnNetworkListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        });
    }

    protected void requestUserAdmin(final SecurityData securityData) {
        // A device that needs a PIN gets 0 here and receives masterPin later in setMasterPin.
        // Otherwise masterPin itself is sent; for example, in PIN mode with a device needing no
        // PIN and masterPin 1234, 1234 is sent.
        int pinToSend = getControlDevice().isNeedPin() ? 0 : masterPin;
        DeviceManager.getInstance().requestNewUser(this, getControlDevice(), pinToSend, new DeviceManager.UserIdCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                Logger.debug(TAG, "admin id: " + result);
                userId = result;
                securityData.setUserID(result);
                securityData.setLastCC(0L);
                // A user created through this path is always an admin, unlike token pairing, where
                // the token flag decides.
                securityData.setUserType(SecurityData.UserType.Admin);
                getControlDevice().setSecurityData(securityData);
                
                UserValidator.saveDeviceSecurityData(getControlDevice().getSecurityData());

                DeviceStore.get().addOrUpdate(DevicePairingActivity.this, getControlDevice());

                DeviceManager.getInstance().setCurrentDevice(getControlDevice());
                // Devices needing a PIN set the master PIN next, and that step deletes shares and
                // names the user. Other devices delete shares and name the user directly.
                if (getControlDevice().isNeedPin()) {
                    setMasterPin();
                }
                else {
                    // master pin manuale
                    ShareManager.deleteAllShares(DevicePairingActivity.this, getControlDevice(), new ShareManager.DeleteCallback() {
                        @Override
                        public void onFinished() {
                            setupUserToken();
                        }
                    });
                }
            }

            @Override
            public void onNoMoreUsers() {
                if (!errorShown)
                    handleNoUsers();
            }

            @Override
            public void onError() {
                if (!errorShown)
                    handleWrongPin();
            }
        });
    }

    protected void pairWithToken(final SecurityData securityData) {
        // Encrypts the token with the session key from the key exchange just completed, not a
        // stored one.
        byte[] shareToken = share.getShareTokenRaw();
        final ShareToken userToken = share.getShareToken();
        Logger.debug(TAG, "token: " + shareToken.toString());
        byte[] encryptedToken = SecurityHelper.getInstance().encryptToken(shareToken, securityData.getSessionKey());
        DeviceManager.getInstance().requestUserWithToken(this, getControlDevice(), encryptedToken, new DeviceManager.UserCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                Logger.debug(TAG, "user id: " + result);
                userId = result;
                securityData.setUserID(result);
                securityData.setLastCC(0L);
                // The flag read from the raw token decides between admin and plain user.
                securityData.setUserType(SecurityHelper.getInstance().isFlagSet(shareToken)
                        ? SecurityData.UserType.Admin
                        : SecurityData.UserType.User);
                securityData.setUserToken(userToken);
                getControlDevice().setSecurityData(securityData);
                
                UserValidator.saveDeviceSecurityData(getControlDevice().getSecurityData());

                DeviceStore.get().addOrUpdate(DevicePairingActivity.this, getControlDevice());

                DeviceManager.getInstance().setCurrentDevice(getControlDevice());
                confirmShare();
                // Unlike the update path, this one names the user through setupUserToken before
                // activation.
                ShareManager.deleteAllShares(DevicePairingActivity.this, getControlDevice(), new ShareManager.DeleteCallback() {
                    @Override
                    public void onFinished() {
                        setupUserToken();
                    }
                });
            }

            @Override
            public void onNeedPairing() {
            }

            @Override
            public void onError() {
                Logger.error(TAG, "token error");
                if (!errorShown)
                    handleAuthError();
            }

            @Override
            public void onMaxAdmins() {
                Logger.error(TAG, "max admins reached error");
                // Max admins and max users call their handlers without checking errorShown here;
                // the handlers check it themselves.
                handleAdminsFull();
            }

            @Override
            public void onMaxUsers() {
                Logger.error(TAG, "max users reached error");
                handleUsersFull();
            }

            @Override
            public void onTokenUsed() {
                Logger.error(TAG, "token already used error");
                if (!errorShown)
                    handleTokenUsed();
            }
        });
    }

    /** date handling **/

    protected void setDeviceDate() {
        // Shows progress text first. A failed time fetch and a failed device update both lead to
        // showDateFailure.
        showMessage(getString(R.string.devicepairing_loading_date));

        NetworkTimeFetcher.fetchNetworkTime(new NetworkTimeFetcher.TimeCallback() {
            @Override
            public void onError() {
                showDateFailure();
            }

            @Override
            public void onTimeReceived(DateTime networkTime) {
                Logger.debug(TAG, "Date from NTP server: " + networkTime.toString());
                // Sends the fetched network time to the device. On success the returned device
                // becomes current and the flow moves to the next screen.
                DeviceManager.getInstance().setDeviceTime(DevicePairingActivity.this, getControlDevice(), networkTime, new DeviceManager.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccessDevice(ControlDevice device, Boolean success) {
                        setControlDevice(device);
                        goToNextScreen();
                    }

                    @Override
                    public void onNeedPairing() {
                        DeviceManager.getInstance().showPairingRequired(DevicePairingActivity.this, getControlDevice());
                    }

                    @Override
                    public void onError() {
                        showDateFailure();
                    }
                });
            }
        });
    }

    protected void setMasterPin() {
        // Sends 0 and masterPin to the device. A false result and onError both lead to the retry
        // dialog, while success deletes shares and then names the user.
        DeviceManager.getInstance().setMasterPin(this, getControlDevice(), 0, masterPin, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onSuccessDevice(ControlDevice device, Boolean success) {
                if (success) {
                    Logger.debug(TAG, "master pin set");
                    ShareManager.deleteAllShares(DevicePairingActivity.this, getControlDevice(), new ShareManager.DeleteCallback() {
                        @Override
                        public void onFinished() {
                            setupUserToken();
                        }
                    });
                }
                else {
                    if (!errorShown)
                        handleMasterPinError();
                }
            }

            @Override
            public void onNeedPairing() {
                DeviceManager.getInstance().showPairingRequired(DevicePairingActivity.this, getControlDevice());
            }

            @Override
            public void onError() {
                if (!errorShown)
                    handleMasterPinError();
            }
        });
    }

    protected void showDateFailure() {
        errorShown = true;
        // Admins go to the manual date screen and this one closes. Other users only see a message,
        // and the screen closes when it is dismissed.
        if (getControlDevice().getSecurityData().getUserType() == SecurityData.UserType.Admin) {
            final Intent setTime = new Intent(this, SetDeviceDateManualActivity.class);
            setTime.putExtra(ARG_CONTROL_DEVICE, getControlDevice());
            startActivity(setTime);
            finish();
        }
        else {
            DialogHelper.showMessage(this, getString(R.string.devicepairing_date_user_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    /** error handling **/

    @Override
    public void onBackPressed() {
        // no back
    }

    protected void showSetupRetry() {
        // Retry repeats only the user naming step, with pairing and user creation kept.
        errorShown = true;
        DialogHelper.showConfirmDialog(this, getString(R.string.devicepairing_error), getString(R.string.devicepairing_retry), getString(R.string.devicepairing_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                errorShown = false;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    setupUserToken();
                } else {
                    finish();
                }
            }
        });
    }

    /** UI standard **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title reads the control device right after super.onCreate, so it must be available
        // by then.
        setTitle(getControlDevice().getName());
        setContentView(R.layout.activity_device_pairing);
        // A Share extra selects token pairing. Without it the screen is in PIN mode and
        // updateToken stays false.
        if (getIntent().hasExtra(EXTRA_SHARE_DATA)) {
            share = (Share) getIntent().getSerializableExtra(EXTRA_SHARE_DATA);
            updateToken = getIntent().getBooleanExtra(EXTRA_UPDATE_TOKEN, false);
        }
        else {
            pinMode = true;
            masterPin = getIntent().getIntExtra(EXTRA_MASTER_PIN, 0);
        }
        ImageView loader = (ImageView) findViewById(R.id.loader_imageview);
        // Spins the loader around its own center, one full turn every 500 ms, restarting without
        // end.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,	RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setDuration(500);
        loader.startAnimation(rotateAnimation);

        // Dory and Link devices get their own loader image. Other devices keep the image set by
        // the layout.
        if (getControlDevice() instanceof DeviceDory) {
            loader.setImageResource(R.drawable.loader_dory);
        }
        else if (getControlDevice() instanceof DeviceLink) {
            loader.setImageResource((R.drawable.loader_link));
        }

        // The handler created here also serves the automatic retries. Pairing begins 300 ms after
        // it is posted.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startPairing();
            }
        }, 300);
    }
}
