package com.oblaro.inc.lagu.natal.popular;

/**
 * The audio cache's records, one per uri: where each uri's file is downloaded to, whether it is
 * complete, its status and its resume progress. Setters create the record of a new uri.
 */
public interface AudioCacheStore {

	/** Told of every change of an item's status. */
	interface CacheListener {
		void onStatusChanged(String uri, CacheItem.ItemStatus status);
	}

	/** The record of uri, or an empty one when there is none. */
	CacheItem getItem(String uri);

	/** The folder downloaded files are kept in. */
	String getCacheDirectory();

	/** Sets the one listener told of status changes; null removes it. */
	void setListener(CacheListener listener);

	void setProgress(String uri, int progress);

	void setProgressAndStatus(String uri, int progress, CacheItem.ItemStatus status);

	void setStatus(String uri, CacheItem.ItemStatus status);

	/** Sets the name, inside the cache directory, of uri's file. */
	void setPath(String uri, String path);

	void setDownloaded(String uri, boolean downloaded);

	/** True when there is a record of uri. */
	boolean hasItem(String uri);

	/** True when uri has a local file name and its file was downloaded in full. */
	boolean isCached(String uri);

	/** The status of uri, NONE when there is no record. */
	CacheItem.ItemStatus getStatus(String uri);

	/** The full path of uri's file, or "" when it has no local name. */
	String getFilePath(String uri);

	/** The name of uri's file inside the cache directory, or "". */
	String getLocalName(String uri);

	/** A local file name for uri that no other uri gets. */
	String createFileName(String uri);
}
