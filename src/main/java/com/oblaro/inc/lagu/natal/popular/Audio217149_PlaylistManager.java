package com.oblaro.inc.lagu.natal.popular;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronous playlist manager service. It manages saving to and loading from files as well as expanding a loaded playlist. It sends broadcasts back to
 * the activity when events occur.
 *
 */
public class Audio217149_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance of the service. It holds the last playlist loaded or expanded, and
	 * the expand and save actions work on it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio217149_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// Preferences file and key in which the status is stored.
	private static final String PREFS_NAME = "com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager";
	/**
	 * The status is stored under this key as an enum constant name. readStatus parses it back with
	 * valueOf, so a stored name must still match a PlaylistStatus constant.
	 */
	private static final String PREFS_KEY = "STATUS";

	// Actions defined by PlaylistManager.
	// The following actions deal with playlists.
	public static final String ACTION_LOAD_PLAYLIST =
		"com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST =
		"com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST =
		"com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST_OPERATION =
		"com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.action.CANCEL";
	

	
	// The following extras deal with playlists.
	public static final String EXTRA_FILENAME =
		"com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME";	
	public static final String EXTRA_FILES_RES_ID =
		"com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// The following extras are used to return status and data back to the activity.
	// The following extras deal with playlists.
	public static final String EXTRA_PLAYLIST_ID =
		"com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		"com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.STATUS";

	// Broadcasts
	// The following broadcasts deal with playlists.
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
		"com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.ERROR";

	/**
	 * This field and those below are volatile because onStartCommand and onDestroy run on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this flag. Once set, it stays true for this instance, so every
	 * later load or expand handled by it is reported as cancelled.
	 */
	private volatile boolean cancelled;


	public Audio217149_PlaylistManager() {
		super("Audio217149_PlaylistManager");
	}
	
	/**
	 * Loads a playlist from a file that was previously saved.
	 *
	 * @param maxAgeMillisecs Files older than this age will be reported as STALE.
	 *
	 * @return the loaded playlist, or null if none was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		long currentTime;

		// Kept in a field so that onStartCommand and onDestroy can cancel a load that is still
		// running.
		storage = new Playlist.PlaylistFile();
		if (storage != null) {
			try {           	
				// The time is taken before the load, so the age is measured from when the load
				// started.
				currentTime = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled load sets no status here, so the status stays LOADING. A failed
				// load is ERROR_LOADING. Both return null.
				if (storage.isCancelled()) {
					// Nothing to return.
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long fileAge;
					// Note: It is possible that fileAge may be negative.
					fileAge = currentTime - storage.lastModified;
					// Example with the default 86,400,000 ms: a file saved 25 hours ago has
					// fileAge 90,000,000, which is too old, so it is STALE. A negative age counts
					// as stale too.
					if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) { // Note: if maxAgeMillisecs is not positive skip this test.
						// File is too old, report so.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist was successfully loaded.
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfExcept) {
				// FileNotFoundException is a subclass of IOException, so it must be caught before
				// the general case.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioExcept) {
				ioExcept.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null covers stale, not found, error, failed and cancelled. The status tells which one.
		return playlist;
	}

	/**
	 * Reads the playlist status from the preferences.
	 * 
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		
		SharedPreferences settings;
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		
		settings = c.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored string is not a constant
				// name.
				returnStatus = PlaylistStatus.valueOf(settings.getString(PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return returnStatus;
	}

	/**
	 * These checks read the persisted status, not the field. A status written before the process
	 * died stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus psStatus = readStatus(c);
		return ((psStatus == PlaylistStatus.LOADING) || (psStatus == PlaylistStatus.EXPANDING));		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus psStatus = readStatus(c);
		return ((psStatus == PlaylistStatus.SAVING) || (psStatus == PlaylistStatus.EXPANDING));		
	}
	
	/**
	 * Saves a playlist and broadcasts the outcome. A null playlist or an empty filename is reported as an error.
	 * 
	 * @param filename   name of file to save in internal storage
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// setStatus must run first because broadcastError sends this.status.
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);		
		// Replacing storage means a cancel request now targets this save.
		storage = new Playlist.PlaylistFile(playlist);
		if (storage != null) {
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saveIntent);
				return;
			} catch (IOException ioExcept) {
				ioExcept.printStackTrace();
			}
		}
		// save failed.
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);
	}
	
	// Set status and save to preferences.
	private void setStatus(PlaylistStatus status) {
		
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		// The field is set first, so broadcasts carry the new status even if preferences cannot be
		// written. commit() writes synchronously, so readStatus sees the value right away.
		this.status = status;
		settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends an ERROR broadcast carrying the current status back to the caller.
	 */
	private void broadcastError(String filename, String id) {
		
		Intent intentError = new Intent();
		intentError.setAction(BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum name, so a receiver can parse it with valueOf.
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);
		}		
		if (id != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, id);
		}		
		sendBroadcast(intentError);
	}

	@Override
	public void onCreate() {		
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// During SAVING, destroy leaves the file operation running so the save can finish. A
		// cancel action still stops it.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // Tell any active loader to cancel.
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();  // Tell any active expander to cancel.
			}
		}
	    super.onDestroy();
	}

	/**
	 * Called on the worker thread for every Intent sent to this IntentService. Loads, expands or saves a playlist as the action asks
	 * and sends a broadcast with the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		String action;
		String filename;
		long maxAgeMillisecs;
		Playlist playlist;
		Playlist sourcePlaylist;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				//-------------------------------------------
				//   Handle LOADING of PLAYLISTS
				//-------------------------------------------
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000*60*60*24 = 86,400,000, which fits in an int. A value of zero or less turns
				// off the age check.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Default it to 1 day.
				if ((filename != null) && (!"".equals(filename))) {
					// A cancel flag or cancelled storage or expander from this or an earlier
					// intent turns even a successful load into CANCELLED_LOADING.
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Don't overwrite the last stored playlist if cancelled, or if storage 
					// and/or expander were cancelled.
					if (cancelled || 
						(((storage != null) && storage.isCancelled()) || 
						 ((expander != null) && expander.isCancelled()))) {
						// Playlist was cancelled, report so.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Send intent to calling routine indicating the successful load of a playlist.
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast so receivers can read
								// getCurrentPlaylist while handling it.
								Audio217149_PlaylistManager.currentPlaylist = playlist; // Remember this so we don't have to load it again.
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							// Playlist was not loaded, report why.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status holds STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				//-------------------------------------------
				//   Handle EXPANDING of PLAYLISTS
				//-------------------------------------------
				setStatus(PlaylistStatus.EXPANDING);
				String loadedPlaylistID;
				int filepathsResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				boolean saveAfterExpanding;

				// Expanding needs a playlist that was loaded or expanded earlier. Without one, it
				// fails with no playlist id.
				sourcePlaylist = Audio217149_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					loadedPlaylistID = sourcePlaylist.id;
					filepathsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename does not, so
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Read once, so a cancel that comes while expanding is reported only below.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
					} else {
						// NOTE: A sourcePlaylist must exist.
						playlist = null;
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field so a cancel request can reach it while
								// expand runs.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (expander != null) {
									// All four res-id extras must name string-array resources. A
									// missing extra defaults to 0, which getStringArray rejects
									// with Resources.NotFoundException.
									String[] filepathsArray = res.getStringArray(filepathsResId);
									String[] titlesArray = res.getStringArray(titlesResId);										
									String[] descriptionsArray = res.getStringArray(descriptionsResId);
									String[] trackTypesArray = res.getStringArray(trackTypesResId);
									// Hand the playlist's settings over to the expander.
									expander.filename = sourcePlaylist.filename;
									expander.chunkSize = sourcePlaylist.chunkSize;
									expander.encoding = sourcePlaylist.encoding;
									expander.options = sourcePlaylist.options;
									// Runs synchronously on the worker thread. Cancelling it comes
									// from onStartCommand.
									playlist = expander.expand(filepathsArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
					// Cancellation takes priority even when expand returned a playlist.
					if (cancelledBeforeExpanding) {
						// Reported above, before expanding.
					} else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistID);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								// Send intent to calling routine indicating successful expansion of a playlist.
								Intent expandedIntent = new Intent(); 
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT); 

								// Stored before the broadcast so receivers see the expanded
								// playlist.
								Audio217149_PlaylistManager.currentPlaylist = playlist; // Remember this so we don't have to expand it again.
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
								sendBroadcast(expandedIntent); 
							}
							// Saving changes the status to SAVING and then SAVED or ERROR_SAVING,
							// so after this the status is no longer EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}					

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				//-------------------------------------------
				//   Handle SAVING of PLAYLISTS
				//-------------------------------------------				
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist. If none exists, the result is ERROR_SAVING.
				savePlaylist(Audio217149_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action)) {
				//-------------------------------------------
				//   Handle CANCELLING OPERATIONS
				//-------------------------------------------				
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action;

		/*
		 * IntentService queues every intent for onHandleIntent(), so a cancel request would only be seen there after the running
		 * operation finished. It is therefore handled here, as soon as it arrives.
		 */
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action)) {
				// Runs on the main thread as soon as the intent arrives, while onHandleIntent may
				// still be busy.
				cancelled = true;
				//-------------------------------------------
				//   Handle CANCELLING OPERATIONS
				//-------------------------------------------			
				if (storage != null) {
					// Cancel any PlaylistFile operation.
					storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				} 
				if (expander != null) {
					// Cancel any PlaylistExpander operation.
					expander.cancel();
				}
				// stopSelf triggers onDestroy. An IntentService then stops its worker loop, so
				// queued intents are not handled.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued. If it is handled, onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
