/*
 * Keeps a map of audio items keyed by source URI inside an Android service, and coordinates three
 * helper services through intents: a downloader that fetches files into the cache directory, and a
 * saver and a loader that persist the whole map under a file name. Requests arrive as
 * onStartCommand actions or through the binder, whose store methods mostly forward to the current
 * map. Replies come back as broadcasts to three receivers registered in onCreate. These receivers
 * update item status and re-broadcast each outcome under the service's own AudioCache actions. The
 * loaded, loading, saving and pending file names, shared by the methods and the receivers, order
 * cache switches so that the current map is saved before another one is loaded.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler = new Handler();
	/**
	 * Name of the file whose map is in use. It stays empty until a loader reply is accepted; while
	 * it is empty, requestCache loads directly and onDestroy saves nothing.
	 */
	private String loadedFile = "";
	/**
	 * Name of the load in flight. loadCache skips a second request for the same name, and loader
	 * replies naming any other file are ignored. It is reset to empty when a reply is handled.
	 */
	private String loadingFile;
	/**
	 * Name of the save in flight, used the same way as loadingFile: a duplicate saveCache is
	 * skipped and saver replies for other names are dropped.
	 */
	private String savingFile;
	/**
	 * File to load once the running save ends. requestCache sets it, and any saver reply for
	 * savingFile consumes it, whether the save succeeded, was cancelled or failed.
	 */
	private String pendingFile = "";
	/**
	 * Current map. The loader reply replaces it outright, and onDestroy sets it to null, after
	 * which the forwarding methods return empty defaults.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	/**
	 * External listener, called after each status change has been broadcast.
	 */
	private AudioCacheStore.CacheListener listener;
	private boolean saving;
	private boolean loading;
	
	/**
	 * Passes the map as an extra to the saver service. The cast relies on the store being an
	 * AudioCacheMap, which every non-null value assigned in this class is. A name equal to
	 * savingFile is skipped, so repeated requests while that save runs start only one.
	 */
	private void saveCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
			intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME", fileName);
			this.saving = true;
			this.savingFile = fileName;
			this.startService(intent);
		}
	}

	/**
	 * The store methods from here on forward to the current map. When the map is null, they fall
	 * back to an empty item, an empty string, false or NONE.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return this.cache != null ? this.cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(AudioCacheStore.CacheListener cacheListener) {
		this.listener = cacheListener;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (this.cache != null) {
			this.cache.setProgress(uri, progress);
		}

	}

	@Override
	public final void setProgressAndStatus(String uri, int progress, CacheItem.ItemStatus status) {
		if (this.cache != null) {
			this.cache.setProgressAndStatus(uri, progress, status);
		}

	}

	@Override
	public final void setStatus(String uri, CacheItem.ItemStatus status) {
		if (this.cache != null) {
			this.cache.setStatus(uri, status);
		}

	}

	@Override
	public final void setPath(String uri, String path) {
		if (this.cache != null) {
			this.cache.setPath(uri, path);
		}

	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if (this.cache != null) {
			this.cache.setDownloaded(uri, downloaded);
		}

	}

	/**
	 * Returns true when the file is already present or a download was started. It returns false
	 * for a null or empty uri, a null map or unavailable storage. With overwrite false, an item
	 * that isCached reports and whose file still exists is marked READY and announced with
	 * ALREADY_IN_CACHE, with no download started. A cached entry whose file is gone falls through
	 * to a fresh download.
	 */
	public final boolean download(final String uri, boolean overwrite, boolean autoplay) {
		boolean started = false;
		if (this.cache != null && uri != null && uri.length() > 0) {
			if (!overwrite && this.cache.isCached(uri)) {
				String path = this.cache.getFilePath(uri);
				if ((new File(path)).exists()) {
					this.cache.setStatus(uri, CacheItem.ItemStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.oblaro.inc.lagu.natal.popular.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", uri);
					intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TO_PATH", path);
					intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", autoplay);
					this.sendBroadcast(intent);
					return true;
				}
			}
			
			// The item moves to QUEUED here; the downloader receiver later moves it to DOWNLOADING
			// and then to DOWNLOADED, CANCELLED or ERROR.
			if (StorageUtils.isStorageAvailable()) {
				this.cache.setStatus(uri, CacheItem.ItemStatus.QUEUED);
				final File directory = new File(this.cache.getCacheDirectory());
				directory.mkdirs();
				// The new name is stored on the item first, and TO_PATH is then read back from the
				// map through getFilePath.
				final String fileName = this.cache.createFileName(uri);
				this.cache.setPath(uri, fileName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", uri);
				intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TO_PATH", this.cache.getFilePath(uri));
				intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.OVERWRITE", false);
				final ArrayList unacceptableTypes = new ArrayList();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.oblaro.inc.lagu.natal.popular.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				this.startService(intent);
				started = true;
			}
		}
		
		return started;
	}

	/**
	 * Sends the generic error broadcast with an empty FILE extra; it is used when there is no
	 * message or no item to report.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.oblaro.inc.lagu.natal.popular.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FILE", "");
		this.sendBroadcast(intent);
	}

	/**
	 * Announces an item's new status by its enum name, for example DOWNLOADING, under
	 * STATUS_CHANGE. The map listeners call it.
	 */
	final void broadcastStatusChange(String uri, CacheItem.ItemStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.oblaro.inc.lagu.natal.popular.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.STATUS", status.name());
		intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FILE", uri);
		this.sendBroadcast(intent);
	}

	@Override
	public final boolean hasItem(String uri) {
		return this.cache != null ? this.cache.hasItem(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return this.cache != null ? this.cache.isCached(uri) : false;
	}

	@Override
	public final CacheItem.ItemStatus getStatus(String uri) {
		return this.cache != null ? this.cache.getStatus(uri) : CacheItem.ItemStatus.NONE;
	}

	@Override
	public final String getFilePath(String uri) {
		return this.cache != null ? this.cache.getFilePath(uri) : "";
	}

	@Override
	public final String getLocalName(String uri) {
		return this.cache != null ? this.cache.getLocalName(uri) : "";
	}

	@Override
	public final String createFileName(String uri) {
		return this.cache != null ? this.cache.createFileName(uri) : "";
	}

	/**
	 * Starts the loader for fileName unless that same load is already running. The map arrives
	 * later in AudioCacheLoaderReceiver, which makes it current only if the reply names
	 * loadingFile. Clearing a matching pendingFile here keeps a later saver reply from starting
	 * the same load again.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME", fileName);
			this.loading = true;
			this.loadingFile = fileName;
			this.startService(intent);
			if (fileName.equals(this.pendingFile)) {
				this.pendingFile = "";
			}
		}

	}

	/**
	 * Switches the service to another cache file; empty names are ignored. Example: with a.dat
	 * loaded, requestCache("b.dat") sets pendingFile to b.dat and saves a.dat, and the saver reply
	 * then calls loadCache("b.dat"). Requesting the file already loaded only drops any pending
	 * switch. With nothing loaded, the file is loaded at once.
	 */
	public final void requestCache(String fileName) {
		if (fileName.length() > 0) {
			if (this.loadedFile != null && this.loadedFile.length() != 0) {
				// save the current cache first; the requested one is loaded once saving ends
				if (!fileName.equals(this.loadedFile)) {
					this.pendingFile = fileName;
					this.saveCache(this.loadedFile);
				} else {
					this.pendingFile = "";
				}
			} else {
				this.loadCache(fileName);
			}
		}

	}

	/**
	 * Only an item in DOWNLOADING gets a CANCEL intent sent to the downloader. QUEUED and every
	 * other status return with no action. The status change to CANCELLED comes later, from the
	 * downloader's broadcast.
	 */
	public final void cancelDownload(String uri) {
		if (this.cache != null && uri != null && uri.length() > 0) {
			CacheItem.ItemStatus status = this.cache.getStatus(uri);
			if (status != CacheItem.ItemStatus.QUEUED) {
				if (status == CacheItem.ItemStatus.DOWNLOADING) {
					Intent intent = new Intent("com.oblaro.inc.lagu.natal.popular.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", uri);
					this.startService(intent);
					return;
				}
			} else {
				return;
			}
		}

	}

	/**
	 * Returns true once storage is available and the uri is cached, before the asynchronous delete
	 * finishes; the outcome arrives as a DELETED or ERROR broadcast from the callback. An entry
	 * whose file no longer exists is reset to not downloaded and READY at once, with no broadcast.
	 * An empty stored path leaves the entry untouched but still returns true.
	 */
	public final boolean deleteItem(final String uri) {
		boolean handled = false;
		if (this.cache != null && uri != null && uri.length() > 0 && StorageUtils.isStorageAvailable() && this.cache.isCached(uri)) {
			handled = true;
			String path = this.cache.getFilePath(uri);
			if (path != null && path.length() > 0) {
				if ((new File(path)).exists()) {
					(new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onResult(boolean deleted) {
							if (deleted) {
								AudioCacheService.this.cache.setDownloaded(uri, false);
								AudioCacheService.this.cache.setStatus(uri, CacheItem.ItemStatus.READY);
								Intent intent = new Intent();
								intent.setAction("com.oblaro.inc.lagu.natal.popular.AudioCache.broadcast.DELETED");
								intent.addCategory("android.intent.category.DEFAULT");
								intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", uri);
								intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TO_PATH", path);
								AudioCacheService.this.sendBroadcast(intent);
							} else {
								// The failure message is built from a string resource, with the
								// file path filled in.
								String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path});
								Intent intent = new Intent();
								intent.setAction("com.oblaro.inc.lagu.natal.popular.AudioCache.broadcast.ERROR");
								intent.addCategory("android.intent.category.DEFAULT");
								intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.ERROR_MESSAGE", message);
								intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FILE", uri);
								AudioCacheService.this.sendBroadcast(intent);
							}
						}
					})).execute(new String[]{path});
				} else {
					this.cache.setDownloaded(uri, false);
					this.cache.setStatus(uri, CacheItem.ItemStatus.READY);
				}
			}
		}

		return handled;
	}

	/**
	 * Reports a cancelled load or save of the named cache file; download cancellations do not pass
	 * through here.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.oblaro.inc.lagu.natal.popular.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME", fileName);
		this.sendBroadcast(intent);
	}

	/**
	 * Bound clients receive a binder that wraps this service instance.
	 */
	@Override
	public IBinder onBind(Intent i) {
		return new CacheServiceBinder<>(this);
	}

	/**
	 * Both the null case and the shared EMPTY case get a fresh map, so the listener below is never
	 * attached to the shared EMPTY instance.
	 */
	@Override
	public void onCreate() {
		if (this.cache == null) {
			this.cache = new AudioCacheMap();
		} else if (this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}

		// Bridges map status changes to a STATUS_CHANGE broadcast and then to the external
		// listener. The loader receiver installs the same bridge on each newly loaded map.
		this.cache.setListener(new AudioCacheStore.CacheListener() {
			@Override
			public final void onStatusChanged(String uri, CacheItem.ItemStatus status) {
				AudioCacheService.this.broadcastStatusChange(uri, status);
				if (AudioCacheService.this.listener != null) {
					AudioCacheService.this.listener.onStatusChanged(uri, status);
				}

			}
		});
		// Each receiver is registered with the app's broadcast permission, so only senders holding
		// that permission reach it. A receiver that already exists is not registered again.
		IntentFilter filter;
		if (this.downloaderReceiver == null) {
			filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.oblaro.inc.lagu.natal.popular.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.oblaro.inc.lagu.natal.popular.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.oblaro.inc.lagu.natal.popular.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.registerReceiver(this.downloaderReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
			}
		}

		if (this.saverReceiver == null) {
			filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.oblaro.inc.lagu.natal.popular.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.oblaro.inc.lagu.natal.popular.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.registerReceiver(this.saverReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
				// Registering the saver receiver resets the save state; the loader block below
				// does the same for the load state.
				this.saving = false;
				this.savingFile = "";
			}
		}

		if (this.loaderReceiver == null) {
			filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.oblaro.inc.lagu.natal.popular.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.oblaro.inc.lagu.natal.popular.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.registerReceiver(this.loaderReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
				this.loading = false;
				this.loadingFile = "";
			}
		}

	}

	/**
	 * The receivers are unregistered before the final save, so the saver's reply to that save is
	 * not handled here. savingFile is cleared first, which keeps saveCache's duplicate check from
	 * skipping the save. Nothing is saved when no file was ever loaded.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFile = "";
		}

		if (this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFile = "";
		}

		this.saveCache(this.loadedFile);
		if (this.cache != null) {
			this.cache.setListener(null);
		}

		// With the map gone, the store methods return their empty defaults.
		this.cache = null;
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM do nothing beyond keeping the service
	 * started. SAVE_CACHE and LOAD_CACHE fall back to the default file name when FILENAME is
	 * missing or empty. START_NOT_STICKY means the system does not recreate the service after
	 * killing it, unless start intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		String action = i.getAction();
		if (action.equals("com.oblaro.inc.lagu.natal.popular.AudioCache.action.START")) {
			;
		} else if (action.equals("com.oblaro.inc.lagu.natal.popular.AudioCache.action.SAVE_CACHE")) {
			String saveFileName = i.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME");
			if (saveFileName == null || saveFileName.length() == 0) {
				saveFileName = "com.oblaro.inc.lagu.natal.popular_cache.dat";
			}

			this.saveCache(saveFileName);
		} else if (action.equals("com.oblaro.inc.lagu.natal.popular.AudioCache.action.LOAD_CACHE")) {
			String loadFileName = i.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME");
			if (loadFileName == null || loadFileName.length() == 0) {
				loadFileName = "com.oblaro.inc.lagu.natal.popular_cache.dat";
			}

			this.loadCache(loadFileName);
		} else if (action.equals("com.oblaro.inc.lagu.natal.popular.AudioCache.action.SET_ITEM")) {
			;
		} else {
			if (action.equals("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD")) {
				String downloadUri = i.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI");
				boolean overwrite = i.getBooleanExtra("com.oblaro.inc.lagu.natal.popular.extra.OVERWRITE", false);
				boolean autoplay = i.getBooleanExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", false);
				this.download(downloadUri, overwrite, autoplay);
			} else if (action.equals("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DELETE")) {
				String deleteUri = i.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI");
				this.deleteItem(deleteUri);
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again after all of them have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Accepts loader replies only for the name in loadingFile, so results of superseded loads are
	 * dropped. Every outcome it handles clears the loading state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName;
			if ("com.oblaro.inc.lagu.natal.popular.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				fileName = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.loadedFile = fileName;
					// The parcelled map replaces the current one outright, so the items and
					// statuses held before are discarded. The listener bridge therefore has to be
					// set again on the new object.
					AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.oblaro.inc.lagu.natal.popular.extra.AUDIO_CACHE");
					if (fileName.equals(AudioCacheService.this.pendingFile)) {
						AudioCacheService.this.pendingFile = "";
					}

					AudioCacheService.this.cache.setListener(new AudioCacheStore.CacheListener() {
						@Override
						public final void onStatusChanged(String uri, CacheItem.ItemStatus status) {
							AudioCacheService.this.broadcastStatusChange(uri, status);
							if (AudioCacheService.this.listener != null) {
								AudioCacheService.this.listener.onStatusChanged(uri, status);
							}

						}
					});
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.oblaro.inc.lagu.natal.popular.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory("android.intent.category.DEFAULT");
					loadedIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME", fileName);
					AudioCacheService.this.sendBroadcast(loadedIntent);
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFile = "";
				}
			} else if ("com.oblaro.inc.lagu.natal.popular.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFile = "";
				}
			} else if ("com.oblaro.inc.lagu.natal.popular.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFile = "";
				}
			}

		}
	}

	/**
	 * Handles saver replies only for savingFile. After any outcome, whether saved, cancelled or
	 * error, a pending file is loaded, so a failed save does not block a requested switch.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName;
			if ("com.oblaro.inc.lagu.natal.popular.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				fileName = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.oblaro.inc.lagu.natal.popular.AudioCache.broadcast.SAVED");
					savedIntent.addCategory("android.intent.category.DEFAULT");
					savedIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME", fileName);
					AudioCacheService.this.sendBroadcast(savedIntent);
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFile = "";
					// loadCache clears pendingFile itself when the names match; the reset after it
					// also covers the case where loadCache skipped the request.
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			} else if ("com.oblaro.inc.lagu.natal.popular.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				fileName = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			} else if ("com.oblaro.inc.lagu.natal.popular.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				fileName = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFile = "";
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}

		}
	}

	/**
	 * Maps downloader broadcasts onto item status and re-broadcasts them as AudioCache actions.
	 * Replies for a uri missing from the current map, such as after a cache switch, are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String uri;
			// DOWNLOADING is tested in its own if statement. The chain below checks the action
			// again, so one broadcast matches at most one branch.
			if ("com.oblaro.inc.lagu.natal.popular.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				uri = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.hasItem(uri)) {
					String toPath = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.TO_PATH");
					AudioCacheService.this.cache.setStatus(uri, CacheItem.ItemStatus.DOWNLOADING);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.oblaro.inc.lagu.natal.popular.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory("android.intent.category.DEFAULT");
					downloadingIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", uri);
					downloadingIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TO_PATH", toPath);
					AudioCacheService.this.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.oblaro.inc.lagu.natal.popular.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				uri = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.hasItem(uri)) {
					String toPath = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.TO_PATH");
					AudioCacheService.this.cache.setDownloaded(uri, true);
					AudioCacheService.this.cache.setStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
					// The AUTOPLAY value given with the download request comes back from the
					// downloader and is forwarded unchanged.
					boolean autoplay = intent.getBooleanExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", false);
					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.oblaro.inc.lagu.natal.popular.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory("android.intent.category.DEFAULT");
					downloadedIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", uri);
					downloadedIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TO_PATH", toPath);
					downloadedIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", autoplay);
					AudioCacheService.this.sendBroadcast(downloadedIntent);
				}
			} else if ("com.oblaro.inc.lagu.natal.popular.FileDownloader.broadcast.CANCELLED".equals(action)) {
				uri = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.hasItem(uri)) {
					AudioCacheService.this.cache.setStatus(uri, CacheItem.ItemStatus.CANCELLED);
				}
			} else if ("com.oblaro.inc.lagu.natal.popular.FileDownloader.broadcast.ERROR".equals(action)) {
				uri = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.hasItem(uri)) {
					AudioCacheService.this.cache.setStatus(uri, CacheItem.ItemStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.ERROR_MESSAGE");
					// A message from the downloader is forwarded together with the uri. Without
					// one, only the generic error with an empty FILE extra is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.oblaro.inc.lagu.natal.popular.AudioCache.broadcast.ERROR");
						errorIntent.addCategory("android.intent.category.DEFAULT");
						errorIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FILE", uri);
						AudioCacheService.this.sendBroadcast(errorIntent);
					} else {
						AudioCacheService.this.broadcastError();
					}
				}
			}

		}
	}
}
