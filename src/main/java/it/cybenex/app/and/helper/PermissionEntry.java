/*
 * Pairs a permission name with an optional rationale message that PermissionHelper shows when the
 * platform advises explaining.
 */
package it.cybenex.app.and.helper;

public class PermissionEntry {

	public String message;
	private String permission;
	private PermissionEntry() {};

	public PermissionEntry(String permission, String message) {
		this.permission = permission;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getPermission() {
		return permission;
	}
}
