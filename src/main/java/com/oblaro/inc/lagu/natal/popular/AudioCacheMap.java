package com.oblaro.inc.lagu.natal.popular;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's records kept in memory, one CacheItem per uri. It travels between
 * AudioCacheService and the loader and saver inside intents, and is stored by them as JSON. The
 * listener stays with the instance: it is neither parcelled nor stored.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/** A shared empty map, which AudioCacheService replaces with a map of its own. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * The app's cache folder on shared storage (the one Context.getExternalCacheDir gives), so the
	 * map can find its files without a Context.
	 */
	private static final String APP_CACHE_FOLDER = "Android/data/com.oblaro.inc.lagu.natal.popular/cache";

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/** Fixed when the map is made; not parcelled or stored, so it always matches this device. */
	private final String directory;
	private CacheListener listener;

	public AudioCacheMap() {
		directory = new File(Environment.getExternalStorageDirectory(), APP_CACHE_FOLDER + "/audio").getPath();
	}

	/** The record of uri, made when there is none. */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void changeStatus(String uri, CacheItem item, CacheItem.ItemStatus status) {
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return directory;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String uri, int progress, CacheItem.ItemStatus status) {
		CacheItem item = item(uri);
		item.progress = progress;
		changeStatus(uri, item, status);
	}

	@Override
	public void setStatus(String uri, CacheItem.ItemStatus status) {
		changeStatus(uri, item(uri), status);
	}

	@Override
	public void setPath(String uri, String path) {
		item(uri).localName = path;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	@Override
	public boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded && item.localName.length() > 0;
	}

	@Override
	public CacheItem.ItemStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(String uri) {
		String name = getLocalName(uri);
		return name.length() > 0 ? directory + "/" + name : "";
	}

	@Override
	public String getLocalName(String uri) {
		return getItem(uri).localName;
	}

	/**
	 * The SHA-1 of the uri in hex, which no other uri shares in practice, followed by the
	 * extension of the uri's last path segment when it has a short one (players look at it).
	 */
	@Override
	public String createFileName(String uri) {
		StringBuilder name = new StringBuilder(40);
		try {
			for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8"))) {
				name.append(String.format(Locale.US, "%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		String segment = Uri.parse(uri).getLastPathSegment();
		if (segment != null) {
			String extension = segment.substring(segment.lastIndexOf('.') + 1);
			if (extension.length() < segment.length() && extension.matches("[A-Za-z0-9]{1,5}")) {
				name.append('.').append(extension.toLowerCase(Locale.US));
			}
		}
		return name.toString();
	}

	/** The records as JSON, for AudioCacheSaver. */
	JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject json = new JSONObject();
			json.put("uri", entry.getKey());
			json.put("localName", item.localName);
			json.put("downloaded", item.downloaded);
			json.put("status", item.status.name());
			json.put("progress", item.progress);
			array.put(json);
		}
		return new JSONObject().put("items", array);
	}

	/**
	 * A map of the records written by toJson, for AudioCacheLoader.
	 *
	 * @throws IllegalArgumentException when a status is not an ItemStatus name
	 */
	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject record = array.getJSONObject(i);
			CacheItem item = map.item(record.getString("uri"));
			item.localName = record.getString("localName");
			item.downloaded = record.getBoolean("downloaded");
			item.status = CacheItem.ItemStatus.valueOf(record.getString("status"));
			item.progress = record.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The records travel in the same JSON form they are stored in. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeString(toJson().toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				return fromJson(new JSONObject(source.readString()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
