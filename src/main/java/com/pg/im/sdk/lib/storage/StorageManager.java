/*
 * Hands out one shared instance, made lazily under a lock. getDirPath creates the blmvoice folder
 * on external storage when it is absent and returns its absolute path.
 */
package com.pg.im.sdk.lib.storage;

import android.os.Environment;

import java.io.File;

/**
 * The SDK's own folder on external storage
 */
public class StorageManager {
	private static StorageManager instance = null;

	public static synchronized StorageManager getInstance() {
		if (instance == null) {
			instance = new StorageManager();
		}
		return instance;
	}

	public String getDirPath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "blmvoice");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
