/*
 * Reads a string from the default shared preferences, or defValue when the key is absent.
 */
package com.pg.im.sdk.lib.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefsUtil {
	public static String getString(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}
}
