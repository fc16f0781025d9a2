package com.oblaro.inc.lagu.natal.popular;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes an AudioCacheMap as JSON to a file in the app's files folder and broadcasts SAVED, or
 * ERROR when it can't, or CANCELLED when a cancel came first. The file is replaced whole, so a
 * failed save leaves the last one readable.
 */
public class AudioCacheSaver extends IntentService {

	/** Cancels the saves to FILENAME asked for before this action. */
	public static final String ACTION_CANCEL = "com.oblaro.inc.lagu.natal.popular.AudioCacheSaver.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.oblaro.inc.lagu.natal.popular.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.oblaro.inc.lagu.natal.popular.extra.AUDIO_CACHE";

	public static final String BROADCAST_SAVED = "com.oblaro.inc.lagu.natal.popular.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.oblaro.inc.lagu.natal.popular.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.oblaro.inc.lagu.natal.popular.AudioCacheSaver.broadcast.ERROR";

	/**
	 * File names with a cancel on the way: added by onStartCommand as the cancel arrives, and
	 * removed when the worker reaches the cancel intent, so saves asked for later are not cancelled.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA_FILENAME));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(filename);
			return;
		}
		if (cancelled.contains(filename)) {
			broadcast(BROADCAST_CANCELLED, filename);
			return;
		}
		AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		if (map == null || filename == null || filename.length() == 0) {
			broadcast(BROADCAST_ERROR, filename);
			return;
		}
		AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
		FileOutputStream out = null;
		try {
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
