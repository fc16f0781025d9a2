/*
 * Each save request is handled on the IntentService worker thread: the file name and map come from
 * the intent's extras, the map is turned into UTF-8 JSON bytes before the file is opened, the
 * bytes go through AtomicFile, and one broadcast with the same name reports the outcome.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap as JSON to a file in the app's files folder and broadcasts SAVED, or
 * ERROR when it can't. The file is replaced whole, so a failed save leaves the last one readable.
 */
public class AudioCacheSaver extends IntentService {

	public static final String EXTRA_FILENAME = "com.oblaro.inc.lagu.natal.popular.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.oblaro.inc.lagu.natal.popular.extra.AUDIO_CACHE";

	public static final String BROADCAST_SAVED = "com.oblaro.inc.lagu.natal.popular.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.oblaro.inc.lagu.natal.popular.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		// A null map or a null or empty name ends with ERROR before any file is touched, and that
		// broadcast may carry a null name.
		if (map == null || filename == null || filename.length() == 0) {
			broadcast(BROADCAST_ERROR, filename);
			return;
		}
		AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
		FileOutputStream out = null;
		try {
			// Encoding first means a JSONException arrives while out is still null, so the old
			// file is left as it was.
			byte[] bytes = map.toJson().toString().getBytes("UTF-8");
			out = file.startWrite();
			out.write(bytes);
			file.finishWrite(out);
		} catch (IOException | JSONException e) {
			if (out != null) {
				file.failWrite(out);
			}
			broadcast(BROADCAST_ERROR, filename);
			return;
		}
		broadcast(BROADCAST_SAVED, filename);
	}

	private void broadcast(String action, String filename) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
}
