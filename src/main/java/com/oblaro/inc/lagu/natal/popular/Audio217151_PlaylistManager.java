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

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results through broadcasts.
 */
public class Audio217151_PlaylistManager extends IntentService {
	/**
	 * A reference to the currently loaded/expanded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * A reference to the playlist loader used by this manager.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * A reference to the playlist expander used by this manager.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Flag indicating whether this manager's playlist loader or expander was cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The current status of this manager's playlist loader or expander.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio217151_PlaylistManager() {
		// Starting at UNKNOWN keeps status non-null for the comparison in onDestroy and for
		// status.name() in the broadcasts.
		super("Audio217151_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns a reference to the currently loaded or expanded playlist.
	 * 
	 * @return The currently loaded or expanded playlist, or null if no playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is held in a static field, so it outlives any one service instance for as
		// long as the process lives.
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from the given file.
	 * 
	 * @param filename the filename of the file containing the playlist.
	 * @param maxAgeMilliSecs the maximum accepted age of the file; 0 or less accepts any age.
	 * @return The loaded playlist, or null if it could not be loaded or was too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before opening. Example: with maxAgeMilliSecs 86400000 and a
				// file modified 90000000 ms earlier, age exceeds the limit and the result is
				// STALE.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				// If the loader is cancelled, no status is set and null is returned, so the
				// caller's LOADING status stays in place. A failed load is ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = (now - playlistLoader.lastModified);
					// A negative age means the file time lies in the future; it counts as stale
					// only when an age limit is set.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of the IOException catch because
				// FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status of the most recent attempt to perform an operation on the current
	 * playlist.
	 * 
	 * @param contextWrapper the Context used to access the shared prefs.
	 * @return The playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		// Status lives in shared prefs so other components can query it through these static
		// methods without holding the service.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PrefsKeys.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		String statusName;
		
		if ((sharedPrefs != null) && sharedPrefs.contains(PrefsKeys.PLAYLIST_STATUS)) {
			statusName = sharedPrefs.getString(PrefsKeys.PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored name must match a current PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException.
			s = PlaylistStatus.valueOf(statusName);
		}
		
		return s;
	}

	/**
	 * Sets the current playlist. May be used to (re)set the current playlist to null.
	 * 
	 * @param playlist the current playlist or null if no current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to a file.
	 * 
	 * @param playlist the Playlist to save.
	 * @param filename the filename to use for saving the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails without writing; the error broadcast
		// may carry no filename.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Assigning the field lets onStartCommand reach this loader, while onDestroy leaves it
			// alone because the status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction(Broadcasts.PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(PlaylistManagerExtras.FILENAME, filename);
					sendBroadcast(i);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets the status of the most recent attempt to perform an operation on the current
	 * playlist and writes it to the shared prefs.
	 * 
	 * @param status the playlist status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences(PrefsKeys.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			
			if (editor != null) {
				// commit() writes synchronously, so a receiver of the broadcast sent right after
				// can already read the new status.
				editor.putString(PrefsKeys.PLAYLIST_STATUS, status.name());
				editor.commit(); // data that needs to be async saved should use apply() instead 
			}
		}
	}
	
	/**
	 * Broadcasts an error during a playlist operation.
	 * 
	 * @param filename the filename involved in the operation, or null.
	 * @param playlistId the id of the playlist involved in the operation, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Broadcasts.ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever the last setStatus stored, so callers set the status
		// before calling this.
		i.putExtra(PlaylistManagerExtras.STATUS, status.name());
		if (filename != null) {
			i.putExtra(PlaylistManagerExtras.FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(PlaylistManagerExtras.PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * Returns whether a playlist is currently being expanded.
	 * 
	 * @param contextWrapper the Context used to access the shared prefs.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether a playlist is currently being expanded or loaded.
	 * 
	 * @param contextWrapper the Context used to access the shared prefs.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns whether a playlist is currently being saved or expanded.
	 * 
	 * @param contextWrapper the Context used to access the shared prefs.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
    public void onCreate() {
		super.onCreate();
    }

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
    public void onDestroy() {
    	// A save in progress is left to finish on destroy; only a running or loading loader is
    	// cancelled.
    	if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled regardless of status.
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        
        if (intent != null) {
        	action = intent.getAction();
        	
        	if (Actions.PLAYLIST_LOAD.equals(action)) {
        		Playlist playlist = null;

        		// Set first so isLoadingOrExpanding reports true for the whole load.
        		setStatus(PlaylistStatus.LOADING);
        		
        		String filename = intent.getStringExtra(PlaylistManagerExtras.FILENAME);
        		// defaults to one day
        		long maxAgeMilliSecs = intent.getLongExtra(PlaylistManagerExtras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        		if ((filename != null) && !"".equals(filename)) {
	        		playlist = loadPlaylist(filename, maxAgeMilliSecs);
	        		// The flag is set by CANCEL in onStartCommand. A cancel takes precedence, so a
	        		// playlist that was read is discarded.
	        		if (cancelled || 
	        				((playlistLoader != null) && playlistLoader.isCancelled()) || 
	        				((playlistExpander != null) && playlistExpander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		} else if (playlist != null) {
	        			if (playlist != null) {
	        				Intent i = new Intent();
	        				i.setAction(Broadcasts.PLAYLIST_LOADED);
	        				i.addCategory(Intent.CATEGORY_DEFAULT);
	        				// The current playlist is replaced only by a load that succeeded and
	        				// was not cancelled.
	        				currentPlaylist = playlist;
	        				i.putExtra(PlaylistManagerExtras.FILENAME, filename);
	        				sendBroadcast(i);
	        			}
	        		} else {
	        			// The status extra is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
	        			// loader was cancelled before reading.
	        			Intent i = new Intent();
	        			i.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
	        			i.addCategory(Intent.CATEGORY_DEFAULT);
	        			i.putExtra(PlaylistManagerExtras.STATUS, status.name());
	        			i.putExtra(PlaylistManagerExtras.FILENAME, filename);
	        			sendBroadcast(i);
	        		}
        		} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        	} else if (Actions.PLAYLIST_EXPAND.equals(action)) {
        		Playlist playlist = null;
        		
        		setStatus(PlaylistStatus.EXPANDING);

        		// This snapshot of the static field keeps a concurrent setCurrentPlaylist from
        		// changing the source during expansion.
        		Playlist sourcePlaylist = currentPlaylist;
        		if (sourcePlaylist != null) {
        			String originalPlaylistId = sourcePlaylist.id;
        			// All four ids must be supplied: 0 is not a valid resource id, and
        			// getStringArray throws Resources.NotFoundException for it.
        			int filesResId = intent.getIntExtra(PlaylistManagerExtras.FILES_RES_ID, 0);
        			int titlesResId = intent.getIntExtra(PlaylistManagerExtras.TITLES_RES_ID, 0);
        			int descriptionsResId = intent.getIntExtra(PlaylistManagerExtras.DESCRIPTIONS_RES_ID, 0);
        			int trackTypesResId = intent.getIntExtra(PlaylistManagerExtras.TRACK_TYPES_RES_ID, 0);

        			String filename = intent.getStringExtra(PlaylistManagerExtras.FILENAME);
        			boolean saveAfterExpanding = false;
        			// An empty filename disables saving. A null filename still reads the flag, and
        			// savePlaylist then rejects it with ERROR_SAVING.
        			if (!"".equals(filename)) {
        				saveAfterExpanding = intent.getBooleanExtra(PlaylistManagerExtras.SAVE_AFTER_EXPANDING, false);
        			}
        			String[] files;
        			Resources resources;
        			// Read once, so a cancel that comes while expanding is reported only below.
        			final boolean cancelledBeforeExpanding = cancelled;
        			if (cancelledBeforeExpanding) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, sourcePlaylist.id);
        			} else if (sourcePlaylist != null) {
    					resources = getResources();
    					if (resources != null) {
    						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
    						if (playlistExpander != null) {
    							files = resources.getStringArray(filesResId);
    							String titles[] = 
    								resources.getStringArray(titlesResId);
    							String descriptions[] = 
    								resources.getStringArray(descriptionsResId);
    							String trackTypes[] = 
    								resources.getStringArray(trackTypesResId);
    							// Metadata is copied before expanding so the built playlist keeps
    							// the source's description, album, artist and year.
    							playlistExpander.description = sourcePlaylist.description;
    							playlistExpander.album = sourcePlaylist.album;
    							playlistExpander.artist = sourcePlaylist.artist;
    							playlistExpander.year = sourcePlaylist.year;
    							playlist = playlistExpander
    								.expand(files, titles, descriptions, trackTypes).build();
    						}
    					}
        			} 
        			// Cancellation is checked after expansion, and a cancelled result is discarded
        			// without replacing currentPlaylist.
        			if (cancelledBeforeExpanding) {
        				// Reported above, before expanding.
        			} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, originalPlaylistId);
        			} else if (playlist != null) {
        				// EXPANDED is broadcast before any save; savePlaylist then moves the
        				// status on to SAVED or ERROR_SAVING.
        				setStatus(PlaylistStatus.EXPANDED);
        				
        				if (playlist != null) {
        					Intent i = new Intent();
        					i.setAction(Broadcasts.PLAYLIST_EXPANDED);
        					i.addCategory(Intent.CATEGORY_DEFAULT);
        					currentPlaylist = playlist;
        					i.putExtra(PlaylistManagerExtras.PLAYLIST_ID, playlist.id);
        					sendBroadcast(i);
        				}

        				if (saveAfterExpanding) {
        					savePlaylist(playlist, filename);
        				}
        			} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, originalPlaylistId);
        			}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}

        	} else if (Actions.PLAYLIST_SAVE.equals(action)) {
        		// Set before reading the extras; savePlaylist sets SAVING again, or ERROR_SAVING
        		// on bad input.
        		setStatus(PlaylistStatus.SAVING);

        		String filename = intent.getStringExtra(PlaylistManagerExtras.FILENAME);

        		savePlaylist(currentPlaylist, filename);
        	} else if (Actions.CANCEL.equals(action)) {
        		// cancelling is handled in onStartCommand
        	}
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	String action;
    	
		if (intent != null) {
			action = intent.getAction();
			
			// Cancel is handled here because IntentService runs intents one by one on its worker
			// thread, so a queued CANCEL would only run after the job it should stop.
			if (Actions.CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// onDestroy then cancels whatever loader or expander is still active.
				stopSelf();
			}
		}
		
		// CANCEL is still queued by super and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Constants related to the Actions handled by the PlaylistManager.
     */
	static class Actions {
		final static String PLAYLIST_LOAD = "com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.action.LOAD";
		final static String PLAYLIST_EXPAND = "com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.action.EXPAND";
		final static String PLAYLIST_SAVE = "com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.action.SAVE";
		final static String CANCEL = "com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.action.CANCEL";
	}

	/**
     * Constants related to the Extras in the Intents the PlaylistManager responds to and sends.
     */
	static class PlaylistManagerExtras {
		final static String FILES_RES_ID = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILES_RES_ID";
		final static String TITLES_RES_ID = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TITLES_RES_ID";
		final static String DESCRIPTIONS_RES_ID = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		final static String TRACK_TYPES_RES_ID = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		final static String FILENAME = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME";
		final static String STATUS = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.STATUS";
		final static String PLAYLIST_ID = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.PLAYLIST_ID";
		final static String SAVE_AFTER_EXPANDING = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		final static String MAX_AGE_MILLISECS = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}

	/**
     * Constants related to the Broadcasts sent by the PlaylistManager.
     */
	static class Broadcasts {
		final static String PLAYLIST_LOADED = "com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.PLAYLIST_LOADED";
		final static String PLAYLIST_NOT_LOADED = "com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		final static String PLAYLIST_EXPANDED = "com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		final static String PLAYLIST_SAVED = "com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.PLAYLIST_SAVED";
		final static String ERROR = "com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.ERROR";
	}

	/**
     * Shared prefs name and keys used to persist the playlist status.
     */
	static class PrefsKeys {
		final static String SHARED_PREFS_NAME = "com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager";
		final static String PLAYLIST_STATUS = "STATUS";
	}

}
