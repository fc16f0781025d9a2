/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. Progress is kept in the
 * volatile status field and also stored in shared preferences by setStatus, so the static
 * readStatus, isLoading, isSaving and isExpanding helpers can query it from any ContextWrapper
 * without a service instance. The static currentPlaylist holds the last loaded or expanded
 * playlist; EXPAND reads it as input and SAVE writes it, so either needs a prior LOAD, EXPAND or
 * setCurrentPlaylist. A CANCEL intent is handled on the main thread in onStartCommand, which marks
 * the active loader or expander cancelled while the worker is still busy.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217155_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ERROR = "com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_NOT_LOADED = "com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED = "com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = "com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used when a LOAD intent carries no max-age extra; any value of 0 or less turns the staleness
	 * check in loadPlaylist off, so a loaded file is always treated as fresh.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private static final String PREF_FILE = "com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist is kept after the IntentService stops itself once its queue is
	 * empty, and is shared with the static accessors.
	 */
	private static Playlist currentPlaylist;

	public Audio217155_PlaylistManager() {
		super("Audio217155_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; cancelled, failed, stale and
	 * missing files all return null, and status records the reason, except after a cancel, which
	 * leaves status at LOADING for onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// task was cancelled
				}
				else if (loader.isFailed()) {
					// file was not successfully loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Example: with a one-day limit of 86,400,000 ms and a file modified
					// 90,000,000 ms before now, the age exceeds the limit, so the result is STALE
					// and null; a negative age (modified time after now) is also stale.
					long ageMillis = now - loader.lastModified;
					if (maxAgeMsecs > 0L && (ageMillis < 0L || ageMillis > maxAgeMsecs)) {
						// playlist was loaded, cached version is stale
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// playlist was loaded, cached version is still fresh
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; the stored text is turned back with
	 * Enum.valueOf, so it must be a PlaylistStatus name, which setStatus always writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once; on both that path and an
	 * IOException the status becomes ERROR_SAVING and an error broadcast carries the filename.
	 * Only a completed save sends BROADCAST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean fail = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio217155_PlaylistManager.BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio217155_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);

				}
				catch (IOException e) {
					e.printStackTrace();
					fail = true;
				}
			}
		}
		else {
			fail = true;
		}
		if (fail) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * Uses commit rather than apply, so the value is written before this returns and a readStatus
	 * right after sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio217155_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio217155_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while status is SAVING, so shutdown leaves a save
		// running; an expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// a save in progress is not interrupted
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The max age is only read here; a missing or empty filename skips loading and
				// reports ERROR_LOADING.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation can come from the CANCEL flag, from the loader's own state, or
					// from an expander left by an earlier EXPAND on this instance.
					boolean isCancelled = cancelled;
					if (!isCancelled && loader != null && loader.isCancelled()) {
						isCancelled = true;
					}
					else if (!isCancelled && expander != null && expander.isCancelled()) {
						isCancelled = true;
					}

					if (isCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio217155_PlaylistManager.BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so a receiver that
							// calls getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio217155_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio217155_PlaylistManager.BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status from loadPlaylist, such as STALE or NOT_FOUND, so a
						// receiver can tell why nothing was loaded.
						broadcastIntent.putExtra(Audio217155_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio217155_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local, so a setCurrentPlaylist call during expansion does not
				// change the input.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					final String playlistId = inputPlaylist.id;
					// All four resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so each must be
					// supplied.
					final int filesResId = intent.getIntExtra(Audio217155_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio217155_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio217155_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio217155_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Read once, so a cancel that comes while expanding is reported only below.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (inputPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = inputPlaylist.author;
								expander.imageUrl = inputPlaylist.imageUrl;
								expander.description = inputPlaylist.description;
								expander.artwork = inputPlaylist.artwork;
								// The expander copies the input playlist's metadata and builds
								// tracks from the four string arrays read above.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (cancelledBeforeExpanding) {
						// Reported above, before expanding.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio217155_PlaylistManager.BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio217155_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs only after the EXPANDED broadcast, so status then moves on
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Without a current playlist there is no id to report, so both extras are left
					// out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				// Status is set here even when savePlaylist then rejects the arguments and
				// switches it to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still in a long load or expand instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and reaches onHandleIntent later, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
