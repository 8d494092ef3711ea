/*
 * Checks and requests runtime permissions for an activity. requestPermissions keeps only the
 * entries not yet granted, collects their messages when the platform advises a rationale, and
 * either shows those in one dialog first or requests at once. Both paths use request code 100, so
 * the result arrives in the activity's onRequestPermissionsResult with that code, where allGranted
 * can check it.
 */
package it.cybenex.app.and.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import common.android.app.ui.helper.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

	/**
	 * An empty array returns true.
	 */
	public static boolean allGranted(int[] grantResults) {
		for (int i = 0; i < grantResults.length; i++) {
			// Only an explicit denial fails; any other value counts as granted.
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}

		return true;
	}

	public static void requestPermissions(final Activity activity, List<PermissionEntry> permissionEntries) {
		// Creo liste di permessi da richiedere e di messaggi di permessi da far eventualmente visualizzare per spiegare richiesta
		final List<String> permissionsToRequest = new ArrayList<String>();
		List<String> messagesToShow = new ArrayList<String>();

		// Scorro i permessi da richiedere
		for (PermissionEntry permissionEntry : permissionEntries) {
			addPermissionIfMissing(activity, permissionsToRequest, permissionEntry.getPermission(), messagesToShow, permissionEntry.getMessage());
		}

		// Mostro i messaggi aggiuntivi se richiesti
		if (!messagesToShow.isEmpty()) {
			// The request waits for the dialog's button, so permissions are asked only after the
			// user has seen the rationale.
			DialogHelper.showMessage(activity,
				buildRationaleMessage(activity, messagesToShow),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] permissionArray = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
						ActivityCompat.requestPermissions(activity, permissionArray, 100);
					}
				}
			);
		} else {
			ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 100);
		}
	}

	private static String buildRationaleMessage(Activity activity, List<String> messageList) {
		StringBuilder sb = new StringBuilder();
		// The header is fixed Italian text, followed by one "- message" line per entry; null
		// entries are skipped.
		sb.append("Per utilizzare l'app è necessario fornire i seguenti permessi:\n");

		for (String s : messageList) {
			if (s == null) {
				continue;
			}

			sb.append("- " + s);
			sb.append("\n");
		}

		return sb.toString();
	}

	private static void addPermissionIfMissing(Activity activity, List<String> permissions, String permission, List<String> messages, @Nullable String message) {
		if (!isPermissionGranted(activity, permission)) {
			permissions.add(permission);

			// A message is added only for a missing permission whose rationale the platform
			// recommends, typically after an earlier denial; a null message never enters the list.
			if (message != null && shouldShowRationale(activity, permission)) {
				messages.add(message);
			}
		}
	}

	private static boolean isPermissionGranted(Activity activity, String permission) {
		return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * True when every entry is already granted, and for an empty list; it only checks and requests
	 * nothing.
	 */
	public static boolean hasAllPermissions(Activity activity, List<PermissionEntry> permissionEntries) {
		for (PermissionEntry permissionEntry : permissionEntries) {
			if (!isPermissionGranted(activity, permissionEntry.getPermission())) {
				return false;
			}
		}

		return true;
	}

	private static boolean shouldShowRationale(Activity activity, String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

}
