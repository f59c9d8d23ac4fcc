/*
 * Checks runtime permissions against a context. Through checkOrRequest it asks the activity only
 * for the permissions not yet granted. A false result means a request is under way or there was no
 * activity; the outcome arrives later through the activity's callback.
 */
package net.drarefen.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Runtime permissions: checks, and requests of the missing ones (the answer comes to the
 * activity's onRequestPermissionsResult with the request code).
 */
public final class PermissionHelper {
	private PermissionHelper() {
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when the permission is held; otherwise requests it and returns false.
	 */
	public static boolean checkPermission(Activity activity, String permission, int requestCode) {
		return checkOrRequest(activity, new String[]{permission}, requestCode);
	}

	/**
	 * True when all permissions are held; otherwise requests the missing ones and returns false.
	 */
	public static boolean checkOrRequest(Activity activity, String[] permissions, int requestCode) {
		// Without an activity nothing is checked or requested, and the caller is told the
		// permissions are not held.
		if (activity == null)
			return false;
		final ArrayList<String> missing = new ArrayList<>();
		for (String permission : permissions)
			if (!hasPermission(activity, permission))
				missing.add(permission);
		// An empty permission array has nothing missing, so it counts as all held.
		if (missing.isEmpty())
			return true;
		requestPermissions(activity, missing.toArray(new String[0]), requestCode);
		return false;
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if (activity != null)
			activity.requestPermissions(permissions, requestCode);
	}
}
