/*
 * Loads the user's link shares from the network, stores them in ShareDeviceLinkStore and hands
 * them to a callback; it also removes a single share from that store by id.
 */
package it.cybenex.app.and.helper;

import android.content.Context;

import it.cybenex.app.and.db.ShareDeviceLinkStore;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.network.NetworkController;

import java.util.ArrayList;
import java.util.List;

public class ShareLinkHelper {

	public interface SharesCallback {
		void onSharesLoaded(List<ShareDeviceLink> shares);
		void onError();
	}

	public static void fetchMyLinkShares(final Context context, final SharesCallback callback) {
		// Inizializzo store degli share
		ShareDeviceLinkStore.initIfNeeded(context);

		// On success the store is updated before the callback runs, so code reading the store from
		// onSharesLoaded sees the new list.
		NetworkController.get().getMyLinkShares(new NetworkController.OnResultNetworkListener<List<ShareDeviceLink>>() {
			@Override
			public void onSuccess(List<ShareDeviceLink> shares) {
				// Aggiorno lista shares
				ShareDeviceLinkStore.get().setSharesDeviceLinkReceived(context, (ArrayList<ShareDeviceLink>) shares);
				callback.onSharesLoaded(shares);
			}

			@Override
			public void onError() {
				callback.onError();
			}
		});
	}

	/**
	 * Returns false for a null id without touching the store; otherwise returns the store's own
	 * result.
	 */
	public static boolean removeShareDeviceLink(Long shareDeviceLinkId) {
		// A plain share's push carries no Link share id.
		return shareDeviceLinkId != null && ShareDeviceLinkStore.get().removeShareDeviceLink(shareDeviceLinkId);
	}

}
