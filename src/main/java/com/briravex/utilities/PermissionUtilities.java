/*
 * Static helpers for Android runtime permissions. From API 23 (M) on, they ask an activity only
 * for the permissions it lacks and read the name and result arrays returned to the permission
 * result callback. Below API 23, every check returns true and a request returns false, so
 * permissions count as granted. A true return from a request method means a system dialog was
 * started, and its outcome arrives later under the same requestCode.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtilities {
	
	/**
	 * Filters out permissions already granted and requests only the rest. For example, three
	 * permissions with one granted give a request for two, log the count 2, and return true. It
	 * returns false when nothing is missing or on API levels below 23.
	 */
	public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> missing = new ArrayList<String>();
			for (String permission : permissions) {
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
					missing.add(permission);
			}
			if (!missing.isEmpty()) {
				LogUtilities.show(PermissionUtilities.class, String.format("Requesting permission for %d not granted permission/s", missing.size()));
				// The array is sized to the missing list, so only the filtered names reach the
				// system request.
				activity.requestPermissions(missing.toArray(new String[missing.size()]), requestCode);
				return true;
			}
			LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
		}
		return false;
	}

	/**
	 * Wraps the single name in a one-element array so it follows the same path and return rules as
	 * the multi-permission version.
	 */
	public static boolean requestPermission(Activity activity, String permission, int requestCode) {
    	return requestPermissions(activity, new String[]{permission}, requestCode);
	}

	/**
	 * Example: with required {A, B}, results {granted, denied} and mandatory {B}, the result is
	 * false; with mandatory {A} instead, B is skipped and the result is true.
	 */
	public static boolean permissionsGranted(String[] requiredPermissions, String[] mandatoryPermissions, int[] permissionResults) {
		// Only a required permission that was denied and also appears in mandatoryPermissions
		// fails the check; denied permissions absent from that list are ignored. If any precondition
		// fails, including a null or empty list or a length mismatch, the result is true.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (mandatoryPermissions != null) && (mandatoryPermissions.length != 0) && (requiredPermissions != null) && (permissionResults != null) && (requiredPermissions.length == permissionResults.length)) {
			for (int i=0, n=requiredPermissions.length; i<n; i++) {
				if (permissionResults[i] == PackageManager.PERMISSION_GRANTED) continue;
				boolean found = false;
				for (String permission : mandatoryPermissions) {
					// The assignment inside the condition records the match and ends the inner
					// loop at once. found stays true only for an equal name.
					if (found = requiredPermissions[i].equals(permission)) break;
				}
				if (found) {
					LogUtilities.show(PermissionUtilities.class, String.format("%s required permission hasn't been granted", requiredPermissions[i]));
					return false;
				}
			}
			LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
		}
		return true;
	}

	/**
	 * Stricter than the mandatory-list version, because any denied entry fails. When either array
	 * is null or their lengths differ, the loop is skipped and the result is still true.
	 */
	public static boolean permissionsGranted(String[] requiredPermissions, int[] permissionResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((requiredPermissions != null) && (permissionResults != null) && (requiredPermissions.length == permissionResults.length)) {
				for (int i=0, n=requiredPermissions.length; i<n; i++) {
					if (permissionResults[i] != PackageManager.PERMISSION_GRANTED) {
						LogUtilities.show(PermissionUtilities.class, String.format("%s required permission hasn't been granted", requiredPermissions[i]));
						return false;
					}
				}
			}
			LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
		}
		return true;
	}

	/**
	 * The first position whose name equals permission decides the result from the result at the
	 * same index. A name absent from the request gives false, but null or mismatched arrays give
	 * true.
	 */
	public static boolean permissionGranted(String permission, String[] requiredPermissions, int[] permissionResults) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (requiredPermissions != null) && (permissionResults != null) && (requiredPermissions.length == permissionResults.length)) {
			for (int i=0, n=requiredPermissions.length; i<n; i++) {
				if (requiredPermissions[i].equals(permission)) {
					LogUtilities.show(PermissionUtilities.class, String.format("Permission %s %s granted", permission, (permissionResults[i] == PackageManager.PERMISSION_GRANTED)?"has":"hasn't"));
					return (permissionResults[i] == PackageManager.PERMISSION_GRANTED);
				}
			}
			LogUtilities.show(PermissionUtilities.class, "Permission hasn't requested");
			return false;
		}
		return true;
	}
	
	/**
	 * Asks the activity for the current state instead of reading a stored result array.
	 */
	public static boolean permissionGranted(Activity activity, String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
		return true;
	}
}
