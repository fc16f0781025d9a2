/*
 * Runs playlist work as queued background requests: it loads a playlist file under an age limit,
 * expands the in-memory playlist from string-array resources, and saves it, reporting each outcome
 * through broadcasts. The loaded or expanded playlist sits in one static field shared by every
 * instance, and the expand and save actions read it, so they act on whatever the last load or
 * expand produced. Progress is kept in a status field and also written to shared preferences,
 * which the static query methods read from any context. A cancel request takes effect when it
 * arrives, not when its turn in the queue comes, by flagging the running loader or expander.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio217159_PlaylistManager extends IntentService {

	private static final String	PACKAGE_NAME	= "com.oblaro.inc.lagu.natal.popular";
	private static final String	CLASS_NAME		= "Audio217159";

	private static final String	PACKAGE_AND_CLASS_NAME	= PACKAGE_NAME + "."
															+ CLASS_NAME;

	/**
	 * Extras use the package name alone as a prefix, while actions and broadcasts also include the
	 * class name, so senders and receivers must build names from these same constants.
	 */
	private static final String	BROADCAST_BASENAME		= PACKAGE_AND_CLASS_NAME
															+ ".PlaylistManager.broadcast."

												,
			EXTRA_BASENAME = PACKAGE_NAME + ".PlaylistManager.extra."

	,
			ACTION_BASENAME = PACKAGE_AND_CLASS_NAME
					+ ".PlaylistManager.action.",
			EXTRA_PLAYLIST_ID = EXTRA_BASENAME + "PLAYLIST_ID",
			EXTRA_FILENAME = EXTRA_BASENAME + "FILENAME",
			EXTRA_STATUS = EXTRA_BASENAME + "STATUS",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_BASENAME + "MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = EXTRA_BASENAME + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_BASENAME + "TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASENAME
					+ "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASENAME + "TRACK_TYPES_RES_ID",
			ACTION_LOAD = ACTION_BASENAME + "LOAD",
			ACTION_EXPAND = ACTION_BASENAME + "EXPAND",
			ACTION_SAVE = ACTION_BASENAME + "SAVE",
			ACTION_CANCEL = ACTION_BASENAME + "CANCEL",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASENAME
					+ "SAVE_AFTER_EXPANDING";

	private static final String	PLAYLIST_LOADED_BROADCAST_ACTION	= BROADCAST_BASENAME
																				+ "PLAYLIST_LOADED",

	PLAYLIST_NOT_LOADED_BROADCAST_ACTION = BROADCAST_BASENAME
			+ "PLAYLIST_NOT_LOADED",

	PLAYLIST_EXPANDED_BROADCAST_ACTION = BROADCAST_BASENAME
			+ "PLAYLIST_EXPANDED",

	PLAYLIST_SAVED_BROADCAST_ACTION = BROADCAST_BASENAME + "PLAYLIST_SAVED",
			ERROR_BROADCAST_ACTION = BROADCAST_BASENAME + "ERROR";

	/**
	 * Set by a successful load or expand, or through the setter, and read by expand and save
	 * across requests.
	 */
	static private Playlist	loadedPlaylist	= null;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile		loader		= null;

	private volatile Playlist.PlaylistExpander	expander	= null;

	/**
	 * The last status set by this instance; broadcasts report it as the reason for a failure,
	 * while getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus			status		= PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request and never cleared in this instance, so each later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean				cancelled	= false;

	public Audio217159_PlaylistManager() {
		super("Audio217159_PlaylistManager");
	}

	/**
	 * Returns null on a stale, missing, unreadable, cancelled or failed file. If the loader was
	 * cancelled, the status stays as it was, normally LOADING; a failed load is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String p_filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before loading. A maxAgeMillis of zero or less accepts any
				// age, and a negative age (a modification time later than now) counts as stale.
				// Example: with the default one-day limit, a file modified 25 hours ago gives an
				// age of 90,000,000 ms, which is over 86,400,000, so the status is STALE and the
				// result is null.
				long now = System.currentTimeMillis();
				loader.load(this, p_filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.lastModified;
					if (maxAgeMillis <= 0L
							|| (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any component can query the status persisted by setStatus without the service running; the
	 * result is UNKNOWN until something is stored. valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				PACKAGE_AND_CLASS_NAME + ".PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			currentStatus = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	/**
	 * EXPANDING counts as both saving and loading, so callers of either check see an expand as
	 * busy.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist or an empty or missing name fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new file object that becomes the current loader. Success stores
	 * SAVED and broadcasts the filename; an IOException stores ERROR_SAVING and sends an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String p_filename) {
		if (playlist == null
				|| p_filename == null || "".equals(p_filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(p_filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, p_filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntentSaved = new Intent();
					broadcastIntentSaved.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					broadcastIntentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntentSaved.putExtra(EXTRA_FILENAME, p_filename);
					sendBroadcast(broadcastIntentSaved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(p_filename, null);
				}
			}
		}
	}

	/**
	 * The field is updated first, because broadcasts read it. The name is then persisted with a
	 * synchronous commit, so getStatus elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PACKAGE_AND_CLASS_NAME
				+ ".PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}

	/**
	 * The status is sent as the reason, so setStatus must run before this is called; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String p_filename, String playlistId) {
		Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (p_filename != null) {
			broadcastErrorIntent.putExtra(EXTRA_FILENAME, p_filename);
		}
		if (playlistId != null) {
			broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastErrorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread for every start request, before the request is queued for
	 * onHandleIntent. A cancel therefore reaches the running loader or expander at once instead of
	 * waiting behind it. The cancel intent is still passed on and later reaches onHandleIntent,
	 * which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status becomes LOADING before the filename is checked, so an empty name goes
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String p_filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								24L * 60L * 60L * 1000L);
				Playlist playlist = null;
				if (p_filename == null || "".equals(p_filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(p_filename, null);
				} else {
					playlist = loadPlaylist(p_filename, maxAgeMillis);
					// A cancel flag on the service, the loader or an existing expander turns the
					// result into CANCELLED_LOADING even if a playlist was read, and the static
					// playlist is then left unchanged.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntentLoaded = new Intent();
								broadcastIntentLoaded.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								broadcastIntentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, so receivers can fetch the playlist
								// through getLoadedPlaylist.
								loadedPlaylist = playlist;
								broadcastIntentLoaded.putExtra(EXTRA_FILENAME,
										p_filename);
								sendBroadcast(broadcastIntentLoaded);
							}
						} else {
							Intent broadcastIntentNotLoaded = new Intent();
							broadcastIntentNotLoaded
									.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							broadcastIntentNotLoaded
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING if the loader was cancelled.
							broadcastIntentNotLoaded.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntentNotLoaded.putExtra(EXTRA_FILENAME,
									p_filename);
							sendBroadcast(broadcastIntentNotLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(p_filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist left by the last load or expand; if there is none, the
				// request ends as ERROR_EXPANDING before any extras are read.
				Playlist emptyPlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (emptyPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistID = emptyPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent; the four string
					// arrays are looked up by these ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String p_filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not the empty string, so with the save flag set
					// a null name still leads to savePlaylist, which then stores ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(p_filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// Read once, so a cancel that comes while expanding is reported only below.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, emptyPlaylist.id);
					} else if (emptyPlaylist != null) {
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						Resources resources = getResources();
						if (resources != null) {
							// A new expander is made for each request and kept in the field so a
							// cancel that arrives meanwhile can reach it. It copies id, name,
							// description, author, category and icon from the loaded playlist and
							// builds a new playlist from the four arrays.
							expander = new Playlist.PlaylistExpander(
									emptyPlaylist.id, emptyPlaylist.name);
							if (expander != null) {
								files = resources
										.getStringArray(filesResId);
								titles = resources
										.getStringArray(titlesResId);
								descriptions = resources
										.getStringArray(descriptionsResId);
								trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.description = emptyPlaylist.description;
								expander.author = emptyPlaylist.author;
								expander.category = emptyPlaylist.category;
								expander.icon = emptyPlaylist.icon;
								expandedPlaylist = (expander.expand(files, titles,
										descriptions, trackTypes)).build();
							}
						}
					}
					if (cancelledBeforeExpanding) {
						// Reported above, before expanding.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntentExpanded = new Intent();
							broadcastIntentExpanded.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcastIntentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before saving, so receivers and
							// any later SAVE see the expanded form.
							loadedPlaylist = expandedPlaylist;
							broadcastIntentExpanded.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(broadcastIntentExpanded);
						}
						// Saving runs within this same request, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, p_filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String p_filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; if nothing has been loaded this ends as
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, p_filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is flagged as cancelled unless the status is
		// SAVING; a pending or running expander is cancelled as well.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
