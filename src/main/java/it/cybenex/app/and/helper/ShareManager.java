/*
 * Keeps the app's share lists in line with the cloud and clears shares that have been revoked.
 * refreshShares and refreshSharesBySerial fetch shares through NetworkController, turn their raw
 * tokens into ShareToken objects and hand the accepted ones to a ShareListCallback. refreshShares
 * also writes them into ShareStore and compares them with the devices held in DeviceStore. Shares
 * pending deletion are cleared by deleteSharesUpTo: it encrypts each raw token with the device
 * session key, sends it through DeviceManager.authenticateDevice and waits on a latch, so attempts
 * run one at a time. Removals are announced with intent broadcasts.
 */
package it.cybenex.app.and.helper;

import android.content.Context;
import android.content.Intent;

import it.cybenex.app.and.DeviceManager;
import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.network.NetworkController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareManager {

    /**
     * Receives the filtered share list on success, or a bare onError when the network call fails.
     */
    public interface ShareListCallback {
        void onShares(List<Share> result);
        void onError();
    }
    /**
     * Results are delivered from the network listener. The callback may be null, in which case the
     * store is still updated.
     */
    public static void refreshShares(Context context, ShareListCallback callback) {
        NetworkController.get().getMyShares(new NetworkController.OnResultNetworkListener<java.util.List<Share>>() {
            @Override
            public void onSuccess(List<Share> result) {
                java.util.List<Share> shares = new java.util.ArrayList<>();
                for (Share cs :
                        result) {

                    // Verifico se il device di questa share è già presente come admin
                    // oppure se la share è già stata usata da un device aggiunto
                    boolean usatiDevices = false;
                    boolean usata = false;
                    // Looks up the local device with the share's serial; null means that device
                    // has not been added on this phone.
                    ControlDevice controlDevice = DeviceStore.get().getBySerial(cs.getDeviceSerial());
                    // A local admin copy of the device means the share is not offered to this
                    // user, though the deleted-marker branch below still runs.
                    if (controlDevice != null &&
                            controlDevice.getSecurityData().getUserType() == SecurityData.UserType.Admin) {
                        usatiDevices = true;
                    } else { // Prima di tutto verifico la condizione for the best, un device già aggiunto
                        // A matching idShare means the share already became a local device, so the
                        // cloud is told it was used; the null listener ignores the reply.
                        if (controlDevice != null &&
                                controlDevice.getSecurityData().getUserToken() != null &&
                                controlDevice.getSecurityData().getUserToken().getIdShare() == cs.getId().longValue()) { // Allora confermo su cloud che ho usato la share
                            NetworkController.get().confirmShareUsed(cs.getId(), null);
                            usata = true;
                        }
                    }
                    // The marker check runs for every share whatever the two flags above say. It
                    // reads the first raw byte, so it needs a non-empty token array.
                    if (cs.getShareTokenRaw()[0] == SecurityHelper.SHARE_DELETED_MARKER) {
                        // Questa shared è stata cancellata e dobbiamo rimuoverla anche da dentro l'app
                        if (removeShareAndDevice(context, cs.getId())) {
                            NotificationHelper.showShareDeletedNotification(context);
                        }
                        // Deleted shares are still kept in the list passed to the store, even when
                        // nothing local was removed.
                        shares.add(cs);
                    } else if (!usatiDevices && !usata) {
                        ShareToken st = ShareToken.fromCloudShare(cs);
                        // Solo se il share token non è null lo accetto
                        if (st != null) {
                            cs.setShareToken(st);
                            shares.add(cs);
                        }
                    }
                }
                // The store gets its own copy of the list. The callback then receives
                // ShareStore.getSharesNew rather than the list built here.
                ShareStore.get().setSharesReceived(context, new java.util.ArrayList<>(shares));
                if (callback != null)
                    callback.onShares(ShareStore.get().getSharesNew());
            }

            @Override
            public void onError() {
                if (callback != null)
                    callback.onError();
            }
        });
    }

    /**
     * Unlike refreshShares, this neither writes to ShareStore nor checks local devices. The
     * callback must not be null, since it is called without a check.
     */
    public static void refreshSharesBySerial(Context context, int serial, ShareListCallback callback) {
        NetworkController.get().getSharesBySerial(serial, new NetworkController.OnResultNetworkListener<List<Share>>() {
            @Override
            public void onSuccess(List<Share> result) {
                List<Share> ret = new java.util.ArrayList<>();
                for (Share cs :
                        result) {
                    ShareToken st = ShareToken.fromCloudShare(cs);
                    // share token accettato solo se non null e la share non è da cancellare
                    if (st != null && cs.getState() != Share.State.ToDelete) {
                        cs.setShareToken(st);
                        ret.add(cs);
                    }
                }
                callback.onShares(ret);
            }

            @Override
            public void onError() {
            callback.onError();
            }
        });
    }

    /**
     * The intent carries no extras, so receivers only learn that some share or shared device went
     * away.
     */
    protected static void sendShareDeletedBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("it.cybenex.app.and.open.share_device_deleted");
        context.sendBroadcast(intent);
    }

    /**
     * Fire-and-forget: both outcomes are ignored, so a failed confirmation is not retried here.
     */
    protected static void confirmShareDeletedCloud(long shareId) {
        NetworkController.get().confirmShareDeleted(shareId, new NetworkController.OnNetworkListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        });
    }

    public static void sendShareReceivedBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("it.cybenex.app.and.open.share_received");
        context.sendBroadcast(intent);
    }

    /**
     * Returns true if either a device or a stored new share was removed, and broadcasts in both
     * cases. False means nothing matched and no broadcast is sent.
     */
    public static boolean removeShareAndDevice(Context context, long shareId) {
        // In primis verifico e rimuovo eventuale device
        ControlDevice toDel = null;
        List<ControlDevice> devices = DeviceStore.get().getDevices();
        for (ControlDevice cd:
             devices) {
            // Only the first device whose user token carries this share id is taken; devices
            // without a user token are skipped.
            if (cd.getSecurityData().getUserToken() != null &&
                    cd.getSecurityData().getUserToken().getIdShare() == shareId) {
                toDel = cd;
                break;
            }
        }
        if (toDel != null) {
            // When a device is found, the share entry in ShareStore is left as it is.
            DeviceStore.get().remove(context, toDel);
            sendShareDeletedBroadcast(context);
            return true;
        } else { // Altrimenti provo ad eliminare solo la share una volta che la periferica non è stata trovata
            if (ShareStore.get().removeShareNew(shareId)) {
                sendShareDeletedBroadcast(context);
                return true;
            }
        }
        return false;
    }


    public interface DeleteCallback {
        void onFinished();
    }


    /**
     * Runs on a new plain thread, so callback.onFinished is invoked off the caller's thread.
     */
    public static void deleteSharesAsync(Context context, ControlDevice controlDevice,int maxDeletions, DeleteCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                deleteSharesUpTo(context, controlDevice, maxDeletions, callback);
            }
        });
        thread.start();
    }

    public static void deleteAllShares(Context context, ControlDevice controlDevice, DeleteCallback callback) {
        // Background variant capped at three authentication attempts.
        deleteSharesAsync(context, controlDevice, 3, callback);
    }

    public static void deleteShares(Context context, ControlDevice controlDevice, DeleteCallback callback) {
        // Runs synchronously and blocks the calling thread until the single attempt finishes.
        deleteSharesUpTo(context, controlDevice, 1, callback);
    }

    /**
     * Works through ShareStore's pending deletions for this device's serial and stops after
     * maxDeletions attempts or at the first failure. callback.onFinished is called on each normal
     * exit, so the caller cannot tell success from error.
     */
    public static void deleteSharesUpTo(Context context,
                                         ControlDevice controlDevice,
                                         int maxDeletions,
                                         DeleteCallback callback) {
        ArrayList<Share> shares = ShareStore.get().getSharesToDeleteBySerial(controlDevice.getSerial());
        if (shares.isEmpty()) {
            callback.onFinished();
            return;
        }
        int deleted = 0;
        AtomicBoolean hasError = new AtomicBoolean(false);
        for (Share share : shares) {
            // A new latch per share makes the loop wait for each device answer before the next
            // share is tried.
            CountDownLatch latch = new CountDownLatch(1);
            byte[] shareTokenRaw = share.getShareTokenRaw();
            if (shareTokenRaw != null) {
                // Counted before the outcome is known, so a failed attempt also uses up the
                // budget. Shares with a null raw token are skipped and not counted.
                deleted++;
                byte[] shareToken = SecurityHelper.getInstance().encryptToken(shareTokenRaw, controlDevice.getSecurityData().getSessionKey());
                DeviceManager.getInstance().authenticateDevice(context, controlDevice, shareToken, new DeviceManager.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccessDevice(ControlDevice result, Boolean arg) {
                        // Only a confirmed authentication removes the share from the cloud and
                        // from the local pending list.
                        confirmShareDeletedCloud(share.getId());
                        ShareStore.get().removeShareToDelete(share.getId());
                        latch.countDown();
                    }

                    @Override
                    public void onNeedPairing() {
                        // The flag is written inside the callback and read by the loop after the
                        // latch releases, hence the AtomicBoolean.
                        hasError.set(true);
                        latch.countDown();
                    }

                    @Override
                    public void onError() {
                        hasError.set(true);
                        latch.countDown();
                    }
                });
                try {
                    // An interrupt is swallowed, so the loop goes on to the limit check and the
                    // next share without waiting for this answer.
                    latch.await();
                } catch (Exception e) {
                    // pass
                }
            }
            // Example: with maxDeletions 3 and five pending shares that have tokens, the loop
            // stops after the third attempt; with 1 it stops after the first.
            if ((deleted >= maxDeletions) || hasError.get()) {
                break;
            }
        }
        if (hasError.get()) {
            callback.onFinished();
        } else {
            callback.onFinished();
        }
    }
}
