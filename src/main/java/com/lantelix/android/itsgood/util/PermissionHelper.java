/*
 * Wraps runtime-permission checks for activities. findDeniedPermissions narrows a list of
 * permission names to those not yet granted. requestPermissions asks the system for just those,
 * while showPermissionDialog instead shows, half a second later, a dialog that sends the user to
 * the app's system settings. One static dialog is shared through a private instance and cleared
 * when it is closed, cannot be shown, or is no longer needed.
 */
package com.lantelix.android.itsgood.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

	/**
	 * Holds only the shared settingsDialog; every method is static and reaches it through this
	 * instance.
	 */
	private static final PermissionHelper instance = new PermissionHelper();

	private AlertDialog settingsDialog;

	/**
	 * Asks only for permissions not yet granted, with request code 0; if all are granted, no
	 * request is made.
	 */
	public synchronized static void requestPermissions(Activity activity, List<String> permissions) {
		String[] permissionsNeeded = findDeniedPermissions(activity, permissions);
		if (permissionsNeeded.length > 0) {
			ActivityCompat.requestPermissions(activity, permissionsNeeded, 0);
		}
	}

	public static boolean hasPermission(Context context, String permissionName) {
		return android.support.v4.content.ContextCompat.checkSelfPermission(context, permissionName) == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	private static String[] findDeniedPermissions(Context context, List<String> permissionNames) {
		List<String> permissionsNeeded = new ArrayList<String>();
		for (String permissionName : permissionNames) {
			if (!hasPermission(context, permissionName)) {
				permissionsNeeded.add(permissionName);
			}
		}
		String[] permissionsToRequest = new String[permissionsNeeded.size()];
		permissionsNeeded.toArray(permissionsToRequest);
		return permissionsToRequest;
	}

	/**
	 * Returns true when every listed permission is granted. Otherwise it schedules the dialog and
	 * returns false at once, before the dialog appears.
	 */
	public synchronized static boolean showPermissionDialog(final Activity activity, List<String> permissionNames) {
		String[] permissionsNeeded = findDeniedPermissions(activity, permissionNames);
		if (permissionsNeeded.length != 0) {
			// Created once per activity, as both buttons keep the activity it was created for; a
			// later call from another activity (e.g. after a rotation) gets a new one.
			if (instance.settingsDialog == null || instance.settingsDialog.getOwnerActivity() != activity) {
				instance.settingsDialog = new AlertDialog.Builder(activity).setTitle("權限未開啟").setMessage("請前往開啟App所需權限")
						.setCancelable(false)
						.setPositiveButton("前往", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.parse("package:" + activity.getPackageName());
								intent.setData(uri);
								// After starting the settings screen the activity is finished and
								// the process ends, so the app starts afresh once the user comes
								// back.
								activity.startActivity(intent);
								activity.finish();
								System.exit(0);
							}
						}).setNegativeButton("關閉", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										instance.settingsDialog = null;
									}
								}).create();
				instance.settingsDialog.setOwnerActivity(activity);
			}
			
			// A new Handler() binds to the calling thread's Looper, so this method must be called
			// from a thread that has one, such as the main thread.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						instance.settingsDialog.show();
					} catch (Exception ex) {
						//Dialog could not be shown, e.g. the activity is gone
						instance.settingsDialog = null;
					}
				}
			}, 500);
		} else if (instance.settingsDialog != null) {
			// All permissions are now granted, so a dialog still held from an earlier call is
			// dismissed and released.
			try {
				instance.settingsDialog.dismiss();
			} catch (Exception ex) {
			} finally {
				instance.settingsDialog = null;
			}
		}
		return  permissionsNeeded.length == 0;
	}

}
