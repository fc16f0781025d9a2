package com.oblaro.inc.lagu.natal.popular;

import android.os.Environment;

/** Checks on the shared (external) storage the audio cache keeps its files on. */
public final class StorageUtils {

	private StorageUtils() {
	}

	/** True when external storage is mounted and can be written. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
