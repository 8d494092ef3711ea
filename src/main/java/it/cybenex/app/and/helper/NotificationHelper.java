/*
 * Builds and posts the app's notifications through NotificationManager. One ongoing notification
 * with id 0 shows up to four shortcut buttons for cloned solo actions, and each button starts
 * MainActivity carrying its action. The other methods post auto-cancelling text notifications:
 * link offline, online and open/close results go through a shared private builder with id 412,
 * pushed messages use id 214 and open a details screen, and share added or deleted notices use id
 * 355. On API 26 and up each method creates its channel before posting, since a notification there
 * needs a channel to be shown.
 */
package it.cybenex.app.and.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import it.cybenex.app.and.model.ActionSolo;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.link.push.LinkOfflinePush;
import it.cybenex.app.and.model.link.push.LinkOnlinePush;
import it.cybenex.app.and.model.link.push.LinkOpenClosePush;
import it.cybenex.app.and.model.open.OpenAppMessagePush;
import it.cybenex.app.and.open.R;
import it.cybenex.app.and.ui.MainActivity;
import it.cybenex.app.and.ui.open.OpenNotificationDetailsActivity;

import java.util.ArrayList;
import java.util.List;

public class NotificationHelper {

	/**
	 * Cancels only the notification with id 0, the ongoing shortcut notification posted by
	 * showActionsNotification; the others stay. Any exception from the manager is ignored.
	 */
	public static void cancelAll(Context context) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			notificationManager.cancel(0);
		} catch (Exception e) {}
	}

	/**
	 * Collects actions across all devices in order, keeping the first four that are ActionSolo and
	 * cloned. With two devices holding three cloned actions each, the first device's three and the
	 * second device's first one fill slots 1 to 4.
	 */
	public static void showActionsNotification(Context context, List<ControlDevice> controlDevices) {
		// Fixed id 0, so each call replaces the previous shortcut notification and cancelAll
		// removes it.
		int notificationId = 0;

		// Raccolgo le azioni clonate da mostrare nella notifica (al massimo 4)
		List<ControlAction> controlActions = new ArrayList<ControlAction>();

		for (ControlDevice controlDevice : controlDevices) {
			for (ControlAction controlAction : controlDevice.getActions()) {
				// The break leaves only the inner loop; the outer loop keeps going, but every
				// later device breaks at once, so the list never exceeds four.
				if (controlActions.size() >= 4) {
					break;
				}
				if (!(controlAction instanceof ActionSolo) || !((ActionSolo)controlAction).isCloned()) {
					continue;
				}
				controlActions.add(controlAction);
			}
		}

		// Intent che viene eseguito al click sulla notifica
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		mainActivityIntent.setAction(Intent.ACTION_MAIN);
		mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Creo la view della notifica
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_actions);

		// Ongoing, so the user cannot swipe the shortcut bar away; it goes only through a cancel
		// of id 0.
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "1ControlNear")
						.setSmallIcon(R.drawable.ic_stat_notifica)
						.setContent(contentView)
						.setOngoing(true);

		// Fills slot i+1 of the layout; slots with no action are not touched and stay as the
		// layout defines them.
		for (int i = 0; i < controlActions.size(); i++) {
			ControlAction controlAction = controlActions.get(i);

			// Intent caricato all'interno del pending intent associato al click dell'icona
			Intent actionIntent = new Intent(context, MainActivity.class);
			actionIntent.setAction(Intent.ACTION_MAIN);
			actionIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The whole action travels as an extra, so ControlAction has to be Serializable or
			// Parcelable for this overload to apply.
			actionIntent.putExtra("ACTION_SHORTCUT", controlAction);
			// Request code i+1 keeps the button intents apart from each other and from the body's
			// intent with code 0; intents that differ only in extras would otherwise resolve to
			// the same PendingIntent and every button would launch the same action.
			// FLAG_CANCEL_CURRENT drops the old one so the extra is the current action.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, i + 1, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// Imposto risorse della view
			String actionName = controlAction.getName();
			// A name flagged invalid is replaced with the action_not_completed string resource
			// instead of the raw name.
			if (controlAction.isNameInvalid()) {
				actionName = context.getString(R.string.action_not_completed);
			}
			// Ids outside 1 to 12 show icon 1, through IconResolver's fallback.
			int iconId = IconResolver.getIconRes(controlAction.getIcon());
			if (i == 0) {
				contentView.setViewVisibility(R.id.icon1_layout, View.VISIBLE);
				contentView.setTextViewText(R.id.name1_textview, actionName);
				contentView.setImageViewResource(R.id.icon1_imageview, iconId);
				contentView.setOnClickPendingIntent(R.id.icon1_layout, pendingIntent);
			} else if (i == 1) {
				contentView.setViewVisibility(R.id.icon2_layout, View.VISIBLE);
				contentView.setTextViewText(R.id.name2_textview, actionName);
				contentView.setImageViewResource(R.id.icon2_imageview, iconId);
				contentView.setOnClickPendingIntent(R.id.icon2_layout, pendingIntent);
			} else if (i == 2) {
				contentView.setViewVisibility(R.id.icon3_layout, View.VISIBLE);
				contentView.setTextViewText(R.id.name3_textview, actionName);
				contentView.setImageViewResource(R.id.icon3_imageview, iconId);
				contentView.setOnClickPendingIntent(R.id.icon3_layout, pendingIntent);
			} else if (i == 3) {
				contentView.setViewVisibility(R.id.icon4_layout, View.VISIBLE);
				contentView.setTextViewText(R.id.name4_textview, actionName);
				contentView.setImageViewResource(R.id.icon4_imageview, iconId);
				contentView.setOnClickPendingIntent(R.id.icon4_layout, pendingIntent);
			}
		}

		// Imposto il pending intent per il click sulla notifica
		builder.setContentIntent(PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from API 26; below that the builder works without one.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel notificationChannel = new NotificationChannel("1ControlNear", "1Control", NotificationManager.IMPORTANCE_LOW);
			// Low importance and no sound keep the persistent shortcut bar silent each time it is
			// reposted.
			notificationChannel.setSound(null, null);
			notificationManager.createNotificationChannel(notificationChannel);
			builder.setChannelId("1ControlNear");
		}

		// Effettuo la notify
		notificationManager.notify(notificationId, builder.build());
	}

	public static void showLinkOfflineNotification(Context context, LinkOfflinePush linkOfflinePush) {
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		mainActivityIntent.setAction(Intent.ACTION_MAIN);
		mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		String title = context.getString(R.string.linkofflinenotification_title);
		String text = context.getString(R.string.linkofflinenotification_text);

		// Both resource strings are format strings; each gets the link name as its single
		// argument.
		showNotification(context, String.format(title, linkOfflinePush.getLinkName()), String.format(text, linkOfflinePush.getLinkName()));
	}

	public static void showLinkOnlineNotification(Context context, LinkOnlinePush linkOnlinePush) {
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		mainActivityIntent.setAction(Intent.ACTION_MAIN);
		mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		String title = context.getString(R.string.linkonlinenotification_title);
		String text = context.getString(R.string.linkonlinenotification_text);

		showNotification(context, String.format(title, linkOnlinePush.getLinkName()), String.format(text, linkOnlinePush.getLinkName()));
	}

	public static void showLinkOpenCloseNotification(Context context, LinkOpenClosePush linkOpenClosePush) {
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		mainActivityIntent.setAction(Intent.ACTION_MAIN);
		mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		String title;
		String text;

		// Only the exact result "success" picks the success strings; any other value, including
		// null, shows the error strings.
		if ("success".equals(linkOpenClosePush.getResult())) {
			title = context.getString(R.string.linkopenclosenotification_success_title);
			text = context.getString(R.string.linkopenclosenotification_success_text);
		} else {
			title = context.getString(R.string.linkopenclosenotification_error_title);
			text = context.getString(R.string.linkopenclosenotification_error_text);
		}

		// The title is filled with the action name alone, while the text takes the user name and
		// then the action name, so both text resources must use their placeholders in that order.
		showNotification(context, String.format(title, linkOpenClosePush.getActionName()), String.format(text, linkOpenClosePush.getUserName(), linkOpenClosePush.getActionName()));
	}

	/**
	 * Shared by the three link methods: all use id 412 and the same channel, so a newer link
	 * notification replaces an older one rather than stacking.
	 */
	private static void showNotification(Context context, String title, String text) {
		int notificationId = 412;

		// Intent che viene eseguito al click sulla notifica
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		mainActivityIntent.setAction(Intent.ACTION_MAIN);
		mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Auto-cancel removes the notification once tapped; the tap starts MainActivity as a
		// launcher start.
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "LinkOpenClose")
						.setSmallIcon(R.drawable.ic_stat_notifica)
						.setContentTitle(title)
						.setAutoCancel(true)
						.setContentText(text)
						.setContentIntent(PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= 26) {
			// Default importance, unlike the silent shortcut channel; creating an existing channel
			// again is allowed, so this runs on every call.
			NotificationChannel notificationChannel = new NotificationChannel("1ControlLink", "Link", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
			builder.setChannelId("1ControlLink");
		}

		// Effettuo la notify
		try {
			// Any exception while posting is caught and ignored, so callers never see a failure.
			notificationManager.notify(notificationId, builder.build());
		} catch (Exception e) {}

	}

	/**
	 * Opens OpenNotificationDetailsActivity with the push's content id, title and message as
	 * extras, and shows the same title and message in the notification.
	 */
	public static void showOpenMessageNotification(Context context, OpenAppMessagePush openAppMessagePush) {
		// Intent che viene eseguito al click sulla notifica
		Intent detailsIntent = new Intent(context, OpenNotificationDetailsActivity.class);
		detailsIntent.setAction(Intent.ACTION_MAIN);
		detailsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		detailsIntent.putExtra("extra_push_content_id", openAppMessagePush.getContentId());
		detailsIntent.putExtra("extra_push_title", openAppMessagePush.getTitle());
		detailsIntent.putExtra("extra_push_message", openAppMessagePush.getMessage());

		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
		// activity, so a tap always carries the extras of the latest message.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, detailsIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "OpenMessage")
				.setSmallIcon(R.drawable.ic_stat_notifica)
				.setContentTitle(openAppMessagePush.getTitle())
				.setAutoCancel(true)
				.setContentText(openAppMessagePush.getMessage())
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel notificationChannel = new NotificationChannel("OpenMessage", "Open", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
			builder.setChannelId("OpenMessage");
		}

		// Effettuo la notify
		try {
			// Fixed id 214, so a new message replaces the one already shown.
			notificationManager.notify(214, builder.build());
		} catch (Exception e) {}
	}

	public static void showShareAddedNotification(Context context, Share share) {
		// Same id 355 as showShareDeletedNotification, so an added and a deleted notice replace
		// each other rather than both showing.
		int notificationId = 355;

		// Intent che viene eseguito al click sulla notifica
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		mainActivityIntent.setAction(Intent.ACTION_MAIN);
		mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// These MainActivity intents carry no extras, so sharing request code 0 with
		// FLAG_UPDATE_CURRENT across methods changes nothing about where a tap goes.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "1ControlShareAdded")
						.setSmallIcon(R.drawable.ic_stat_notifica)
						.setContentTitle(context.getString(R.string.share_added_notification_title))
						.setAutoCancel(true)
						.setContentText(context.getString(R.string.share_added_notification_text))
						.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Each share event has its own channel, so additions and deletions can be silenced
		// separately in system settings.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel notificationChannel = new NotificationChannel("1ControlShareAdded", "1Control", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
			builder.setChannelId("1ControlShareAdded");
		}

		// Effettuo la notify
		try {
			notificationManager.notify(notificationId, builder.build());
		} catch (Exception e) {}
	}

	/**
	 * Same shape as the added notice with the deleted strings, but posted without a try/catch, so
	 * an exception from notify reaches the caller.
	 */
	public static void showShareDeletedNotification(Context context) {
		int notificationId = 355;

		// Intent che viene eseguito al click sulla notifica
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		mainActivityIntent.setAction(Intent.ACTION_MAIN);
		mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "1ControlShareDeleted")
						.setSmallIcon(R.drawable.ic_stat_notifica)
						.setContentTitle(context.getString(R.string.share_deleted_notification_title))
						.setAutoCancel(true)
						.setContentText(context.getString(R.string.share_deleted_notification_text))
						.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel notificationChannel = new NotificationChannel("1ControlShareDeleted", "1Control", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
			builder.setChannelId("1ControlShareDeleted");
		}

		// Effettuo la notify
		notificationManager.notify(notificationId, builder.build());
	}

}
