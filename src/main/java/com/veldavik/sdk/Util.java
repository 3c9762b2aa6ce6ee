package com.veldavik.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Util {

	/**
	 * Returns the meta-data of the application's manifest, or null when there is none.
	 */
	public static Bundle getApplicationBundle(final Context context) {

		try {

			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData;
		} catch (PackageManager.NameNotFoundException e) {

			Analytics.LogE("Failed to read the application's meta-data", e);
		}
		return null;
	}
}
