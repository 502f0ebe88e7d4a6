// STAND-IN (stubs/): Google Play services are not served here. Available means the package
// com.google.android.gms is installed on the device; otherwise a plain error dialog is offered.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play-Dienste fehlen")
				.setMessage("Diese App benötigt die Google Play-Dienste, die auf dem Gerät nicht installiert sind.")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
