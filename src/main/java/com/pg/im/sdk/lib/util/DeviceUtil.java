/*
 * Reports the API level, and reports external storage usable only when its state is exactly
 * MEDIA_MOUNTED, so a read-only mount gives false.
 */
package com.pg.im.sdk.lib.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

public class DeviceUtil {
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isExternalStorageUsable(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
