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
 * IntentService runs onHandleIntent for one queued intent at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. The status is mirrored in shared prefs so
 * that other components can read it.
 */
public class Audio217164_PlaylistManager extends IntentService {

    // Constants
    private static final String APP_PACKAGE = "com.oblaro.inc.lagu.natal.popular";

    // Service actions
    private static final String ACTION_LOAD = APP_PACKAGE + ".Audio217164.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = APP_PACKAGE + ".Audio217164.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = APP_PACKAGE + ".Audio217164.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = APP_PACKAGE + ".Audio217164.PlaylistManager.action.CANCEL";

    // Broadcast actions
    private static final String BCAST_PLAYLIST_LOADED = APP_PACKAGE + ".Audio217164.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = APP_PACKAGE + ".Audio217164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = APP_PACKAGE + ".Audio217164.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = APP_PACKAGE + ".Audio217164.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR = APP_PACKAGE + ".Audio217164.PlaylistManager.broadcast.ERROR";

    // Params of actions/broadcast intents
    private static final String EXTRA_STATUS = APP_PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = APP_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Default max age == 1 day 
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;
    private static final String PREFS_NAME = APP_PACKAGE + ".Audio217164.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    // Currently loaded playlist model, shared and (probably) used by other components.
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the main thread (cancel, onDestroy) reads and writes them
     * while the worker thread is using them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing resets this flag, so once a cancel arrives it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Simple ctor required in the Android manifest.
     */
    public Audio217164_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio217164_PlaylistManager");
    }

    // Makes possible for interested components to inspect the latest loaded set
    // of tracks, as a Playlist instance.
    /* package */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns a playlist only when the status ends as FRESH. A stale, missing, unreadable,
     * cancelled or failed load returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Load a playlist description from disk if the file is not too old.
        // Sets the status of this worker unless loading was cancelled or failed.
        Playlist pl = null;
        this.fileLoader = new Playlist.PlaylistFile();
        if (null != this.fileLoader) {
            long currentTimeMillis = 0;
            try {
                currentTimeMillis = System.currentTimeMillis();

                // Load playlist description from file "filename"
                this.fileLoader.load(this, filename);

                // On cancel the status is left as the caller set it (LOADING); a failure is
                // ERROR_LOADING. Both return null.
                if (this.fileLoader.isCancelled()) {
                    // Loading was cancelled, do nothing
                } else if (this.fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms.
                    // That is fresh under the one-day default of 86,400,000 ms.
                    long fileAge = currentTimeMillis - this.fileLoader.lastModified;

                    // If a non-zero max age was provided,
                    // and the file is too old, or dated in the future...
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = this.fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }
    
    /* package */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Read the PlaylistManager status from a non-volatile place (shared prefs).
        // This is needed because the local "status" instance field is not shared between
        // other components.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                // valueOf throws if the stored name matches no constant, so renaming or removing a
                // PlaylistStatus constant breaks reading values saved earlier.
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /* package */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING plus an error broadcast. No
     * file is written in that case.
     */
    private void savePlaylist(Playlist pl, String filename) {
        // Save a playlist description on disk under the given file name.
        // Updates the status, and broadcasts the result.
        if (null == pl || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileLoader means a cancel or onDestroy now targets this saver.
            this.fileLoader = new Playlist.PlaylistFile(pl);
            if (null != this.fileLoader) {
                try {
                    this.fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Update/overwrite the non-volatile STATUS var in prefs
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // The enum name is stored, and commit() writes synchronously, so readStatus in
                // another component sees the new value once this returns.
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcasts an error signal
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the current status, so setStatus must be called before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }


    /* package */
    static boolean isExpanding(ContextWrapper ctx) {
        // These helpers report the last status written to prefs, which outlives any single service
        // instance.
        return PlaylistStatus.EXPANDING == readStatus(ctx);
    }

    
    /* package */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (PlaylistStatus.LOADING == s
                || PlaylistStatus.EXPANDING == s);
    }

    
    /* package */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (PlaylistStatus.SAVING == s
                || PlaylistStatus.EXPANDING == s);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Ensures any loading/expanding operation is aborted
        if (PlaylistStatus.SAVING != this.status) {
            if (null != this.fileLoader
                    && (this.fileLoader.isPending() || this.fileLoader.isRunning())) {
                this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (null != this.expander
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    // Implements the superclass abstract method.
    // Only async. processing of the supported actions is required. 
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING a playlist file as a Playlist object

                setStatus(PlaylistStatus.LOADING);

                // Get local file name for the file to be loaded
                // Optionally, the client can provide a max age (timeout) for file validity
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000
                // ms.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    // Only load playlist if its age < maxAge
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // If operation was cancelled, then broadcast results 
                    // and exit
                    if (this.cancelled
                            || (null != this.fileLoader && this.fileLoader.isCancelled())
                            || (null != this.expander && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        // pl is null for STALE, NOT_FOUND or ERROR_LOADING. Receivers tell these
                        // apart by the status extra.
                        if (null == pl) {
                            // Broadcast intent notifying the playlist was NOT loaded
                            Intent myIntent = new Intent();
                            myIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            myIntent.putExtra(EXTRA_STATUS, status.name());
                            myIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(myIntent);

                        } else {

                            if (null != pl) {
                                // Broadcast intent notifying the playlist was loaded somewhere
                                Intent myIntent = new Intent();
                                myIntent.setAction(BCAST_PLAYLIST_LOADED);
                                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Update the currently loaded playlist
                                setCurrentPlaylist(pl);
                                // The file name is sent along; the receiver can inspect
                                // the currently loaded playlist as well.
                                myIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(myIntent);
                            }
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist ret = null;
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (null == sourcePlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    // The id is captured before expansion so that error broadcasts can still name
                    // the source playlist.
                    String sourcePlaylistId = sourcePlaylist.id;

                    // Get resource IDs of the string arrays to be loaded
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Read once, so a cancel that comes while expanding is reported only below.
                    final boolean cancelledBeforeExpanding = this.cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        ret = null;

                    } else {

                        if (null == sourcePlaylist) {
                            ret = null;
                        } else {
                            // Load playlist items from string array resources
                            final Resources resources = getResources();
                            if (null != resources) {
                                this.expander =
                                        new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                                if (null == this.expander) {
                                    ret = null;
                                } else {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Carry the playlist-level data over to the expander
                                    Playlist.PlaylistExpander activeExpander = this.expander;
                                    activeExpander.description = sourcePlaylist.description;
                                    activeExpander.artwork = sourcePlaylist.artwork;
                                    activeExpander.category = sourcePlaylist.category;
                                    activeExpander.language = sourcePlaylist.language;
                                    ret = activeExpander.expand(
                                            files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // The expander may be cancelled from the main thread during addTracks or
                    // build, so its state is checked afterwards. Cancellation takes precedence
                    // over the result.
                    if (cancelledBeforeExpanding) {
                        // Reported above, before expanding.
                    } else if (null != this.expander && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);

                    } else if (null == ret) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);

                    } else {

                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != ret) {
                            // Broadcast intent notifying the playlist expansion is ready
                            Intent myIntent = new Intent();
                            myIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update the currently loaded playlist
                            setCurrentPlaylist(ret);
                            // The playlist ID is enough for the receiver to know where to load the data, 
                            // but the receiver can inspect the currently loaded playlist as well.
                            myIntent.putExtra(EXTRA_PLAYLIST_ID, ret.id);
                            sendBroadcast(myIntent);
                        }

                        // Saving happens only after the EXPANDED broadcast, so the status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(ret, filename);
                        }
                    }
                }


            } else if (ACTION_SAVE.equals(action)) {

                // If no playlist has been loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here, this case is handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in the queue, because a queued intent would only run
        // after the current operation had finished.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel intents are marked with a boolean flag.
            // Then, the running operations are aborted immediately.
            // Finally, the service is stopped.
            this.cancelled = true;
            if (null != this.fileLoader) {
                this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (null != this.expander) {
                this.expander.cancel();
            }
            // stopSelf() with no start id stops the service even if other intents are still
            // queued.
            stopSelf();
        }
        // The super call is kept so that IntentService bookkeeping and queueing still happen for
        // every intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
