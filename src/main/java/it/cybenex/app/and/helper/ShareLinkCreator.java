package it.cybenex.app.and.helper;

import android.app.Activity;

import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.network.NetworkController;

/**
 * Makes the invitation link sent to a share's recipient: the share's address on the cloud
 * service, which knows the share by its id.
 */
public class ShareLinkCreator {

    public interface ShareLinkCallback {
        void onSuccess(String url);

        void onError();
    }

    /**
     * Answers before returning; a share the cloud has not stored yet (no id) has no link.
     */
    public void createShareLink(Activity activity, Share share, ShareLinkCallback callback) {
        create("shares/", share.getId(), callback);
    }

    /**
     * Same as createShareLink, for a share that opens through a link.
     */
    public void createDeviceShareLink(Activity activity, ShareDeviceLink shareDeviceLink, ShareLinkCallback callback) {
        create("linkShares/", shareDeviceLink.getId(), callback);
    }

    protected void create(String path, Long id, ShareLinkCallback callback) {
        if (id == null) {
            callback.onError();
            return;
        }
        callback.onSuccess(NetworkController.getBaseUrl() + path + id);
    }
}
