// STAND-IN (stubs/): the Crashlytics crash-reporting service is not served here; start() reports nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
