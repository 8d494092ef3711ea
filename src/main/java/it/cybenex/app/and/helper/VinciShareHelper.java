/*
 * Mirrors the user's Vinci shares from the cloud into the local device list. syncVinciShares
 * fetches the shares and saves them in VinciShareStore. It turns each one into a DeviceSolo
 * through toSoloDevice and adds or updates it in DeviceStore. It then removes local User-type
 * devices whose serial no longer appears among the shares. Devices of any other user type are
 * never removed by this sync.
 */
package it.cybenex.app.and.helper;

import android.content.Context;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.VinciShareStore;
import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.DeviceType;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.SoloSystemInfo;
import it.cybenex.app.and.model.vinci.VinciShare;
import it.cybenex.app.and.network.NetworkController;
import it.cybenex.app.and.network.VinciNetworkController;
import it.cybenex.controldevicelibrary.sinapsi.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class VinciShareHelper {
    /**
     * Builds a device record from share data alone. The serial, user type and keys come from the
     * share, while the name, flags, battery and limits are fixed values, and the production date
     * is set to now on every call.
     */
    protected static ControlDevice toSoloDevice(VinciShare vinciShare) {
        DeviceSolo solo = new DeviceSolo();
        solo.setSerial(vinciShare.getDeviceSerial());
        solo.setDeviceType(DeviceType.Solo);
        solo.setName("Vinci");
        solo.setNeedDate(false);
        solo.setNeedPin(false);
        SecurityData sd = new SecurityData();
        sd.setUserType(SecurityData.UserType.fromKey(vinciShare.getUserType()));
        sd.setLtk(ByteUtils.parseBytes(vinciShare.getLtk()));
        sd.setSessionID(ByteUtils.parseBytes(vinciShare.getSessionID()));
        sd.setSessionKey(ByteUtils.parseBytes(vinciShare.getSessionKey()));
        solo.setSecurityData(sd);
        SoloSystemInfo si = new SoloSystemInfo();
        // 255 sets the low eight bits of the cloned-actions mask.
        si.setActionsClonedMask(255);
        si.setSerial(vinciShare.getDeviceSerial());
        si.setBattery(3.0);
        si.setMaxActions(4);
        si.setMaxUsers(10);
        si.setName("Vinci");
        si.setProductionDate(new DateTime());
        solo.setSystemInfo(si);

        List<ActionSolo> actions = new ArrayList<>();
        List<ControlAction> cas = vinciShare.getActions();
        for (ControlAction ca :
                cas) {
            // Each cloud action becomes a cloned ActionSolo that keeps its name and number and is
            // tied to the share's device serial.
            ActionSolo as = new ActionSolo();
            as.setCloned(true);
            as.setSerial(vinciShare.getDeviceSerial());
            as.setName(ca.getName());
            as.setNumber(ca.getNumber());
            actions.add(as);
        }
        solo.setActions(actions);
        return solo;
    }


    /**
     * Receives the shares as stored in VinciShareStore after a sync, or onError when the fetch
     * fails.
     */
    public interface VinciShareCallback {
        void onShares(List<VinciShare> result);
        void onError();
    }

    public static void syncVinciShares(Context context, VinciShareCallback callback) {
        VinciNetworkController.get().getMyShares(new NetworkController.OnResultNetworkListener<List<VinciShare>>() {
            @Override
            public void onSuccess(List<VinciShare> result) {
                // A copy of the result is stored, then every share is added or updated as a device
                // before any removal is decided.
                java.util.ArrayList<VinciShare> vinciShares = new java.util.ArrayList<>(result);
                VinciShareStore.get().setShares(context, vinciShares);
                for (VinciShare vs :  vinciShares) {
                    DeviceStore.get().addOrUpdate(context, toSoloDevice(vs));
                }
                // Verifico dispositivi da cancellare
                List<ControlDevice> devices = DeviceStore.get().getDevices();
                java.util.List<ControlDevice> toDelete = new java.util.ArrayList<>();
                // Devices to drop are collected first and removed afterwards, so the device list
                // is not changed while it is being iterated. The nested scan costs one comparison
                // per device and share pair.
                for (ControlDevice cd :
                        devices) {
                    boolean found = false;
                    for (VinciShare vs :  vinciShares) {
                        if (cd.getSerial() == vs.getDeviceSerial()) {
                            found = true;
                            break;
                        }
                    }
                    // Only devices of user type User are dropped; for example, a local Admin
                    // device missing from the shares stays.
                    if (!found && cd.getSecurityData().getUserType().equals(SecurityData.UserType.User)) {
                        toDelete.add(cd);
                    }
                }
                for (ControlDevice tod :
                        toDelete) {
                    DeviceStore.get().remove(context, tod);
                }
                // The callback must be non-null, since neither branch checks it.
                callback.onShares(VinciShareStore.get().getShares());
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }
}
