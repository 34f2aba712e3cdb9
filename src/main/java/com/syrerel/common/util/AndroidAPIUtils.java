/*
 * Reports whether the device SDK level is at or above fixed API levels by comparing
 * Build.VERSION.SDK_INT with named version codes.
 */
package com.syrerel.common.util;

import android.os.Build;

public class AndroidAPIUtils {
	private static final String TAG = "AndroidAPIUtils";

	public static boolean isAboveAPI18() {
		// Android 4.3, 18
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
	}

	/**
	 * The check is inclusive, so API 14 itself returns true; the level is logged first.
	 */
	public static boolean isAboveAPI14() {
		AILog.d(TAG, "sdk version:" + android.os.Build.VERSION.SDK_INT);
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	public static boolean isAboveAPI17() {
		AILog.d(TAG, "sdk version:" + android.os.Build.VERSION.SDK_INT);
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
	}
}
