/*
 * Runs a playlist screen: it builds or loads a Playlist of audio tracks, shows it in a
 * RecyclerView, and drives playback by sending action intents to a bound AudioService while
 * mirroring that service's state in a seek bar, time labels, a track title and play/pause buttons.
 * When the track list is expandable, Audio217155_PlaylistManager loads, expands or saves it in the
 * background, and PlaylistManagerReceiver swaps in the resulting list, carries the service's
 * current track over through syncServicePlaylist, and redraws the list. AudioServiceReceiver turns
 * playback broadcasts into UI updates, but only while the service is playing this screen's own
 * list. Shuffle and repeat modes live in one shared-preferences file and are copied onto both the
 * local and the service playlist. onStart binds the service and registers the receivers, and
 * onStop saves the list, unbinds and unregisters them, so service-driven updates arrive only
 * between those two calls.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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

public class Audio217155 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static helper shared by every instance of this activity; the only use shown is the
     * parent-reachability check in isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private static boolean firstRun = true;

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the path the
     * cache service reports for that uri exists on disk. CacheStatusTask uses it to decide whether
     * an entry marked downloaded can keep that flag.
     */
    private boolean isCachedFile(String uriStr) {
        return audioCacheService != null && uriStr != null && uriStr.length() > 0
                && new File(audioCacheService.getFilePath(uriStr)).exists();
    }

    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, written
     * to the saved state, redisplayed in onCreate, and compared against the no_track string by
     * AudioServiceReceiver before clearing the title.
     */
    private String statusText;

    /**
     * Set from the binder in playbackConnection and set back to null in onDestroy. It stays null
     * until the first connection, so every use in this class checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart only when null, and onStop
     * unregisters it and nulls it again, so a start/stop pair registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu whose action view becomes a progress spinner. It is
     * null before the menu is created and when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that startRefreshing ran while refreshItem was still null, so onCreateOptionsMenu
     * can start the spinner once the menu exists; startRefreshing and stopRefreshing clear it
     * again.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the track list is
     * expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the resource track list needs expanding by the playlist manager; it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0. onCreate resets it to
     * false on every creation.
     */
    private boolean refreshPending;

    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private View infoDialogView;
    /**
     * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures it while
     * the dialog is shown and onPrepareDialog scrolls back to it, so a rotated dialog reopens at
     * the same place.
     */
    int trackInfoScrollY;

    /**
     * Text for the AUDIO_INFO dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and each one is written to and read back from the saved state under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It must be set before showDialog(GETTING_TRACK_INFO),
     * because onPrepareDialog starts the loader for this item; it is cleared when the loader
     * finishes, fails or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Loader currently fetching track info. It is cancelled with interruption when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoLoader infoLoadTask;
    /**
     * True while the AUDIO_INFO dialog is meant to be visible; its OK button and cancel both clear
     * it, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Compared with a live stream's uri in isDifferentHtml: when the two are equal no download
     * starts and an empty result is shown instead. It is saved and restored with the instance
     * state, and volatile makes a write from one thread visible to readers on other threads.
     */
    volatile String lastBad7Html;

    /**
     * -1 until onCreate resolves the app name id once.
     */
    int appNameId = -1;

    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * These three request codes double as the pendingType values and as runtime-permission request
     * codes, so onRequestPermissionsResult can map a code back to the matching RingtoneManager
     * type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * -1 in either field means no set-as-sound request is waiting. requestWriteSettings and
     * requestSetAsSound fill both, and every path that finishes or declines the request resets
     * both to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each id.
     */
    static final int AUDIO_INFO = 2;
    static final int GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as-sound request.
     */
    private static final int ACTION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true in onServiceConnected, serviceBinding from the moment bindService is
     * called. onStart binds only when both are false, which prevents a second bind while the first
     * is pending, and onStop unbinds when either is set so a pending bind is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the set-as-sound and share actions; each one controls both whether the context
     * menu lists the entry and whether its handler acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * blinkVisible flips on each blinkTimer tick and chooses whether the current-time label is
     * shown or hidden on that tick.
     */
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; showTrackInfo and the track-info failure paths rely on this.
     */
    private final Handler handler = new Handler();

    /**
     * Tints the player controls. A color of -1 means no color was supplied, so the accent comes
     * from the toolbar theme's text color; otherwise the given color is used. The icon color for
     * the shuffle and repeat indicators is the toolbar theme's secondary text color, with the
     * accent passed as its fallback.
     */
    private void applyColors(int color) {

        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeId(this, com.oblaro.inc.lagu.natal.popular.R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(this, toolbarThemeId);
            }
        } else {
            accentColor = color;
        }


        // Without a resolvable toolbar theme the icon color simply equals the accent color.
        iconColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveThemeId(this, com.oblaro.inc.lagu.natal.popular.R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(this, toolbarThemeId, accentColor);
        }

        // Play, pause, previous, next, the title and both time labels take the accent color, while
        // the two mode indicators take the icon color; views missing from the layout are skipped.
        ImageView imageView = (ImageView) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the list from the resource arrays. A builder
     * carrying the current shuffle and repeat modes is first stored as the manager's current
     * playlist, then the EXPAND intent carries the array ids and file name. The outcome comes back
     * as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.action.EXPAND", null, context,
                Audio217155_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id string is used when onCreate builds the list directly from resources.
        playlistExpander.id = "Audio217155/playlist_692999_633959_217155";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = this.getClass().getName();

        // The builder is stored through the manager's static current playlist before startService
        // is called, so it is already in place when the request is sent.
        Audio217155_PlaylistManager
                .setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILES_RES_ID",
                com.oblaro.inc.lagu.natal.popular.R.array.Audio217155_track_files);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TITLES_RES_ID",
                com.oblaro.inc.lagu.natal.popular.R.array.Audio217155_track_titles);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.oblaro.inc.lagu.natal.popular.R.array.Audio217155_track_descriptions);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.oblaro.inc.lagu.natal.popular.R.array.Audio217155_track_types);
        // The same file name is passed by loadPlaylist and savePlaylist, so all three requests
        // work on one saved playlist.
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", "Audio217155_playlist.json");
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or defers it until onCreateOptionsMenu provides the refresh item.
        startRefreshing();
    }

    /**
     * The stored preference wins, with OFF as the default when the key is missing. Enum.valueOf
     * throws IllegalArgumentException if the stored name is not a RepeatMode constant. The
     * playlist, then the service, then OFF are consulted only while mode is still null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // The same preferences file holds REPEAT_MODE and PLAYLIST_MODE; setRepeatMode and
        // setShuffleMode write them, so a change made on this screen is what these getters read
        // next.
        SharedPreferences preferences = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode: the PLAYLIST_MODE preference, defaulting
     * to SEQUENTIAL, then the playlist, the service and SEQUENTIAL only when no mode was found.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Builds "title (artist, album, year)" and omits empty parts. For example, "Song" with artist
     * "A" and year "1999" gives "Song (A, 1999)". Streams also get their key appended. Without a
     * title, the key alone is used. The result is wrapped in the listening_to string unless it is
     * empty.
     */
    private String getNowPlayingText(AudioItem item) {
        // Stays empty for a null item, which makes the method return an empty string.
        String title = "";

        if (item != null) {

            title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                // Reached only with a non-empty title. Each later part is preceded by a comma only
                // when an earlier part was added; for example, title "Song" with only album "B"
                // gives "Song (B)", and with album "B" and year "2001" gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The uri follows the bracketed details after one space, so "Song (A)" becomes
                // "Song (A) " followed by the uri.
                if (item.hasWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String key = item.uri;
                if (key != null && key.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        return (title.length() > 0) ? getString(com.oblaro.inc.lagu.natal.popular.R.string.listening_to, title) : "";
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing the maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, which swaps the list in, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the list from resources instead.
     * onCreate passes 0 when restoring track info and a day otherwise, and onRestart passes a day.
     */
    private void loadPlaylist(long maxExpansionAge) {
        Intent intent = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.action.LOAD", null, this,
                Audio217155_PlaylistManager.class);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", "Audio217155_playlist.json");
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpansionAge);
        startService(intent);
    }

    /**
     * Title reported to analytics is the activity's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.oblaro.inc.lagu.natal.popular.R.string.Audio217155_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(com.oblaro.inc.lagu.natal.popular.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when the service is bound, a local list exists and the service's list isSameAs it.
     * Previous/next routing, seek-bar enabling, the pause button and every AudioServiceReceiver
     * update depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On return from the system write-settings screen, a waiting set-as-sound request resumes only
     * if writing is now allowed; otherwise it is dropped. The superclass still sees every result
     * afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending fields must still be set; a dialog cancel or button may already
                // have reset them to -1.
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSetAsSound(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Dispatches clicks from the control bar by view id; the listener is attached in onCreate to
     * play, pause, previous, next and both mode indicators. Ids not matched here are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == com.oblaro.inc.lagu.natal.popular.R.id.play) {
                // Play hands the local playlist to the service, clears its start offset and sends
                // the play action with the current index, or 0 when there is no playlist. Without
                // a bound service the click does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.PLAYER_TYPE", 0);
                    startService(intent);

                }
            } else if (id == com.oblaro.inc.lagu.natal.popular.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.oblaro.inc.lagu.natal.popular.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.oblaro.inc.lagu.natal.popular.R.id.prev) {
                // When the service is playing this list the service moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn so the
                // highlight follows, without starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Neither the service's list nor a local list is available.
                    Toast.makeText(this, com.oblaro.inc.lagu.natal.popular.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.oblaro.inc.lagu.natal.popular.R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Same split as previous; the local list advances as a manual step.
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.oblaro.inc.lagu.natal.popular.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.oblaro.inc.lagu.natal.popular.R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between two states and shows a toast for the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.oblaro.inc.lagu.natal.popular.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.oblaro.inc.lagu.natal.popular.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.oblaro.inc.lagu.natal.popular.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.oblaro.inc.lagu.natal.popular.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.oblaro.inc.lagu.natal.popular.R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.oblaro.inc.lagu.natal.popular.R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context menu entries carry the track position as the item id and the action as the group id:
     * 1 to 3 set a ringtone, notification or alarm sound, 4 shares, 6 shows track info, and 11 to
     * 19 download, cancel, play, pause, stop, rewind or delete. An item id of -1 or an unknown
     * group goes to the superclass, and the method returns true for everything handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;
        int position = item.getItemId();
        if (position != -1) {
            int type = item.getGroupId();
            switch (type) {

                case 1:
                    position = item.getItemId();
                    // Setting a system sound needs the write-settings permission first. When it is
                    // held, requestSetAsSound moves on to the storage permission; otherwise the
                    // user is asked to open the settings screen with type and position stashed for
                    // onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    position = item.getItemId();
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(PERMISSION_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    position = item.getItemId();
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(PERMISSION_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    position = item.getItemId();
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // When the item yields no text, the share falls back to
                                // listening_to with the app name, so the shared text is never
                                // empty.
                                String shareText = getNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    String appName = ResourceHelper.getAppName(this, appNameId);
                                    shareText = getString(com.oblaro.inc.lagu.natal.popular.R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, com.oblaro.inc.lagu.natal.popular.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.oblaro.inc.lagu.natal.popular.R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        // The share intent is sent only when an item was found; the error paths
                        // above only show a toast.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    position = item.getItemId();
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog for
                            // GETTING_TRACK_INFO reads it to start the loader.
                            gettingTrackInfo = selectedItem;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    position = item.getItemId();
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams are fetched. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent starts the
                        // cache service with the uri and the AUTOPLAY flag, which is true for
                        // group 11 and false for group 12.
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Context context = getApplicationContext();
                                    intent = new Intent(
                                            "com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD",
                                            null, context, AudioCacheService.class);
                                    intent.putExtra(
                                            "com.oblaro.inc.lagu.natal.popular.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra(
                                            "com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    position = item.getItemId();
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Context context = getApplicationContext();
                                    intent = new Intent(
                                            "com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD",
                                            null, context, AudioCacheService.class);
                                    intent.putExtra(
                                            "com.oblaro.inc.lagu.natal.popular.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra(
                                            "com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    position = item.getItemId();
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    position = item.getItemId();
                    // Groups 14 and 15 both start the selected track.
                    playTrack(position);
                    break;
                case 15:
                    position = item.getItemId();
                    playTrack(position);
                    break;
                case 16:
                    position = item.getItemId();
                    // Pausing applies only when the selected position is the service's current
                    // track of this same list; the start offset and resume flag are cleared before
                    // the pause action is sent.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    position = item.getItemId();
                    // Same check as pause, sending the stop action instead.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    position = item.getItemId();
                    // Rewind. For the track the service is playing, playback seeks to 0 and the
                    // stored cache progress is reset; for any other track only the stored progress
                    // is reset, which needs the cache service. The rows are redrawn only when one
                    // of these happened.
                    boolean statusChanged = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getKey(position), 0);
                            }
                            statusChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getKey(position), 0);
                                statusChanged = true;
                            }
                        }
                        if (statusChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    position = item.getItemId();
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Deletes the cached copy through the bound cache service, or starts
                            // the cache service with a DELETE intent for the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Context context = getApplicationContext();
                                intent = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DELETE",
                                        null, context, AudioCacheService.class);
                                intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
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
     * Sets up the screen in order: toolbar title, the inflated control bar and its click
     * listeners, the list view, the saved state, then the playlist, either loaded through the
     * manager or built directly. Volume keys, the content ad, display rotation and colors come
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.oblaro.inc.lagu.natal.popular.R.string.Audio217155_activity_title);

        // The control bar is a ViewStub that is inflated here with the music_controls layout.
        ViewStub stub = (ViewStub) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.oblaro.inc.lagu.natal.popular.R.layout.music_controls);
            // View.NO_ID keeps the id of the inflated layout's root instead of
            // replacing it with the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached; any that are missing from the layout get no listener.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonView;

        buttonView = (ImageButton) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.recycler);
        // The list view must exist in the layout, since it is dereferenced without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share paths pass it to ResourceHelper.getAppName for the fallback
        // text.
        if (appNameId == -1) {
            appNameId = ResourceHelper.getAppNameId(this);
        }

        // Restores everything onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is redisplayed at once rather than waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is not already loading, a fresh request is made here. Otherwise a load
        // started earlier, for example before a rotation, is still running and its broadcast will
        // deliver the list.
        if (!Audio217155_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    com.oblaro.inc.lagu.natal.popular.R.array.Audio217155_track_types,
                    com.oblaro.inc.lagu.natal.popular.R.array.Audio217155_track_files);

            // An expandable list is loaded from the saved JSON and the refresh action is offered.
            if (playlistExpandable) {

                needRefreshAction = true;

                // One day, passed as MAX_AGE_MILLISECS for the saved playlist.
                long maxAge = DateUtils.DAY_IN_MILLIS;

                // Restoring track info: always reload the playlist
                if (showingTrackInfo) {
                    maxAge = 0L;
                } else if (gettingTrackInfo != null) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {

                // A list that needs no expansion is built synchronously from the resource arrays
                // with the stored modes and shown immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio217155/playlist_692999_633959_217155";
                playlistExpander = playlistExpander.withResources(
                        this,
                        com.oblaro.inc.lagu.natal.popular.R.array.Audio217155_track_files,
                        com.oblaro.inc.lagu.natal.popular.R.array.Audio217155_track_titles,
                        com.oblaro.inc.lagu.natal.popular.R.array.Audio217155_track_descriptions,
                        com.oblaro.inc.lagu.natal.popular.R.array.Audio217155_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // Without saved state the flags cannot be restored, so they are recomputed from the
            // resources; with saved state the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.oblaro.inc.lagu.natal.popular.R.array.Audio217155_track_types,
                        com.oblaro.inc.lagu.natal.popular.R.array.Audio217155_track_files);
            }
            // If the running request is an expansion, the spinner resumes, or is deferred until
            // the menu exists.
            if (Audio217155_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // displayRotation keeps -1 when no default display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-based tinting until onToolbarSwatchReady supplies real colors.
        applyColors(-1);
    }

    /**
     * Builds the two dialogs. AUDIO_INFO inflates its content view and keeps it in infoDialogView
     * for onPrepareDialog and onSaveInstanceState; both the OK button and cancel clear
     * showingTrackInfo. GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops
     * the loader and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case AUDIO_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(com.oblaro.inc.lagu.natal.popular.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(infoDialogView)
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
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(com.oblaro.inc.lagu.natal.popular.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel does something only while a loader exists; with no loader the
                        // dialog is dismissed but gettingTrackInfo is left as it was.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu. Share is pinned as an action with its icon when shareMenuVisible,
     * and removed otherwise. The refresh item is kept only when needRefreshAction, and a spinner
     * deferred by startRefreshing starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.oblaro.inc.lagu.natal.popular.R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(com.oblaro.inc.lagu.natal.popular.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.oblaro.inc.lagu.natal.popular.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.oblaro.inc.lagu.natal.popular.R.id.share);
        }
        if (needRefreshAction) {
            // Capturing the item here is what lets startRefreshing and stopRefreshing change its
            // action view later.
            refreshItem = menu.findItem(com.oblaro.inc.lagu.natal.popular.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.oblaro.inc.lagu.natal.popular.R.id.refresh);

        }

        // Hands over to the base class's three-argument variant with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the long-press menu for a row. Each entry uses the row position as its item id and
     * the group id that onContextItemSelected switches on. An invalid position, or no playlist,
     * leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                // The info entry is offered only when the item exists; otherwise a generic header
                // is used and only the sound and share entries follow.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        com.oblaro.inc.lagu.natal.popular.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.oblaro.inc.lagu.natal.popular.R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry needs both the feature switch and a device that reports
                // telephony.
                boolean hasPhone = hasPhone();
                if (hasPhone) {
                    menu.add(1, position, Menu.NONE,
                            com.oblaro.inc.lagu.natal.popular.R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                        com.oblaro.inc.lagu.natal.popular.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                        com.oblaro.inc.lagu.natal.popular.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, com.oblaro.inc.lagu.natal.popular.R.string.audio_context_menu_share);
            }

        }

    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info loader, stops the blinking time and drops the service reference,
        // so late callbacks find nothing to update.
        super.onDestroy();
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        gettingTrackInfo = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    /**
     * Handles the options menu; result false sends the item on to the superclass. Share prefers
     * the service's now-playing text when a track is prepared and the local playlist's current
     * item otherwise. Stop and refresh are sent to the services, and the mode items set shuffle or
     * repeat without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;
        switch (item.getItemId()) {
            case com.oblaro.inc.lagu.natal.popular.R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // Empty text and the no_track placeholder are skipped, so the placeholder
                    // shown when nothing plays is never shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(com.oblaro.inc.lagu.natal.popular.R.string.no_track))) {
                        nowPlaying = getString(com.oblaro.inc.lagu.natal.popular.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        boolean isStream = currentItem.hasWebUrl();
                        // Web-url tracks get their uri appended after one space, as
                        // getNowPlayingText does for local items.
                        if (isStream) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else {
                    // A current index of -1 means no track is selected, and the text stays empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Fallback text with the app name, so the share is never empty.
                if (nowPlaying.length() == 0) {
                    String appName = ResourceHelper.getAppName(this, appNameId);
                    nowPlaying = getString(com.oblaro.inc.lagu.natal.popular.R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case com.oblaro.inc.lagu.natal.popular.R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case com.oblaro.inc.lagu.natal.popular.R.id.refresh:
                // The scroll position and playback state are stored before the list is rebuilt.
                saveListPreferences();
                expandPlaylist();
                break;
            case com.oblaro.inc.lagu.natal.popular.R.id.shuffle_mode_on:
                // Shuffle items return false so the superclass also sees them after the mode is
                // set.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case com.oblaro.inc.lagu.natal.popular.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case com.oblaro.inc.lagu.natal.popular.R.id.repeat_mode_off:
                // Without a playlist the repeat items are left to the superclass and no mode is
                // stored.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case com.oblaro.inc.lagu.natal.popular.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case com.oblaro.inc.lagu.natal.popular.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case com.oblaro.inc.lagu.natal.popular.R.id.goto_current_track:

                // This item only shows a toast.
                Toast.makeText(this, com.oblaro.inc.lagu.natal.popular.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                result = false;
                break;

        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are stored on every pause, so refreshList can
        // scroll back later.
        saveListPreferences();

        retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. AUDIO_INFO copies the trackInfo fields into the view;
     * each optional field hides its heading, divider and text together when empty.
     * GETTING_TRACK_INFO starts the loader for gettingTrackInfo, choosing a stream download, an
     * asset reader or a metadata reader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == AUDIO_INFO) {
            TextView textView;
            // Nothing is filled until showingTrackInfo is set and the view has been inflated.
            if (showingTrackInfo && infoDialogView != null) {

                textView = (TextView) infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(com.oblaro.inc.lagu.natal.popular.R.string.track_has_no_title));
                    }
                }

                View heading;
                View line;
                heading = infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.artist_heading);
                line = infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.artist_line);
                textView = (TextView) infoDialogView
                        .findViewById(com.oblaro.inc.lagu.natal.popular.R.id.artist_text);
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

                heading = infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.album_heading);
                line = infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.album_line);
                textView = (TextView) infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.album_text);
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

                heading = infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.year_heading);
                line = infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.year_line);
                textView = (TextView) infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.year_text);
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

                heading = infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.shoutcast_heading);
                line = infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.shoutcast_line);
                textView = (TextView) infoDialogView
                        .findViewById(com.oblaro.inc.lagu.natal.popular.R.id.shoutcast_text);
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

                heading = infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.description_heading);
                line = infoDialogView.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.description_line);
                textView = (TextView) infoDialogView
                        .findViewById(com.oblaro.inc.lagu.natal.popular.R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) infoDialogView
                                .findViewById(com.oblaro.inc.lagu.natal.popular.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new description has been
                            // laid out; scrolling before layout would not reach the saved offset.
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
        } else if (id == GETTING_TRACK_INFO) {
            if (gettingTrackInfo != null) {
                final AudioItem item = gettingTrackInfo;
                // For a live stream, a uri that differs from lastBad7Html starts a
                // DownloadListenerHost whose callback receives the result. An equal or null uri
                // shows the info at once from an empty result, which yields the item title and a
                // blank stream-status block.
                if (item.type.isLiveStream()) {

                    if (isDifferentHtml(item.uri)) {
                        gettingTrackInfo = item;

                        Audio217155_AudioItemDownloadCallback listener = new Audio217155_AudioItemDownloadCallback(this, item);
                        DownloadListenerHost downloadTask = new DownloadListenerHost(listener);
                        infoLoadTask = downloadTask;
                        String url = item.uri;
                        downloadTask.execute(new String[]{url});
                    } else {
                        DownloadResult result = DownloadResult.empty();
                        showTrackInfo(item, result);
                    }
                } else {

                    gettingTrackInfo = item;

                    // Files go through a track-info callback: assets are read via a file
                    // descriptor, other uris via StreamMetadataTask.
                    Audio217155_AudioItemTrackInfoCallback listener = new Audio217155_AudioItemTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoLoadTask = assetTask;

                        try {
                            AssetManager assets = getAssets();
                            String uriStr = item.uri;
                            // A dialog restored before the playlist has loaded has no folder, and the
                            // asset is then missing.
                            String folder = (playlist != null) ? playlist.folder : null;
                            String key;
                            // A non-empty folder is prefixed to the asset name; for example,
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                key = folder + "/" + uriStr;
                            } else {
                                key = uriStr;
                            }
                            AssetFileDescriptor descriptor = assets.openFd(key);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio217155_ShowAudioItemRunnable(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        infoLoadTask = metadataTask;

                        String key = item.uri;
                        metadataTask.execute(new String[]{key});
                    }

                }
            } else if (handler != null) {
                // No item is known, for example after a restore without one, so the failure
                // runnable is posted instead.
                handler.post(new Audio217155_UnableToGetTrackInfoRunnable(this));
            }
        }

    }

    /**
     * Re-checks the submenu entries each time the menu is shown so they match the stored modes;
     * any repeat mode without its own entry checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(com.oblaro.inc.lagu.natal.popular.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(com.oblaro.inc.lagu.natal.popular.R.id.shuffle_mode_off);
                } else {
                    subItem = subMenu.findItem(com.oblaro.inc.lagu.natal.popular.R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }

            }
        }

        menuItem = menu.findItem(com.oblaro.inc.lagu.natal.popular.R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem subItem;
                int subId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subId = com.oblaro.inc.lagu.natal.popular.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = com.oblaro.inc.lagu.natal.popular.R.id.repeat_mode_all;
                        break;
                    case OFF:
                        subId = com.oblaro.inc.lagu.natal.popular.R.id.repeat_mode_off;
                        break;
                    default:
                        subId = com.oblaro.inc.lagu.natal.popular.R.id.repeat_mode_off;
                        break;

                }
                subItem = subMenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the permission request code back to a RingtoneManager type and applies it to
     * pendingPosition when the first result is granted. Pending fields are reset afterwards on
     * every path, including denial and unknown codes, which the superclass receives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return, and ads are refreshed with them.
        if (playlistExpandable) {
            AdsHelper.refreshAds();

            // On return to the activity, an expanded but unsaved list is expanded again. A saved
            // list is reloaded if it is at most 24 hours old.
            PlaylistStatus status = Audio217155_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while it is
     * showing; otherwise the last stored value is written unchanged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // gettingTrackInfo is written only when set, so onCreate reads null for it otherwise.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View scrollView = infoDialogView
                        .findViewById(com.oblaro.inc.lagu.natal.popular.R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Reads the player type, binds the audio service, registers the three receivers and syncs the
     * seek bar. Each receiver is registered with the broadcast permission string, so only senders
     * that hold that permission are delivered.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.oblaro.inc.lagu.natal.popular.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playbackConnection then
            // stores the service reference.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.broadcast.STATE_CHANGED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.POSITION_CHANGED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.TRACK_CHANGED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }

        // The seek bar stays disabled until the service is connected, since updateSeekBar needs
        // the service.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving it, cancels the cache task,
     * unbinds, unregisters every receiver and drops cached views, so the next onStart starts from
     * a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio217155_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding here covers both a finished and a pending bind.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // With the title view reference dropped, the next updateSeekBar loads the title from the
        // service again; the seek bar reference is also dropped so progressRunnable stops
        // rescheduling.
        trackTitleView = null;

        seekBar = null;

        // Hides the spinner; a later broadcast can no longer reach the unregistered receiver to do
        // it.
        stopRefreshing();
    }

    /**
     * A toolbarColor of -1 means no color was supplied, so the control bar keeps its background;
     * otherwise it takes the toolbar color. The title color goes to applyColors, where -1 again
     * means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                        int toolbarTitleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) this
                    .findViewById(com.oblaro.inc.lagu.natal.popular.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);

            }
        }
        applyColors(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Moves the local current index, then plays the row's item through the service. With a bound
     * service it sends the play action with the position; if the service is not yet bound it also
     * binds with that same intent. Without a service only the local index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The item is read from the adapter, which must be a PlaylistAdapter.
            item = ((PlaylistAdapter) adapter).getItem(position);
        }

        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the title view makes the following updateSeekBar reload the title for
                // the new track.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * stored by saveListPreferences, defaulting to 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist,
                        com.oblaro.inc.lagu.natal.popular.R.layout.audio_list_row_audio217155);
                recyclerView.setAdapter(listAdapter);
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on a
            // different list. Either way the flag is cleared, so it fires at most once.
            if (refreshPending && playlist != null && audioService != null) {

                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }

    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Static sync step run before the two lists are compared.
                Playlist.sync();
                // When the service list does not match the old local list, the track to select is
                // worked out. A service list that is not the same list as newPlaylist leaves the
                // service untouched and ends here.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the service's current
                    // item. Otherwise the item is searched in the new list, first by item and then
                    // by uri; for example, if the service plays an item found at index 5 of
                    // newPlaylist, that becomes its current index.
                    int foundTrack = serviceList.getCurrentIndex();
                    if (foundTrack == -1 || !AudioItem.areSame(serviceList.getItem(foundTrack),
                            audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            foundTrack = newPlaylist.indexOf(serviceTrack);
                            if (foundTrack == -1) {
                                foundTrack = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            foundTrack = -1;
                        }
                    }
                    // A search that found nothing leaves -1, which is not a valid index, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(foundTrack)) {
                        newPlaylist.setCurrentIndex(foundTrack);
                    }
                }
                // The new list takes over the service's playback state, and the service then plays
                // from the new list with its start offset cleared.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index when a playlist exists. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void saveListPreferences() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Stashes type and position, then asks the user to open the system write-settings screen for
     * this package. OK launches it for a result handled in onActivityResult; Cancel, any other
     * button or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        String message = getString(com.oblaro.inc.lagu.natal.popular.R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.oblaro.inc.lagu.natal.popular"));
                        startActivityForResult(intent, ACTION_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Needs the storage permission before a sound file can be set. When it is missing, an
     * explanation dialog may come first, then the system request is made with the type as its
     * request code so onRequestPermissionsResult can route it. When it is held, the type is mapped
     * to a RingtoneManager constant, applied and the pending fields cleared.
     */
    private void requestSetAsSound(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            String message = null;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                message = getString(com.oblaro.inc.lagu.natal.popular.R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // pendingType is read here rather than the type argument, so a
                                // value already reset to -1 would be passed instead.
                                ActivityCompat.requestPermissions(Audio217155.this, permissions, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {

            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * It requires mounted external storage, a playlist, a valid position and an item that is not a
     * live stream; a ringtone also requires telephony. Every failed condition shows a toast
     * instead.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {

                        // getTypeName throws for any type other than ringtone, notification or
                        // alarm; the callers here pass only those three.
                        Toast.makeText(this, getString(com.oblaro.inc.lagu.natal.popular.R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean phone = hasPhone();
                        if (!phone && type == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, com.oblaro.inc.lagu.natal.popular.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, com.oblaro.inc.lagu.natal.popular.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.oblaro.inc.lagu.natal.popular.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(
                    this,
                    getString(com.oblaro.inc.lagu.natal.popular.R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the current playlist, which may be null, to the manager through its static slot, then
     * requests a SAVE to the shared JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.action.SAVE", null, this,
                Audio217155_PlaylistManager.class);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", "Audio217155_playlist.json");

        Audio217155_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is looked up once and then cached; if it is not in the layout the call does
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this
                    .findViewById(com.oblaro.inc.lagu.natal.popular.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator and stores
     * REPEAT_MODE for getRepeatMode. The menu paths pass a null message, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local list and the service's list. The service list is skipped when
     * hasSameOrder(playlist) holds, since playlist was already shuffled just above. The mode is
     * then stored for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSame = false;

                if (playlist != null) {
                    isSame = serviceList.hasSameOrder(playlist);
                }

                if (!isSame) {
                    serviceList.shuffle();
                }
            }
        }
        // The indicator and the preference are updated even when neither list exists, so the
        // choice still applies to the next list built.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this
                    .findViewById(com.oblaro.inc.lagu.natal.popular.R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is saved even when no title view
     * exists yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this
                    .findViewById(com.oblaro.inc.lagu.natal.popular.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.oblaro.inc.lagu.natal.popular.R.layout.audio_main);
    }

    /**
     * The same listener serves both buttons and tells them apart by the button id; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(
                this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called when a track-info load finishes. Loader state is cleared at once; the dialog work is
     * posted to the handler so it runs on the UI thread. The progress dialog is removed, the
     * trackInfo fields are rebuilt from the item and the download result, and the info dialog is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
        infoLoadTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);

                    // The empty result is recognised by identity with DownloadResult.empty(); it
                    // gives the plain item title and a blank stream-status block.
                    if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = downloadResult.getSongTitle();
                        if (songTitle.length() > 0) {
                            // The song title is appended below the title after a blank line. For
                            // example, "Song" with "Live set" gives "Song\n\nLive set" on a "\n"
                            // platform.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String tmpStatus;
                        // Any non-zero status counts as online. The five status lines are
                        // joined with the platform line separator.
                        if (downloadResult.status != 0) {
                            tmpStatus = getString(com.oblaro.inc.lagu.natal.popular.R.string.metadata_status_online);
                        } else {
                            tmpStatus = getString(com.oblaro.inc.lagu.natal.popular.R.string.metadata_status_offline);
                        }
                        String tmpCurrent = getString(com.oblaro.inc.lagu.natal.popular.R.string.metadata_current_listeners,
                                downloadResult.currentListeners, downloadResult.uniqueListeners);
                        String tmpPeak = getString(com.oblaro.inc.lagu.natal.popular.R.string.metadata_peak_listeners,
                                downloadResult.peakListeners);
                        String tmpMax = getString(com.oblaro.inc.lagu.natal.popular.R.string.metadata_max_listeners,
                                downloadResult.maxListeners);
                        String tmpBitrate = getString(com.oblaro.inc.lagu.natal.popular.R.string.metadata_bitrate,
                                downloadResult.bitrate);
                        trackInfoShoutcast = tmpStatus + lineSeparator + tmpCurrent + lineSeparator
                                + tmpPeak + lineSeparator + tmpMax + lineSeparator + tmpBitrate;
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(AUDIO_INFO);
                }
            });
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the reused Toast's text is replaced and
     * shown.
     */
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
     * True when the telephony service is unavailable or the phone type is anything but NONE, so
     * only a device that reports no phone radio counts as phoneless.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(com.oblaro.inc.lagu.natal.popular.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(com.oblaro.inc.lagu.natal.popular.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(com.oblaro.inc.lagu.natal.popular.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * False for a null uri and for one equal to lastBad7Html, so in both cases no stream download
     * is started.
     */
    private boolean isDifferentHtml(String html) {
        boolean isDifferent = false;
        if (html != null) {
            if (!html.equals(lastBad7Html)) {
                isDifferent = true;
            }
        }
        return isDifferent;
    }

    /**
     * With a menu item the spinner replaces it now; without one the request is remembered for
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, com.oblaro.inc.lagu.natal.popular.R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred start, so a menu created later shows no spinner.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * list; then it is sized to the track duration, given the current position and time labels,
     * and scheduled for progress updates while playing. Dragging seeks only while this list is
     * playing, though the time label follows the drag either way.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) this
                .findViewById(com.oblaro.inc.lagu.natal.popular.R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is reloaded from the service only after the view reference was
                    // dropped by onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the bar and label then show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();

                    // A duration of -1 likewise shows "0:00" as the total.
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first progress update is posted one second ahead; progressRunnable
                        // keeps rescheduling itself from there.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // A track that is not yet prepared shows an empty bar.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
     * other mode reset the shuffle drawable and tint it with the icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(com.oblaro.inc.lagu.natal.popular.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(com.oblaro.inc.lagu.natal.popular.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and this list is the
     * service's current list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both in the
     * accent color; OFF and any other mode show the repeat drawable in the icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(com.oblaro.inc.lagu.natal.popular.R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.oblaro.inc.lagu.natal.popular.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.oblaro.inc.lagu.natal.popular.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.oblaro.inc.lagu.natal.popular.R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.oblaro.inc.lagu.natal.popular.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.oblaro.inc.lagu.natal.popular.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Below Android M there is no write-settings permission to check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Updates the bar and current time once a second while the service is playing, then reposts
     * itself. It stops when the service no longer plays, the service reference is gone or the seek
     * bar reference was dropped in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int serviceTime = audioService.getPosition();
                    if (serviceTime != -1) {
                        seekBar.setProgress(serviceTime);
                        setCurrentTime(TimeFormat.format(serviceTime));
                    } else {
                        // A position of -1 is passed on as progress, and the bar clamps it to its
                        // minimum of 0.
                        seekBar.setProgress(serviceTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * On connection, stores the service, syncs the seek bar and starts blinking the time if
     * playback is paused. It then reconciles playlists: an empty service list receives the local
     * one, and a service list that isSameAs the local list replaces it so both sides share one
     * object. A pending refresh then plays track 0, and the indicators are redrawn from the stored
     * modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder must be a CacheServiceBinder, since it is cast without a check.
            CacheServiceBinder binder = (CacheServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                } else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // From here the activity and the service hold the same Playlist object, so
                        // index changes made by either are seen by both.
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResume(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
                            listAdapter.setPlaylist(currentPlaylist);
                        }
                    }

                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }

            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            CacheServiceBinder binder = (CacheServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.requestCache("Audio217155_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };
    /**
     * Each tick toggles the current-time label between visible and invisible. It is started while
     * playback is paused and stopped, with the label made visible, when playback resumes, prepares
     * or stops, and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Turns service broadcasts into UI updates, ignoring all of them unless the service is playing
     * this screen's list. Besides the per-state updates, every STATE_CHANGED redraws the list
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent i) {
            String action = i.getAction();

            boolean playlistIsPlaying = isPlayingCurrentPlaylist();

            if (playlistIsPlaying) {
                if ("com.oblaro.inc.lagu.natal.popular.broadcast.STATE_CHANGED".equals(action)) {
                    String s = i.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.STATE");
                    // Enum.valueOf throws if the state extra is missing or not a PlaybackState
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Preparing shows the new title and the pause button and resets the bar
                        // and time to zero before playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped resets the bar and time, shows play and stops the blinking. The
                        // title is cleared unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(com.oblaro.inc.lagu.natal.popular.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            String no_track = getString(com.oblaro.inc.lagu.natal.popular.R.string.no_track);
                            if (statusText != null
                                    && !statusText.equals(no_track)) {
                                setTrackTitle("");

                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        int position = i.getIntExtra("com.oblaro.inc.lagu.natal.popular.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }

                } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. Non-empty text that arrives while
                    // the service is stopped clears the title instead, unless the title already
                    // reads no_track.
                    String title = i.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(com.oblaro.inc.lagu.natal.popular.R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            String no_track = getString(com.oblaro.inc.lagu.natal.popular.R.string.no_track);
                            if (statusText != null
                                    && !statusText.equals(no_track)) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if (!"com.oblaro.inc.lagu.natal.popular.broadcast.TRACK_CHANGED".equals(action)
                        && "com.oblaro.inc.lagu.natal.popular.broadcast.ERROR".equals(action)) {
                    String error = i.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent i) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent i) {
            String action = i.getAction();
            if (!"com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED swap in the new list with the stored
     * modes, sync it into the service and redraw; LOADED also saves the list and syncs the seek
     * bar. NOT_LOADED falls back to expanding from resources, and ERROR with ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent i) {
            String action = i.getAction();
            if ("com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service list is the old
                // local list or the service has none. It stays false without a service, so the
                // later hand-over never runs without one.
                boolean serviceListIsCurrent = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        serviceListIsCurrent = serviceList.isSameAs(playlist);
                    } else {
                        serviceListIsCurrent = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio217155_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored modes, read before the swap, override whatever the loaded list
                    // carried.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    savePlaylist();

                    if (serviceListIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // After a load, a paused service playing this list restarts the blinking time
                    // label.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, taken before the list is replaced.
                boolean serviceListIsCurrent = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        serviceListIsCurrent = serviceList.isSameAs(playlist);
                    } else {
                        serviceListIsCurrent = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio217155_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceListIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion is finished, or produced no list; either way the spinner stops.
                stopRefreshing();
            } else if (!"com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.oblaro.inc.lagu.natal.popular.Audio217155.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = i.getStringExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws for a status string that is not a PlaylistStatus name;
                    // statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * the service's playback state. doInBackground returns true when any entry changed, and
     * onPostExecute then redraws the list unless the task was cancelled. It reads the activity's
     * fields directly and checks for cancellation before each item.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {
        Audio217155 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, before the loop.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    // The playing-state checks below apply only when the service is playing this
                    // same list.
                    boolean serviceListIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (serviceListIsCurrent) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, isCurrent is compared against a
                        // placeholder item, and every current-item check below also requires
                        // serviceListIsCurrent.
                        serviceItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded entry keeps its downloaded flag only when
                                // caching is enabled and the cached file still exists. In every
                                // other case the flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean isCached = cacheEnabled && activity.isCachedFile(uri);
                                    if (!isCached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }

                                }

                                // With auto-download on, a queued entry for a downloadable item
                                // that is not a live stream starts downloading. An entry still
                                // marked playing or streaming is set to stopped unless it is the
                                // service's current track of this list.
                                CacheItem.ItemStatus status = cacheItem.status;
                                if (autoDownload && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.ItemStatus.PLAYING ||
                                        status == CacheItem.ItemStatus.STREAMING) {
                                    if (!serviceListIsCurrent || !isCurrent) {

                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current track takes its status from the live service
                            // state: streaming or playing while playing, paused while paused. A
                            // stopped service leaves the status as it is.
                            if (serviceListIsCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    result = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service only the downloaded flags are rechecked, using the same
                    // rule as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean isCached = cacheEnabled && activity.isCachedFile(uri);
                                    if (!isCached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boxed flag tells onPostExecute whether a redraw is needed.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task never redraws, even if it changed entries before the cancel.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }
}
