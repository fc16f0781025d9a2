/*
 * Runs playlist jobs on a background worker thread: LOAD reads a stored playlist and checks its
 * age, EXPAND builds a larger playlist from string-array resources, and SAVE writes the current
 * playlist to a file. A CANCEL intent is handled on the main thread in onStartCommand, so it can
 * stop a job that is already running. Each step records its status in a field and in private
 * shared preferences, so other components can query it through the static helpers, and each
 * outcome is sent as a broadcast. The static currentPlaylist links the jobs: LOAD and EXPAND
 * replace it, while EXPAND and SAVE read it, so one of those must have set it first.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for loading, expanding and saving
 * {@link Playlist}s on demand by whatever starts it, but running them in a
 * background thread.
 * <p/>
 * The current status is kept in the shared preferences and reported through
 * broadcasts.
 */
public class Audio217152_PlaylistManager extends IntentService {

	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread by onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader or saver, replaced on each load and save, so that a cancel or
	 * onDestroy can reach the one in progress.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value passed to setStatus and is sent as the STATUS extra in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single run of the service and can be read or replaced by other
	 * classes through the accessors below.
	 */
	private static Playlist currentPlaylist;

	public Audio217152_PlaylistManager() {
		super("Audio217152_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist newPlaylist ) {
		currentPlaylist = newPlaylist;
	}

	static boolean isExpanding( ContextWrapper ctxt ) {
		return ( PlaylistStatus.EXPANDING == getStatus( ctxt ) );
	}

	static boolean isLoading( ContextWrapper ctxt ) {
		PlaylistStatus status = getStatus( ctxt );
		// EXPANDING counts as loading here and as saving in isSaving.
		return ( PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status );
	}

	static boolean isSaving( ContextWrapper ctxt ) {
		PlaylistStatus status = getStatus( ctxt );
		return ( PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status );
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, and otherwise the stored status. valueOf
	 * works because setStatus only ever stores an enum name().
	 */
	static PlaylistStatus getStatus( ContextWrapper ctxt ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences( "com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager",
				MODE_PRIVATE );
		if ( null != prefs ) {
			if ( prefs.contains( "STATUS" ) ) {
				status = PlaylistStatus.valueOf( prefs.getString( "STATUS",
						PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
		// queued job is still running.
		if ( null != intent ) {
			String action = intent.getAction();
			boolean isCancelAction = "com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.action.CANCEL".equals( action );
			if ( isCancelAction ) {
				cancelled = true;
				if ( null != playlistStore )
					playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if ( null != playlistExpander ) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on and queued. onHandleIntent then
		// ignores CANCEL.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled here, but not while the status is SAVING, so a save in progress is
		// left to finish.
		if ( PlaylistStatus.SAVING != status
				&& null != playlistStore && ( playlistStore.isRunning() || playlistStore.isPending() ) ) {
			playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ( null != playlistExpander && ( playlistExpander.isRunning() || playlistExpander.isPending() ) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME");
				// Defaults to one day. A value of zero or less turns off the age check in
				// loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel signal counts, including one that came in while the file was
					// being read.
					if (cancelled
							|| (null != playlistStore && playlistStore.isCancelled())
							|| (null != playlistExpander && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (null != playlist) {
							if (null != playlist) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is set before the broadcast, so receivers
								// can read it through getCurrentPlaylist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the store was cancelled without
							// an exception.
							notLoadedIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// A missing or empty filename fails straight away, without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME");
				// savePlaylist reports ERROR_SAVING if nothing has been loaded or expanded yet.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the shared playlist, so a replacement made during
				// expansion does not affect this job.
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				if (null != playlist) {
					final String originalId = playlist.id;
					final int filesResId = intent.getIntExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then reports ERROR_SAVING
					// instead of saving.
					final boolean persist = !"".equals(filename)
							&& intent.getBooleanExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Read once, so a cancel that comes while expanding is reported only below.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (null != playlist) {
						Resources res = getResources();
						if (null != res) {
							// Kept in the field so that a CANCEL or onDestroy can cancel it while
							// expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (null != playlistExpander) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(typesResId);
								// These fields come from the source playlist, so the built result
								// keeps its timestamp, media directory, summary and metadata.
								playlistExpander.timestamp = playlist.timestamp; // pass along
																		// the
																		// timestamp
								playlistExpander.mediaDir = playlist.mediaDir; // pass along
																		// the
																		// media
																		// dir
								playlistExpander.summary = playlist.summary; // pass along
																		// the
																		// summary
								playlistExpander.metadata = playlist.metadata;
								expanded = playlistExpander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					if (cancelledBeforeExpanding) {
						// Reported above, before expanding.
					} else if ((null != playlistExpander) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (null != expanded) {
						// On success the new playlist replaces the shared one before it is
						// announced. An optional save follows, so SAVING and then SAVED or
						// ERROR_SAVING come after EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						if (null != expanded) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandedIntent);
						}
						if (persist) {
							savePlaylist(expanded, filename);
						}
					} else {
						// The result is null, for example when getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					// There was no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Load a {@link Playlist}.
	 *
	 * @param filename
	 *            the filename of the stored playlist
	 * @param maxAgeMillisecs
	 *            the maximum acceptable age for a stored playlist
	 * @return a {@link Playlist} object or <code>null</code> if the stored
	 *         playlist could not be loaded or is too old
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFile();
		if ( null != playlistStore ) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long currentTime = System.currentTimeMillis();
				playlistStore.load( this, filename );
				// A cancelled load returns null and leaves the status as LOADING; a failed one is
				// ERROR_LOADING.
				if ( ! ( playlistStore.isCancelled() || playlistStore.isFailed() ) ) {
					long age = currentTime - playlistStore.lastModified;
					// With a one-day limit of 86400000 and a file modified two days ago, the age
					// is 172800000, which is over the limit, so the result is STALE and null is
					// returned. A negative age, from a timestamp in the future, is also treated as
					// STALE.
					if ( maxAgeMillisecs > 0 && ( ( age < 0 ) || ( age > maxAgeMillisecs ) ) ) {
						setStatus( PlaylistStatus.STALE );
					} else {
						// The playlist is only built from the store when the file is fresh or the
						// age check is off.
						playlist = playlistStore.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				} else if ( playlistStore.isFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch ( FileNotFoundException fnfe ) {
				// not to worry this just isn't there
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Save a {@link Playlist}.
	 *
	 * @param playlist
	 *            the {@link Playlist} to store
	 * @param filename
	 *            the filename for the stored version
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching storage.
		if ( null == playlist || null == filename || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		} else {
			setStatus( PlaylistStatus.SAVING );
			// Stored in the field so that onDestroy can see this saver. onDestroy leaves it
			// running while the status is SAVING.
			playlistStore = new Playlist.PlaylistFile( playlist );
			if ( null != playlistStore ) {
				try {
					playlistStore.save( this, filename );
					// SAVED is set only after save returns without an exception.
					setStatus( PlaylistStatus.SAVED );
					Intent intent = new Intent();
					intent.setAction( "com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", filename );
					sendBroadcast( intent );
				} catch ( IOException e ) {
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}

	private void setStatus( PlaylistStatus newStatus ) {
		// The field is updated first, so a broadcast sent next carries this status.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences( "com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager",
				MODE_PRIVATE );
		if ( null != prefs ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( null != editor ) {
				editor.putString( "STATUS", newStatus.name() );
				// commit writes synchronously, so getStatus called from another component sees the
				// new value by the time the broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		// The STATUS extra comes from the field, so callers must call setStatus before this to
		// report the right cause.
		intent.setAction( "com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.STATUS", status.name() );
		if ( null != filename )
			intent.putExtra( "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", filename );
		if ( null != playlistId )
			intent.putExtra( "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		sendBroadcast( intent );
	}

}
