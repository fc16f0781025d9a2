/*
 * Runs the playlist screen of an audio player: it builds or loads a playlist, shows it in a
 * RecyclerView, and binds to AudioService so the play and pause buttons, seek bar and track title
 * follow playback. Playback news arrives as broadcasts handled by AudioServiceReceiver. Playlist
 * loading, expanding and saving are sent as intents to Audio217164_PlaylistManager, and their
 * results come back through PlaylistManagerReceiver, which swaps in the new playlist and hands it
 * to the service. Shuffle and repeat modes live in a named preferences file and are copied onto
 * both the local playlist and the service's playlist. onStart binds the service and registers
 * three receivers, and onStop unbinds and unregisters them. Long-press menu actions cover ringtone
 * setting behind two permission steps, sharing, downloads and a track info dialog filled by
 * background metadata tasks.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter is built in refreshPlaylistView with this activity passed as its context and as
 * both listeners, so row taps come back through onItemClick and long presses through
 * onCreateItemContextMenu, with the chosen entry then arriving in onContextItemSelected.
 */
public class Audio217164 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so one helper is shared by every instance of this activity; in this class it is used
     * only to answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what
     * AudioService is doing now, off the UI thread. doInBackground returns a Boolean that is true
     * when any record was changed, and onPostExecute then refreshes the whole list so the row
     * indicators redraw. onStop cancels the task, and both loops check isCancelled before each
     * item so a cancel stops the scan at the next track.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Read by doInBackground and onPostExecute without a null check, so it has to be assigned
         * before execute is called.
         */
        Audio217164 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Set to true by any write to the cache records below; it becomes the task result and
            // decides whether the list redraws.
            boolean changed = false;
            // Nothing can be reconciled without both the playlist and the bound cache service, so
            // the task reports no change and the list is left as it is.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(changed);
            }
            // Read once before the loop so every track in one pass is judged by the same two
            // settings, even if they change while the scan runs.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownload();
            // With a service bound, the pass also fixes playback statuses; without one, the else
            // branch further down only checks downloaded flags.
            if (activity.audioService != null) {
                // An item can only be the live one if the service holds this same playlist.
                // Otherwise a placeholder from AudioItem.empty() stands in for the active item.
                boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem activeItem;
                if (activePlaylist) {
                    activeItem = activity.audioService.getCurrentItem();
                } else {
                    activeItem = AudioItem.empty();  // returns invalid AudioItem
                }
                CacheItem cacheItem;
                // The size is read once; getItem is still called per index and a null item is
                // skipped rather than ending the loop.
                final int nrItems = activity.playlist.size();
                for (int ix = 0; ix < nrItems; ++ix) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(ix);
                    if (audioItem == null) {
                        continue;
                    }
                    String fileName = audioItem.uri;
                    // isActiveItem is only ever used together with activePlaylist below, so a
                    // match against the placeholder never changes any status.
                    boolean isActiveItem = audioItem.isSameAs(activeItem);
                    // Items the cache has no record for skip the downloaded and status checks, but
                    // the live-status step below still runs for them.
                    if (activity.audioCacheService.hasItem(fileName)) {
                        cacheItem = activity.audioCacheService.getItem(fileName);
                        // The downloaded flag survives only when isCacheEnabled and the cached
                        // file still exists. In every other case the flag is cleared and a change
                        // is reported.
                        if (cacheItem.downloaded) {
                            // Example: cache enabled and the file present keeps the flag; cache
                            // disabled, or the file deleted outside the app, clears it and marks a
                            // change.
                            boolean clearDownloaded = true;
                            if (cacheEnabled && activity.cachedFileExists(fileName)) {
                                clearDownloaded = false;
                            }
                            if (clearDownloaded) {
                                activity.audioCacheService.setDownloaded(fileName, false);
                                changed = true;
                            }
                        }
                        CacheItem.ItemStatus status = cacheItem.status;
                        // A queued item is started with the same download call the Download menu
                        // entry makes, but only when it is downloadable and not a live stream. The
                        // else branch is only reached for statuses other than this queued case, so
                        // the stale-status reset below never looks at a queued item.
                        if (autoDownload && status == CacheItem.ItemStatus.QUEUED) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri, false, false);
                                }
                            }
                        } else {
                            // A record left as PLAYING or STREAMING for a track the service is not
                            // on is reset to STOPPED. Example: after the service moves from track
                            // 2 to track 3, track 2 still says PLAYING until this pass resets it.
                            if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) {
                                if (!activePlaylist || !isActiveItem) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    // The active track's status is copied from the service: playing and streaming
                    // gives STREAMING, playing otherwise gives PLAYING, paused gives PAUSED, and a
                    // stopped service leaves the record alone. Each of these writes marks a change
                    // even when the status already matched, so the list redraws on every pass
                    // while a track of this playlist is playing or paused.
                    if (activePlaylist && isActiveItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(fileName, CacheItem.ItemStatus.STREAMING);
                                changed = true;
                            } else {
                                activity.audioCacheService.setStatus(fileName, CacheItem.ItemStatus.PLAYING);
                                changed = true;
                            }
                        } else {
                            if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fileName, CacheItem.ItemStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                CacheItem cacheItem;
                final int nrItems = activity.playlist.size();
                for (int ix = 0; ix < nrItems; ++ix) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(ix);
                    if (audioItem == null) {
                        continue;
                    }
                    String fileName = audioItem.uri;
                    if (activity.audioCacheService.hasItem(fileName)) {
                        cacheItem = activity.audioCacheService.getItem(fileName);
                        if (cacheItem.downloaded) {
                            boolean clearDownloaded = true;
                            if (cacheEnabled && activity.cachedFileExists(fileName)) {
                                clearDownloaded = false;
                            }
                            if (clearDownloaded) {
                                activity.audioCacheService.setDownloaded(fileName, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed result is unboxed again in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task's result is forced to false so a late callback does not redraw the
         * list; the redraw also needs the RecyclerView and its adapter to exist.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (isCancelled()) {
                changed = false;
            }
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter baseAdapter = activity.recyclerView.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Defaults to true when the telephony service cannot be obtained, so only a device that
     * reports PHONE_TYPE_NONE counts as unable to take calls. The result hides the ringtone entry
     * in the long-press menu and blocks the ringtone type in setRingtone.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null) {
            if (telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneCapable = false;
            }
        }
        return phoneCapable;
    }

    /**
     * The analytics title is the same string resource used for the toolbar title in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217164_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Set in onCreate and read without null checks by several handlers, such as
     * AudioServiceReceiver, playTrack and onServiceConnected, so those rely on onCreate having run
     * first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is replaced by the manager's playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and by the service's own object in onServiceConnected when both name the
     * same list.
     */
    private Playlist playlist;
    /**
     * Reads REPEAT_MODE from the named preferences file, with OFF as the default name. Because
     * getString is given a default, the fallbacks to the playlist, the service and finally OFF are
     * only reached when no preferences object is returned. Enum valueOf throws if the stored text
     * is not a constant name. Example: first run, no key stored, so "OFF" is read and OFF is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String storedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(storedMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }
    /**
     * Applies the mode to the service, then to the local playlist, then redraws the indicator,
     * then persists it with a synchronous commit so getRepeatMode reads the new value straight
     * away. The menu paths pass null for message, and nothing is toasted for a null or empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Store repeat mode so it remains after the app closes...
        SharedPreferences prefs = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * OFF and any other value use the plain repeat icon in inactiveColor; ALL_TRACKS uses the same
     * icon in activeColor, and ONE_TRACK switches to the repeat-one icon in activeColor. The
     * colours come from fields set by applyToolbarColor, so a call made before that uses their
     * initial values.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This filter replaces the theme-primary filter set on the line above, so
                    // ALL_TRACKS ends up drawn in activeColor like ONE_TRACK.
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Same lookup as getRepeatMode but for the PLAYLIST_MODE key with SEQUENTIAL as the default,
     * so the fallbacks are again only reached when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String storedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }
    /**
     * The local playlist is shuffled whenever shuffle is switched on. The service's playlist is
     * shuffled only when hasSameOrder reports false against the local one, or when there is no
     * local playlist, so a shared list is not shuffled a second time. The mode is then shown,
     * committed to preferences and toasted when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // switched shuffle on, so make sure we have a shuffle order...
                playlist.shuffle();
            }
        }
        Playlist curPlaylist = null;
        if (audioService != null) {
            curPlaylist = audioService.getPlaylist();
        }
        if (curPlaylist != null) {
            curPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean haveShuffleOrder = false;
                if (playlist != null) {
                    haveShuffleOrder = curPlaylist.hasSameOrder(playlist);
                }
                if (!haveShuffleOrder) {
                    curPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Store shuffle mode so it remains after the app closes...
        SharedPreferences prefs = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * The SHUFFLE case only changes the colour and keeps whatever drawable is already on the
     * button, which is the layout's icon or the one set by an earlier SEQUENTIAL call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so after
     * onStop it can still point at the last connected service until the next connection replaces
     * it.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested is set as soon as bindService is called, and serviceBound only once the
     * connection arrives; onStart checks both to avoid a second bind, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Every broadcast is ignored unless the service holds the playlist this screen shows, so
     * playback started from another list does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state extra is parsed with PlaybackState.valueOf, so it has to be an exact
            // constant name of that enum.
            if ("com.oblaro.inc.lagu.natal.popular.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Stopped resets the seek bar and elapsed time to zero and shows the play
                    // button. The blink timer is stopped and the time view forced visible, because
                    // a blink during a pause may have left it hidden. The title is cleared unless
                    // it is the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the service's now-playing text and already swaps to the
                    // pause button, before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing calls updateSeekBar, which sets the maximum to the track duration
                    // and starts the once-a-second progress updates.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused the blink timer keeps toggling the elapsed time view until a
                    // later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so their status indicators follow the
                // player.
                RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }
                int position = intent.getIntExtra("com.oblaro.inc.lagu.natal.popular.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.TRACK_CHANGED".equals(action)) {
                // We use broadcast state changes to update UI...
            } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * The check is answered by the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }
    /**
     * The class names come from a string-array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here: the control stub is inflated before the buttons are looked up because
     * they live in that layout, the RecyclerView and its layout manager are set before any
     * playlist is shown because refreshPlaylistView needs them, and applyToolbarColor runs last so
     * it can tint the views inflated above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio217164_activity_title);

        // Passing NO_ID to setInflatedId makes the inflated view keep the id given in its own
        // layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Failed to inflate for some reason - so hide the controls
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields and reused by updatePlayPauseButtons,
        // which looks them up again only if a field is null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevTrackButton = (ImageButton) findViewById(R.id.prev);
        if (prevTrackButton != null) {
            prevTrackButton.setOnClickListener(this);
        }
        ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
        if (nextTrackButton != null) {
            nextTrackButton.setOnClickListener(this);
        }
        ImageButton shuffleInd = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleInd != null) {
            shuffleInd.setOnClickListener(this);
        }
        ImageButton repeatInd = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatInd != null) {
            repeatInd.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name id as not yet resolved; it is later used to build the fallback
        // share text.
        if (appNameId == -1) {
            appNameId = ResourceHelper.getAppNameId(this);
        }

        boolean isTrackInfoPending = false;
        // Restores the track info dialog state, the last title, and the refresh-spinner flags. A
        // saved pending item means a track info fetch was under way; the DIALOG_GETTING_TRACK_INFO
        // dialog is prepared again later, which starts a new fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isTrackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingExpand = false;
        // When the manager is already loading or expanding, no new request is sent; the screen
        // only restores its flags and, while expanding, shows the refresh spinner. The result then
        // arrives through PlaylistManagerReceiver.
        if (Audio217164_PlaylistManager.isLoadingOrExpanding(this)) {
            // We were probably rotated in the middle of expanding the playlist.
            if (savedInstanceState == null) {
                // Normally true if new Activity started in the middle of expanding
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio217164_track_types, R.array.Audio217164_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio217164_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Whether the playlist can be expanded is read from the track types and files arrays.
            // An expandable list is loaded from the saved JSON file by the manager and shown when
            // its broadcast arrives; any other list is built here at once from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio217164_track_types, R.array.Audio217164_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // Assume user wants a refresh action visible
                // Try to load an existing saved playlist file...
                long maxAgeMillis = 24 * 60 * 60 * 1000;  // 1 day in milliseconds
                // While the track info dialog is open or a fetch is pending, 0 is passed as the
                // maximum age instead of one day.
                if (showingTrackInfo || isTrackInfoPending) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is given in expandPlaylist, so both build paths produce
                // playlists with matching ids.
                expander.id = "Audio217164/playlist_692999_633959_217164";

                expander = expander.withResources(this,
                        R.array.Audio217164_track_files,
                        R.array.Audio217164_track_titles,
                        R.array.Audio217164_track_descriptions,
                        R.array.Audio217164_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The playlist records the class name. expandPlaylist records the same, so both
                // build paths name the list alike.
                String playlistName = getClass().getName();
                expander.className = playlistName;
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the colour from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real swatch colour.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // set true by onRetainCustomNonConfigurationInstance, cleared in onPause
    private boolean retainedInstance;

    /**
     * Holds the refresh item from the current options menu; null means there is no item to attach
     * the spinner to yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before a refresh item existed; it is saved across
     * recreation and consumed in onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Example: expandPlaylist runs in onCreate before the menu is built, so this only sets
     * startProgressWhenReady, and onCreateOptionsMenu shows the spinner once the refresh item
     * exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Clears the spinner and the deferred flag together, so a spinner asked for before the menu
     * existed is also dropped.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The service is unbound in onStop; here only the metadata task, the pending info item, the
     * blink timer and the service reference are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The bind uses the START action with player type 0, and the connection callback fills
     * audioService. Each receiver is registered with the app's broadcast permission, so only
     * senders holding it can reach them. updateSeekBar runs before the connection arrives and
     * therefore works from whatever service reference is already held, possibly none.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.oblaro.inc.lagu.natal.popular.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.broadcast.STATE_CHANGED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.POSITION_CHANGED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.TRACK_CHANGED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }
        updateSeekBar();
    }

    /**
     * An expandable playlist is saved unless the manager is still saving or expanding. The cache
     * task is cancelled, the service unbound and each receiver unregistered and nulled so onStart
     * can create fresh ones. The cached title and seek bar views are dropped so they are looked up
     * again, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio217164_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The scroll offset of the track info dialog is read only while it is showing; otherwise the
     * last stored offset is not written. The pending item is saved as a parcelable so a fetch can
     * start again after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The track info fields are written by showTrackInfo, read by onPrepareDialog to fill the
     * dialog, and carried across recreation by onSaveInstanceState and onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Builds the share text for an item: the title, then artist, album and year in brackets joined
     * by ", ", with empty parts skipped, then the location for remote URLs. For title T, artist A,
     * no album and year Y, this gives "T (A, Y)"; with only album B, it gives "T (B)". Without a
     * title the location alone is used. A result that is not empty goes through listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackText = audioItem.title;
            if (trackText != null && trackText.length() > 0) {
                // If we have any of these parts, append them...
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText +=  ", " + album;
                        }
                        if (hasYear) {
                            trackText +=  ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackText += album;
                            if (hasYear) {
                                trackText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackText += year;
                            }
                        }
                    }
                    trackText += ")";
                }
                if (audioItem.hasWebUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
                nowPlayingText = trackText;
            } else {
                trackText = audioItem.uri;  // try file name...
                if (trackText != null && trackText.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    /**
     * pendingRequestCode and pendingTrackIndex hold the ringtone action and track while a
     * permission request is answered asynchronously; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Non-null while track info is being fetched for this item; onPrepareDialog reads it to start
     * a fetch, and showTrackInfo clears it when results arrive.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoLoader metadataTask;

    int appNameId = -1;

    private int toolbarColor;
    private AudioCacheStore cacheHelper;
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Previous and next go to the service only when it holds this playlist;
     * otherwise they just move the local selection and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int thisId = v.getId();
            if (thisId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startPlayback = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    startPlayback.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TRACK_INDEX", trackIndex);
                    startPlayback.putExtra("com.oblaro.inc.lagu.natal.popular.extra.PLAYER_TYPE", 0);
                    startService(startPlayback);
                }
            } else if (thisId == R.id.pause) {
                if (audioService != null) {
                    Intent startPausing = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(startPausing);
                }
            } else if (thisId == R.id.stop) {
                if (audioService != null) {
                    Intent stopPlayback = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopPlayback);
                }
            } else if (thisId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent startPreviousTrack = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(startPreviousTrack);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        if (toast != null) {
                            toast.show();
                        }
                    }
                }
            } else if (thisId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent startNextTrack = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(startNextTrack);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio217164.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        if (toast != null) {
                            toast.show();
                        }
                    }
                }
            } else if (thisId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) { // turn on shuffle...
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else { // turn off shuffle...
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (thisId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: // turn on repeat one track...
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: // turn on repeat all tracks...
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: // turn off repeat...
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The view is looked up lazily because it lives in the inflated controls and the field is
     * reset to null by onStop and playTrack.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private TextView trackTitleText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * setCurrentTimeText and setTotalTimeText look up their views once and cache them; nothing
     * happens when the view does not exist.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeStr);
        }
    }
    private void setTotalTimeText(String timeStr) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeStr);
        }
    }

    /**
     * Saves the scroll position on every pause so refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainedInstance = false;
    }

    /**
     * Stored in this activity's own preferences, separate from the named file that holds the
     * shuffle and repeat modes. NO_POSITION, meaning no row is fully visible, is stored as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playback state and current track index are stored only when a
                        // playlist exists; the list index is always written.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created on the first call and only given the new playlist on later calls, so
     * its row layout is set once. The list then scrolls to the saved listIndex, 0 if none was
     * saved.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio217164));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // With an expand pending and a bound service, the first track may start here;
            // pendingExpand is cleared whether or not it does.
            if (pendingExpand && playlist != null && audioService != null) {
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
                    playTrack(0);
                }
                pendingExpand = false;
            }
        }
    }

    /**
     * The four flags gate the ringtone, notification, alarm and share entries both when the
     * long-press menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each entry's group id names the action and its item id carries the row index, so
     * onContextItemSelected can act on the right track. Invalid indices add nothing. The track
     * info entry is added only when the item exists, and the ringtone entry only on phone-capable
     * devices.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int curIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(curIndex)) {
                AudioItem selectedItem = playlist.getItem(curIndex);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, curIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (isPhoneCapable()) {
                        menu.add(1, curIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, curIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, curIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, curIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * 50 is the request code handleSettingsPermission uses when opening the system write-settings
     * screen. If writing settings is allowed now, the saved action goes on to the storage
     * permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Flag that there are no pending intents...
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set only by cacheConnection; while it is null, the download and delete menu entries fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheStatusTask cacheTask;
    /**
     * The binder exposes the service through serviceReference. The cache file name is set as soon
     * as the service connects, before any other call to it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((CacheServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio217164_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * False for a missing service or an empty location; otherwise it checks for a file at the path
     * the cache service gives for that location.
     */
    private boolean cachedFileExists(String location) {
        return audioCacheService != null && location != null && location.length() > 0
                && new File(audioCacheService.getFilePath(location)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Volatile so a write from another thread is seen here. It is compared in isNewHtml and saved
     * and restored with the instance state.
     */
    volatile String lastBad7Html;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart for both the success and error actions, but neither outcome changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Success, so do nothing
            } else if ("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }

    }

    /**
     * The action and track are recorded first so asynchronous answers can replay them. With
     * storage permission granted, codes 1, 2 and 3 set a ringtone, notification or alarm sound at
     * once and the pending pair is cleared. Otherwise permission is requested with the same code,
     * after a rationale dialog when the system asks for one, and onRequestPermissionsResult maps
     * the code back. Example: code 2 for track 4 with permission already granted sets track 4 as
     * the notification sound.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before asking again
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio217164.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // set no pending request code, or track index...
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default:
                                // set no pending request code, or track index...
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // set no pending request code, or track index...
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }
    /**
     * The grant result carries only the request code, so the track comes from pendingTrackIndex.
     * The pending pair is cleared for every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean shareActionEnabled = true;

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        /**
         * For both playlist broadcasts, isPlayingThis is worked out against the old playlist
         * before it is replaced. It is false when there is no service or when the service holds a
         * different playlist, and true when the service holds none. The stored modes then override
         * whatever modes the new playlist carried.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThis = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(Audio217164.this.playlist)) {
                    isPlayingThis = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio217164_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();  // tell service to save the new playlist
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // A paused service restarts the blinking time display, because the new
                        // playlist is shown after the earlier blink state was set.
                        boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
                        if (isPaused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file makes the screen expand the playlist from its
                // resources instead.
                expandPlaylist();
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThis = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(Audio217164.this.playlist)) {
                    isPlayingThis = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio217164_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager has no playlist to hand over.
                hideRefreshAction();
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // PlaylistStatus.valueOf throws if the extra is not an exact constant name;
                    // only ERROR_EXPANDING changes the screen, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // Hands the new playlist to the service, keeping the track the service is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on its current track when the playlist object is replaced. Both
        // callers in this class assign the playlist field to newPlaylist before calling, so the
        // matches check below compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist origPlaylist = audioService.getPlaylist();
            if (origPlaylist != null) {
                Playlist.sync();
                if (!origPlaylist.matches(playlist)) {
                    if (!origPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's current index no longer points at the item it is playing,
                    // the item is searched for in the new list, first as an item and then by its
                    // location. Example: the service plays X at index 3 and the new list has X at
                    // index 5, so index 5 becomes current.
                    int trackIndex = origPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(origPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            trackIndex = newPlaylist.indexOf(curItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playlist records the service's playback state so rows and saved preferences
                // show whether it is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service is always handed the new list here unless the early return above was
            // taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable = false;
    private boolean pendingExpand = false;

    /**
     * Only expandable playlists react: an EXPANDED status expands again and a SAVED status reloads
     * the file with a one-day age limit. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdsHelper.refreshAds();
            PlaylistStatus status = Audio217164_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;  // 1 day in milliseconds
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * The manager first receives an empty playlist carrying this list's id, modes and class name,
     * which the expansion then fills. The request names the four resource arrays and the JSON file
     * and asks for a save afterwards. The application context addresses the manager, and the
     * spinner is shown until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio217164_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio217164/playlist_692999_633959_217164";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        String playlistName = getClass().getName();
        expander.className = playlistName;
        Audio217164_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217164_track_files);
        expandIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217164_track_titles);
        expandIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217164_track_descriptions);
        expandIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217164_track_types);
        String filename = "Audio217164_playlist.json";
        expandIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", filename);
        expandIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the
     * receiver expand the playlist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.action.LOAD",
                null, this, Audio217164_PlaylistManager.class);
        String filename = "Audio217164_playlist.json";
        loadIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The save intent carries only the file name, so the playlist is handed to the manager as its
     * current playlist before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.oblaro.inc.lagu.natal.popular.Audio217164.PlaylistManager.action.SAVE",
                null, this, Audio217164_PlaylistManager.class);
        String filename = "Audio217164_playlist.json";
        saveIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", filename);
        Audio217164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Recorded in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed time view between visible and hidden. The timer is started while
     * paused and stopped on play, stop and destroy; the places that stop it also set the view
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Reschedules itself every 1000 milliseconds while the service is playing, and stops as soon
     * as playback ends or the seek bar field is null. Each call to updateSeekBar during playback
     * posts another copy.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only for a non-null value different from lastBad7Html. Example: with lastBad7Html set
     * to A, location A gives false and location B gives true; null always gives false.
     */
    private boolean isNewHtml(String html) {
        boolean retVal = false;
        if (html != null) {
            if (!html.equals(lastBad7Html)) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * One toast is reused, so quick shuffle or repeat taps replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The seek bar is looked up again on each call. It is enabled only while the service holds
     * this playlist. Once the track is prepared, its maximum becomes the duration, the elapsed and
     * total times are shown, and progress polling starts if playing. The listener seeks only for
     * user drags on this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means the title was reset by onStop or playTrack, so the
                    // service's text is shown again.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormat.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(changeListener);
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Means only that the service holds this playlist; it is true even while the service is paused
     * or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist refPlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSameAs(refPlaylist);
        }
        return isPlaying;
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connection the service's playlist object is adopted when it names the same list, so both
     * sides share indices and state. An empty service is given this playlist. A service holding
     * another non-empty list keeps it. A pending expansion then starts track 0. The indicators are
     * redrawn from the stored modes in every case.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((CacheServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                    if (isSamePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playing playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                }
                if (pendingExpand) {
                    playTrack(0);
                    pendingExpand = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * The item id is the track index and the group id is the action, as set up in
     * onCreateItemContextMenu. An id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int trackIndex = item.getItemId();
        boolean pauseThisTrack;
        boolean stopThisTrack;
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 14 and 15 start the same way, through playTrack.
                case 14:  // Play
                case 15:  // Stream
                    playTrack(trackIndex);
                    result = true;
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; other rows are ignored but the entry still counts as
                // handled.
                case 16:  // Pause
                    pauseThisTrack = false;
                    if (audioService != null && playlist != null) {
                        pauseThisTrack = playlist.isSameAs(audioService.getPlaylist());
                        if (pauseThisTrack) {
                            pauseThisTrack = playlist.isCurrentIndex(trackIndex);
                        }
                        if (pauseThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            Intent startPausing = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startPausing);
                        }
                    }
                    result = true;
                    break;
                case 17:  // Stop
                    stopThisTrack = false;
                    if (audioService != null && playlist != null) {
                        stopThisTrack = playlist.isSameAs(audioService.getPlaylist());
                        if (stopThisTrack) {
                            stopThisTrack = playlist.isCurrentIndex(trackIndex);
                        }
                        if (stopThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    result = true;
                    break;
                // Reset always zeroes the stored progress for the row when a cache service is
                // bound; only the current track of this playlist is also sought back to 0 in the
                // service.
                case 18: { // Reset
                    boolean updateIndicator = false;
                    if (audioService != null && playlist != null) {
                        boolean resetThisTrack = playlist.isSameAs(audioService.getPlaylist());
                        if (resetThisTrack) {
                            resetThisTrack = playlist.isCurrentIndex(trackIndex);
                        }
                        if (resetThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String itemFile = playlist.getKey(trackIndex);
                                audioCacheService.setProgress(itemFile, 0);
                            }
                            updateIndicator = true;
                        } else {
                            if (audioCacheService != null) {
                                String itemFile = playlist.getKey(trackIndex);
                                audioCacheService.setProgress(itemFile, 0);
                                updateIndicator = true;
                            }
                        }
                        if (updateIndicator) {
                            RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                // Ringtone, notification and alarm entries first need the write-settings
                // permission on Android 6 and later, then the storage permission; the pending code
                // carries the action through both steps.
                case 1:  // Ringtone
                {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            handleStoragePermission(1, trackIndex);
                        } else {
                            handleSettingsPermission(1, trackIndex);
                        }
                    }
                    result = true;
                    break;
                }
                case 2:  // Notification sound
                {
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            handleStoragePermission(2, trackIndex);
                        } else {
                            handleSettingsPermission(2, trackIndex);
                        }
                    }
                    result = true;
                    break;
                }
                case 3:  // Alarm sound
                {
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            handleStoragePermission(3, trackIndex);
                        } else {
                            handleSettingsPermission(3, trackIndex);
                        }
                    }
                    result = true;
                    break;
                }
                // The share text comes from buildNowPlayingText, falling back to the app name; a
                // missing item or playlist shows an error toast instead of sharing.
                case 4:  // Share
                {
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String trackText = buildNowPlayingText(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to,
                                            ResourceHelper.getAppName(Audio217164.this, appNameId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast toast = Toast.makeText(Audio217164.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                if (toast != null) {
                                    toast.show();
                                }
                            }
                        } else {
                            Toast toast = Toast.makeText(Audio217164.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            if (toast != null) {
                                toast.show();
                            }
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    result = true;
                    break;
                }
                // The chosen item becomes the pending item, and onPrepareDialog for the progress
                // dialog starts the fetch.
                case 6:  // Track info
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                }
                // Downloadable, non-live items are downloaded through the bound cache service, or
                // through an intent to AudioCacheService when none is bound. Here the third
                // argument and the AUTOPLAY extra are true, while the Download entry below passes
                // false.
                case 11: // Download and play
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 12: // Download
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri, false, false);
                                    } else {
                                        Intent downloadIntent = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 13: // Cancel download
                {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    result = true;
                    break;
                }
                // Deleting goes through the bound cache service, or through a DELETE intent to
                // AudioCacheService when none is bound.
                case 19: // Delete local file
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Shuffle entries return false after changing the mode, so super.onOptionsItemSelected also
     * runs for them. Repeat entries count as handled only with a playlist. Refresh saves the
     * scroll position first so the rebuilt list can return to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                // Example: with a prepared service playing "Song A" from a web URL, the text is
                // the listening_to string built from "Song A", then a space and the URL. With no
                // prepared service, the playlist's current item is used, and with nothing at all,
                // the app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String sendText = shareText.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameId)) : shareText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog ids for the legacy showDialog calls: one for the progress dialog, one for the track
     * info dialog.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    final static int DIALOG_TRACK_INFO = 2;

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleGroup = shuffleItem.getSubMenu();
            if (shuffleGroup != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleGroup.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = shuffleGroup.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatGroup = repeatItem.getSubMenu();
            if (repeatGroup != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = -1;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                }
                MenuItem repeatModeItem = null;
                repeatModeItem = repeatGroup.findItem(menuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The track info view is kept in a field so it can be filled in onPrepareDialog; both the OK
     * button and cancelling clear showingTrackInfo. Cancelling the progress dialog stops the
     * fetch, and removeDialog makes the next showDialog build a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =  LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }
    /**
     * The info dialog fills each section and hides its heading, divider and text together when the
     * value is empty, restoring the scroll offset after layout. Preparing the progress dialog
     * starts a fetch for the pending item: a stream task for live streams with a new location, an
     * asset task for bundled files, and a remote metadata task for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    boolean isStream = audioItem.type.isLiveStream();
                    // A stream task is started only for a new location; otherwise the dialog opens
                    // at once with the item's own details.
                    if (isStream) {
                        // A live stream is queried only when its location differs from
                        // lastBad7Html. Otherwise the dialog opens with DownloadResult.empty(),
                        // showing only the item's own title and description.
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            Audio217164_AudioItemDownloadCallback listener = new Audio217164_AudioItemDownloadCallback(this, audioItem);
                            DownloadListenerHost streamTask = new DownloadListenerHost(listener);
                            metadataTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        Audio217164_AudioItemTrackInfoCallback listener = new Audio217164_AudioItemTrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                AssetFileDescriptor afd;
                                String assetsFile = audioItem.uri;
                                // Assets are opened relative to the playlist folder when one is
                                // set.
                                // A dialog restored before the playlist has loaded has no folder, and the
                                // asset is then missing.
                                String playlistFolder = (playlist != null) ? playlist.folder : null;
                                // A null or empty folder opens the file name directly; otherwise
                                // the folder is joined with a slash. Example: folder "music" and
                                // file "a.mp3" open "music/a.mp3".
                                if (playlistFolder == null || "".equals(playlistFolder)) {
                                    afd = getAssets().openFd(assetsFile);
                                } else {
                                    afd = getAssets().openFd(playlistFolder + "/" + assetsFile);
                                }
                                assetTask.execute(afd);
                            } catch (IOException ie) {
                                ie.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                // The dialog is swapped for the item's own info in a posted
                                // runnable, after this prepare call has returned.
                                if (handler != null) {
                                    handler.post(new Audio217164_ShowAudioItemRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without a pending item, for example after the fetch was cancelled, an error
                    // runnable is posted instead of starting a task.
                    if (handler != null) {
                        handler.post(new Audio217164_UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the task state at once, then switches dialogs in a runnable posted to the main-thread
     * handler, because results can arrive from a background callback. Only a non-null result other
     * than DownloadResult.empty() (compared by reference) fills the song title and listener lines;
     * a non-zero status reads as online. Artist, album and year are blanked, so those sections are
     * hidden.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = result.getSongTitle();
                        if (songTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + songTitle;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast =  getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Before Android 6 there is no separate write-settings permission, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * The action and track are saved before the system settings screen opens for this package;
     * onActivityResult with code 50 then continues into the storage permission step. Cancel or
     * dismissal drops the pending pair.
     */
    private void handleSettingsPermission(int requestCode, int trackIndex) {
        // save the requested action so onActivityResult can re-do it...
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.oblaro.inc.lagu.natal.popular"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        // set no pending request code, or track index...
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        // set no pending request code, or track index...
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // set no pending request code, or track index...
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves OK and Cancel, so callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The playlist's current index is set before the service is handed the playlist, so both agree
     * on the track. Nothing plays when the adapter has no item at that index or no service is
     * bound. Without a bound service the play intent is also used to bind, and the title view is
     * reset so the service's now-playing text is fetched again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter baseAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (baseAdapter != null) {
            audioItem = baseAdapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResume(false);
                Intent startPlayback = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startPlayback.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TRACK_INDEX", trackIndex);
                startService(startPlayback);
                trackTitleText = null;  // set when service sends broadcast
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startPlayback, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and for
     * the ringtone type a phone-capable device. Each failure shows its own toast. Only then does
     * SetRingtoneService receive the item, the playlist folder and the type, and its outcome comes
     * back to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean isExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            isExternalStorageAvailable = true;
        } else {
            isExternalStorageAvailable = false;
        }
        if (!isExternalStorageAvailable) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
        } else if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                boolean isStream = audioItem.type.isLiveStream();
                if (isStream) {
                    Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                } else {

                    // Start the service to process the request...
                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    startIntent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_ITEM", audioItem);
                    startIntent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startIntent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(startIntent);
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                if (toast != null) {
                    toast.show();
                }
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * -1 takes the active color from the toolbar theme's text color; if the theme has
     * no toolbar style, the previous activeColor is kept. The inactive color equals the active one
     * unless a toolbar style exists, in which case it is that style's secondary text color, or the
     * active color. Play, pause, prev, next and the text use the active color; shuffle and repeat
     * start inactive.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {  // no swatch available - use the toolbar theme's color
            final int parentStyle = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (parentStyle != 0) {
                activeColor = ThemeUtils.getTextColor(this, parentStyle);
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        final int toolbarStyle = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(this, toolbarStyle, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }
    /**
     * Used until applyToolbarColor sets both colours from the theme or a swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * A background of -1 leaves the controls' background unchanged; the text colour is passed on
     * as is, so -1 there falls back to the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * The base activity calls this to set the layout; this screen uses audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
