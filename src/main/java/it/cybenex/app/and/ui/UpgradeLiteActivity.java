/*
 * Screen whose buttons each run one operation on the device returned by getControlDevice at click
 * time. Each operation stores a new progress dialog in progressDialog and starts an asynchronous
 * DeviceManager call. Its callback dismisses whatever dialog the field holds when it runs, then
 * shows a result message. Pairing goes through three chained callback classes, which set adminId;
 * deleteUser sends that id. Both upgrade operations build a token from the device's LTK, serial,
 * the current time and user id, encrypt it with the session key and send it for verification.
 */
package it.cybenex.app.and.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import common.android.app.ui.helper.DialogHelper;
import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.helper.SecurityHelper;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.open.R;

import org.joda.time.DateTime;

public class UpgradeLiteActivity extends DeviceActivity {
    /**
     * Also used as the log tag by AdminIdCallback.
     */
    protected static final String TAG = UpgradeLiteActivity.class.getSimpleName();
    /**
     * Shared with the pairing callback classes in this package, which dismiss it. Each new
     * operation replaces it, so overlapping operations dismiss the latest dialog.
     */
    protected Dialog progressDialog;


    /**
     * Stays 0 until AdminIdCallback sets it after a successful pairing, and is kept only in this
     * activity instance.
     */
    protected int adminId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //PER TENERE ACCESO LO SCHERMO
        setContentView(R.layout.activity_upgrade_lite);

        // getControlDevice is called on each click, so every operation uses the device current at
        // that moment.
        findViewById(R.id.pairing_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View control) {
                pair(getControlDevice());
            }
        });
        findViewById(R.id.addusers_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View control) {
                upgradeUsers(getControlDevice());
            }
        });
        findViewById(R.id.addactions_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View control) {
                upgradeActions(getControlDevice());
            }
        });
        findViewById(R.id.deleteduser_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View control) {
                deleteUser(getControlDevice());
            }
        });
        findViewById(R.id.readusersactions_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View control) {
                readUsersActions(getControlDevice());
            }
        });
        findViewById(R.id.setname_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View control) {
                setName(getControlDevice());
            }
        });

    }

    /**
     * Sends adminId, together with 0, to deleteUserWithPin. Pair first in this same activity
     * instance, otherwise adminId is still 0.
     */
    protected void deleteUser(ControlDevice device){
        progressDialog = DialogHelper.showProgressDialog(this, "delete user...");


        // The callback reports one of three outcomes: pairing needed, a device result, or a
        // general error.
        DeviceManager.getInstance().deleteUserWithPin(this, device,adminId,0, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(UpgradeLiteActivity.this, "errore cancellazione utente pairing",null);
            }

            @Override
            public void onSuccessDevice(ControlDevice device,Boolean success) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Only a true result removes the device from local storage; false is treated like
                // an error.
                if (success) {
                    DeviceStore.get().remove(UpgradeLiteActivity.this, device);
                    DialogHelper.showMessage(UpgradeLiteActivity.this, "Reset completato",null);
                }
                else{
                    DialogHelper.showMessage(UpgradeLiteActivity.this, "errore cancellazione utente",null);
                }
            }

            @Override
            public void onError() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(UpgradeLiteActivity.this, "errore cancellazione utente",null);
            }
        });
    }



    /**
     * Starts the chain: exchangeSecurityKeys, then PairingCallback, then sendSecurityData, then
     * AdminPairingCallback, then requestNewUser, then AdminIdCallback. The dialog stays open until
     * one of those callbacks dismisses it.
     */
    protected void pair(ControlDevice device) {

        progressDialog = DialogHelper.showProgressDialog(this, "Pairing...");

        DeviceManager.getInstance().exchangeSecurityKeys(this, device, new PairingCallback(this,device));
    }


    /**
     * Casts to DeviceSolo, so any other ControlDevice throws ClassCastException before a request
     * is sent and after the dialog is shown.
     */
    protected void readUsersActions(ControlDevice device){
        progressDialog = DialogHelper.showProgressDialog(this, "read users actions...");

        DeviceManager.getInstance().activateSolo(this,(DeviceSolo) device, new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(UpgradeLiteActivity.this, "errore read users actions pairing",null);
            }

            @Override
            public void onSuccessDevice(ControlDevice device,Boolean success) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // The limits are read from the device passed to the callback, which is cast to
                // DeviceSolo again.
                if (success) {
                    DeviceSolo solo = (DeviceSolo) device;
                    int maxUsers = solo.getSystemInfo().getMaxUsers();
                    int maxActions = solo.getSystemInfo().getMaxActions();

                    DialogHelper.showMessage(UpgradeLiteActivity.this, "maxUsers: "+maxUsers+", maxActions: "+maxActions ,null);
                }
                else{
                    DialogHelper.showMessage(UpgradeLiteActivity.this, "errore read users actions",null);
                }
            }

            @Override
            public void onError() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(UpgradeLiteActivity.this, "errore read users actions",null);
            }
        });
    }


    /**
     * Always sends the fixed name "SoloLite".
     */
    protected void setName(ControlDevice device){
        progressDialog = DialogHelper.showProgressDialog(this, "setting name...");

        DeviceManager.getInstance().setDeviceName(this,device,"SoloLite", new DeviceManager.ResultCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(UpgradeLiteActivity.this, "errore SetName pairing",null);
            }

            @Override
            public void onSuccessDevice(ControlDevice d,Boolean success) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // As in deleteUser, a successful result removes the device from local storage.
                if (success) {
                    DeviceStore.get().remove(UpgradeLiteActivity.this, d);
                    DialogHelper.showMessage(UpgradeLiteActivity.this, "SetName completato",null);
                }
                else{
                    DialogHelper.showMessage(UpgradeLiteActivity.this, "errore SetName",null);
                }
            }

            @Override
            public void onError() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(UpgradeLiteActivity.this, "errore SetName",null);
            }
        });
    }

    /**
     * Needs the device to already hold security data (LTK, user id and session key), so pairing
     * must have run first. Otherwise getSecurityData() returning null throws before any request is
     * made.
     */
    protected void upgradeActions(ControlDevice device) {

        progressDialog = DialogHelper.showProgressDialog(this, "upgrage actions...");


        // The current time is built into the token, so each call produces a different token.
        DateTime now = new DateTime();


        byte[] soloLtk = device.getSecurityData().getLtk();
        // Type E token with 1 as its last argument; upgradeUsers builds a type F token with 3
        // instead.
        byte[] token = SecurityHelper.getInstance().buildTokenTypeE(soloLtk,device.getSerial(),now,device.getSecurityData().getUserID(),1);
        // The token is encrypted with the session key stored in the device's security data.
        byte[] tokenEncrypted = SecurityHelper.getInstance().encryptToken(token, device.getSecurityData().getSessionKey());

        // TokenCallback adds onTokenUsed, which is reported separately from general errors.
        DeviceManager.getInstance().verifyToken(this,device,tokenEncrypted,new DeviceManager.TokenCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(UpgradeLiteActivity.this, "errore upgrade actions pairing",null);
            }

            @Override
            public void onTokenUsed() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(UpgradeLiteActivity.this, "errore upgrade actions token already used",null);
            }

            @Override
            public void onSuccess(Boolean success) {
                // The device is disconnected only on this path; pairing-needed, token-used and
                // error leave the connection as it is.
                DeviceManager.getInstance().disconnectDevice();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (success) {

                    DialogHelper.showMessage(UpgradeLiteActivity.this, "upgrade actions completato",null);
                }
                else{
                    DialogHelper.showMessage(UpgradeLiteActivity.this, "errore upgrade actions",null);
                }
            }

            @Override
            public void onError() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(UpgradeLiteActivity.this, "errore upgrade actions",null);
            }
        });

    }

    /**
     * Same flow as upgradeActions, but with a type F token and 3 as the final token argument.
     */
    protected void upgradeUsers(ControlDevice device){
        progressDialog = DialogHelper.showProgressDialog(this, "upgrage users...");


        DateTime now = new DateTime();


        byte[] soloLtk = device.getSecurityData().getLtk();
        byte[] token = SecurityHelper.getInstance().buildTokenTypeF(soloLtk,device.getSerial(),now,device.getSecurityData().getUserID(),3);
        byte[] tokenEncrypted = SecurityHelper.getInstance().encryptToken(token,device.getSecurityData().getSessionKey());

        // Verification uses the same callback handling as upgradeActions, with users-specific
        // messages.
        DeviceManager.getInstance().verifyToken(this,device,tokenEncrypted,new DeviceManager.TokenCallback<Boolean>() {
            @Override
            public void onNeedPairing() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(UpgradeLiteActivity.this, "errore upgrade users pairing",null);
            }

            @Override
            public void onTokenUsed() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(UpgradeLiteActivity.this, "errore upgrade users token already used",null);
            }

            @Override
            public void onSuccess(Boolean success) {
                // The device is disconnected before the result is shown, and only when a result
                // arrives.
                DeviceManager.getInstance().disconnectDevice();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (success) {

                    DialogHelper.showMessage(UpgradeLiteActivity.this, "upgrade users completato",null);
                }
                else{
                    DialogHelper.showMessage(UpgradeLiteActivity.this, "errore upgrade users",null);
                }
            }

            @Override
            public void onError() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                DialogHelper.showMessage(UpgradeLiteActivity.this, "errore upgrade users",null);
            }
        });

    }

}
