package com.oblaro.inc.lagu.natal.popular;

/**
 * What the audio cache knows about one uri: the local file it is downloaded to, whether that file
 * is complete, the item's status and the resume progress.
 */
public class CacheItem {

	/** Where an item is in the download and playback cycle. */
	public enum ItemStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/** True once the file at localName has been downloaded in full. */
	public boolean downloaded;
	public ItemStatus status = ItemStatus.NONE;
	/** Resume progress; 0 starts from the beginning. */
	public int progress;
	/** Name of the downloaded file inside the cache directory; empty until one is chosen. */
	public String localName = "";

	/** A record for a uri the cache doesn't know: not downloaded, status NONE. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
