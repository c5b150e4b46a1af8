/*
 * Fills the static channel once, at process start, from the manifest meta-data. It stays empty
 * when there is no such entry or the package lookup fails.
 */
package com.zalrinia.steinsgate.modify;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The application. channel names the distribution channel this build was made for (reported
 * with each payment); it is read from the manifest's meta-data "channel".
 */
public class BaseApplication extends Application {
	public static String channel = "";

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta != null && meta.get("channel") != null) {
				// Uses get with String.valueOf because a digits-only meta-data value is stored as
				// an Integer, not a String.
				channel = String.valueOf(meta.get("channel"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			channel = "";
		}
	}
}
