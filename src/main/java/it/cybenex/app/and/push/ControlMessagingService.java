/*
 * Receives Firebase data messages and dispatches on their "type" value to one of eight branches.
 * Share messages are first parsed into a Share and then update local state through ShareManager,
 * ShareLinkHelper and ShareStore; most of those branches also show a notification. Link and
 * open-app messages are parsed into push objects and shown as notifications, and linkOpenClose is
 * also sent as a local broadcast. Each parse helper turns any exception into null, and each branch
 * returns on null, so a malformed payload is dropped without effect. The whole handler runs inside
 * one try block, so a failure stops the branch and is only printed.
 */
package it.cybenex.app.and.push;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.cybenex.app.and.db.DeviceStore;
import it.cybenex.app.and.db.ShareStore;
import it.cybenex.app.and.helper.NotificationHelper;
import it.cybenex.app.and.helper.ShareLinkHelper;
import it.cybenex.app.and.helper.ShareManager;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.link.push.LinkOfflinePush;
import it.cybenex.app.and.model.link.push.LinkOnlinePush;
import it.cybenex.app.and.model.link.push.LinkOpenClosePush;
import it.cybenex.app.and.model.open.OpenAppMessagePush;

import java.util.Map;

public class ControlMessagingService extends FirebaseMessagingService {

    /**
     * METHODS
     */

    protected LinkOfflinePush parseOfflinePush(Map<String, String> data) {

        try {

            // Parsing push data
            return LinkOfflinePush.parse(data);
        } catch (Exception e) {
            return null;
        }
    }

    protected LinkOnlinePush parseOnlinePush(Map<String, String> data) {

        try {

            // Parsing push data
            return LinkOnlinePush.parse(data);
        } catch (Exception e) {
            return null;
        }
    }

    protected LinkOpenClosePush parseOpenClosePush(Map<String, String> data) {

        try {

            // Parsing push data
            return LinkOpenClosePush.parse(data);
        } catch (Exception e) {
            return null;
        }
    }

    protected OpenAppMessagePush parseOpenAppPush(Map<String, String> data) {

        try {

            // Parsing push data
            return OpenAppMessagePush.parse(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * shareId and deviceSerial are required. If either is absent, parseLong or parseInt receives
     * null and throws NumberFormatException, and a non-numeric value such as "abc" throws the same
     * way; both cases return null.
     */
    protected Share parseShare(Map<String, String> data) {

        try {

            // Share data
            long shareId = Long.parseLong(data.get("shareId"));
            int deviceSerial = Integer.parseInt(data.get("deviceSerial"));

            Share share = new Share();
            share.setId(shareId);
            share.setDeviceSerial(deviceSerial);

            // shareDeviceLinkId is optional. When it is absent, the field keeps the Share's
            // default, and the delete branches still pass whatever getShareDeviceLinkId returns to
            // removeShareDeviceLink.
            if (data.containsKey("shareDeviceLinkId")) {
                share.setShareDeviceLinkId(Long.parseLong(data.get("shareDeviceLinkId")));
            }

            return share;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        try {

            // Check message data payload
            if (remoteMessage.getData().size() > 0) {

                // A data message without a type is dropped before any store is initialized.
                if (!remoteMessage.getData().containsKey("type")) return;

                // Get message type
                String type = remoteMessage.getData().get("type");

                // Init helpers
                DeviceStore.init(getApplicationContext());
                // Both stores are initialized for every typed message, before any branch calls
                // ShareStore.get() or the share helpers.
                ShareStore.init(getApplicationContext());

                // Each comparison is written as constant.equals(type), so a null type value
                // matches no branch instead of throwing.
                if (ACTION_SHARE_CREATED.equals(type)) {

                    Share share = parseShare(remoteMessage.getData());
                    // An unparseable share stops here, so neither the refresh, the broadcast nor
                    // the notification happens.
                    if (share == null) return;

                    // Refresh shares
                    ShareManager.refreshShares(this.getApplicationContext(), null);
                    // The screens waiting for a share (WaitShare, SharedOrNot, Main) fetch it themselves.
                    ShareManager.sendShareReceivedBroadcast(getApplicationContext());

                    // Notification creation
                    NotificationHelper.showShareAddedNotification(getApplicationContext(), share);

                } else if (ACTION_SHARE_DELETE.equals(type)) {

                    Share share = parseShare(remoteMessage.getData());
                    // Unlike shareDeleted, this branch notifies the user and records the share in
                    // the to-delete map. A later shareDeleted message with the same id clears that
                    // entry.
                    if (share == null) return;

                    // Remove link
                    ShareLinkHelper.removeShareDeviceLink(share.getShareDeviceLinkId());

                    // Remove share and notify if it was removed
                    if (ShareManager.removeShareAndDevice(getApplicationContext(), share.getId()))
                        NotificationHelper.showShareDeletedNotification(getApplicationContext());

                    // Add share in delete map
                    ShareStore.get().addShareToDelete(share);
                } else if (ACTION_SHARE_DELETED.equals(type)) {

                    // Get share to delete
                    Share share = parseShare(remoteMessage.getData());
                    // Here the result of removeShareAndDevice is ignored and no notification is
                    // shown. The removal also runs when the share was already removed by a
                    // shareToDelete message.
                    if (share == null) return;

                    // Remove link
                    ShareLinkHelper.removeShareDeviceLink(share.getShareDeviceLinkId());

                    // Remove share
                    ShareManager.removeShareAndDevice(getApplicationContext(), share.getId());

                    // Remove from delete map
                    ShareStore.get().removeShareToDelete(share.getId());
                } else if (ACTION_SHARE_USED.equals(type)) {

                    // Nothing to do for a used share

                } else if (ACTION_OPEN_MESSAGE.equals(type)) {

                    // Get push message
                    OpenAppMessagePush push = parseOpenAppPush(remoteMessage.getData());
                    // The open-app branch only shows a notification and changes no stored state.
                    if (push == null) return;

                    // Create notification
                    NotificationHelper.showOpenMessageNotification(getApplicationContext(), push);
                } else if (ACTION_LINK_OPEN_CLOSE.equals(type)) {

                    // Get push message
                    LinkOpenClosePush push = parseOpenClosePush(remoteMessage.getData());
                    // This branch both notifies and broadcasts, so screens that are open can react
                    // to the same push.
                    if (push == null) return;

                    // Create notification
                    NotificationHelper.showLinkOpenCloseNotification(getApplicationContext(), push);

                    // Send broadcast

                    // Create data
                    Intent intent = new Intent("LinkOpenClosePushFilter");
                    // Receivers registered with LocalBroadcastManager for the
                    // "LinkOpenClosePushFilter" action read the push from this extra, so both
                    // strings must match the ones they use.
                    intent.putExtra("LinkOpenClosePushData", push);

                    // Send intent
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                } else if (ACTION_LINK_OFFLINE.equals(type)) {

                    // Get push message
                    LinkOfflinePush push = parseOfflinePush(remoteMessage.getData());
                    if (push == null) return;

                    // Create notification
                    NotificationHelper.showLinkOfflineNotification(getApplicationContext(), push);
                } else if (ACTION_LINK_ONLINE.equals(type)) {

                    // Get push message
                    LinkOnlinePush push = parseOnlinePush(remoteMessage.getData());
                    if (push == null) return;

                    // Create notification
                    NotificationHelper.showLinkOnlineNotification(getApplicationContext(), push);
                }
            }
        } catch (Exception e) {
            // A store or helper that throws ends the branch at that step, so later steps such as
            // the delete-map update are skipped. The error is only printed.
            e.printStackTrace();
        }
    }

    /**
     * STATICS
     */

    public static final String ACTION_LINK_OFFLINE = "linkOffline";

    /**
     * Each constant is compared with the message's type value, and a type matching none of them is
     * ignored.
     */
    public static final String ACTION_LINK_ONLINE = "linkOnline";

    public static final String ACTION_LINK_OPEN_CLOSE = "linkOpenClose";

    public static final String ACTION_OPEN_MESSAGE = "openMessage";

    public static final String ACTION_SHARE_CREATED = "shareCreated";
    /**
     * shareToDelete and shareDeleted differ: the first notifies and adds the share to the
     * to-delete map, and the second removes the entry from it.
     */
    public static final String ACTION_SHARE_DELETE = "shareToDelete";
    public static final String ACTION_SHARE_DELETED = "shareDeleted";
    /**
     * shareUsed is recognised, but its branch does nothing.
     */
    public static final String ACTION_SHARE_USED = "shareUsed";
}
