package com.oblaro.inc.lagu.natal.popular;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from a file in the app's files folder, as AudioCacheSaver wrote it, and
 * broadcasts LOADED with the map; a file that doesn't exist yet gives an empty map. A file that
 * can't be read or parsed gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public static final String EXTRA_FILENAME = "com.oblaro.inc.lagu.natal.popular.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.oblaro.inc.lagu.natal.popular.extra.AUDIO_CACHE";

	public static final String BROADCAST_LOADED = "com.oblaro.inc.lagu.natal.popular.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "com.oblaro.inc.lagu.natal.popular.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		if (filename == null || filename.length() == 0) {
			broadcast(BROADCAST_ERROR, filename, null);
			return;
		}
		AudioCacheMap map;
		try {
			byte[] bytes = new AtomicFile(new File(getFilesDir(), filename)).readFully();
			map = AudioCacheMap.fromJson(new JSONObject(new String(bytes, "UTF-8")));
		} catch (FileNotFoundException e) {
			map = new AudioCacheMap();
		} catch (IOException | JSONException | IllegalArgumentException e) {
			broadcast(BROADCAST_ERROR, filename, null);
			return;
		}
		broadcast(BROADCAST_LOADED, filename, map);
	}

	private void broadcast(String action, String filename, AudioCacheMap map) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		if (map != null) {
			intent.putExtra(EXTRA_AUDIO_CACHE, map);
		}
		sendBroadcast(intent);
	}
}
