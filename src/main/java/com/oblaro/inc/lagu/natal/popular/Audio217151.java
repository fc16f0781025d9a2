/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, seek, shuffle and repeat requests to a bound AudioService as
 * start intents. The playlist is either built straight from resource arrays or, when expandable,
 * loaded and expanded by the playlist manager service, whose results come back as broadcasts and
 * are adopted as the playlist shared with the audio service. onStart binds the audio service and
 * registers the three receivers, and onStop unbinds and unregisters them, so state broadcasts
 * update the seek bar, title and buttons only while the screen is started. Track-info dialogs,
 * ringtone and alarm sounds with their permission flows, and sharing hang off per-track context
 * menu groups, while shuffle and repeat choices persist in shared preferences that are read back
 * on every use.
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

/**
 * Activity class for Audio activity.
 */
@SuppressWarnings({"unused", "Convert2Diamond", "SimplifiableIfStatement"})
public class Audio217151 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Playlist manager
    private static final String STORAGE_FILENAME = "Audio217151_playlist.json";

    // Static, so one helper is shared by every instance of this activity; isParentReachable asks
    // it with the "material" key.
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private static boolean enabled = true;

    // Item id that onContextItemSelected treats as no track; the context menu adds each entry with
    // the track position as its item id, so real ids start at 0.
    private static final int NO_TRACK_INDEX = -1;

    // Audio service
    private AudioService audioService;
    // serviceBound becomes true only in onServiceConnected, while bindRequested marks a
    // bindService call already made; onStart binds only when both are false and onStop unbinds
    // when either is true, so each start/stop pair holds exactly one binding.
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Audio cache service
    private AudioCacheService cacheService;
    // Set and cleared by cacheConnection; cacheService itself keeps its reference after a
    // disconnect, and the code tests cacheService for null rather than this flag.
    private boolean cacheBound;

    // Broadcast receiver for Audio service
    private AudioServiceReceiver audioReceiver;

    // Broadcast receiver for set ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // Broadcast receiver for PlaylistManager service
    private PlaylistManagerReceiver playlistReceiver;

    // Background task that updates the cache state of the playlist items
    private CacheUpdateTask cacheUpdateTask;

    // Set true if a reload is required
    private boolean needsReload;

    // Set while the activity instance is retained for a configuration change
    private boolean retaining;

    // Assigned in onCreate before any playlist is attached; its adapter stays null until
    // refreshList installs a PlaylistAdapter.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu item
    private MenuItem refreshItem;
    // refreshPending records that startRefreshIndicator ran before the options menu existed, so
    // onCreateOptionsMenu can start the spinner later; refreshAction decides whether the refresh
    // item stays in the menu at all. Both survive rotation through the saved instance state.
    private boolean refreshPending;
    private boolean refreshAction;

    // Track info request in progress
    AudioItem pendingItem;
    // infoTask is the track-info loader started from onPrepareDialog(3); showTrackInfo and the
    // progress dialog's cancel listener clear it. lastBadHtml is compared with a live stream's uri
    // by isNewHtml and is carried across rotation.
    TrackInfoLoader infoTask;
    volatile String lastBadHtml;

    // Track info dialog
    boolean showingTrackInfo;
    // Text for the track-info dialog, filled by showTrackInfo and written into the views by
    // onPrepareDialog(2); kept in fields so onSaveInstanceState can carry it across rotation and
    // the dialog can be rebuilt with the same content.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Scroll offset of the dialog's description, captured in onSaveInstanceState while the dialog
    // shows and restored with a posted scrollTo.
    int trackInfoScrollY;
    private View trackInfoView;

    // -1 means the app name resource id has not been looked up yet; onCreate fills it once through
    // ResourceHelper.
    int appNameId = -1;
    // toolbarColor holds the last muted swatch colour applied to the controls; playlistExpandable
    // decides whether the playlist comes from the playlist manager service instead of being built
    // from resources; statusText mirrors the title shown in the controls and is saved across
    // rotation.
    private int toolbarColor;
    private boolean playlistExpandable;
    private String statusText;

    // Theme colors
    private int accentColor = 0xDFFFFFFF;
    // Both start at the same value and are replaced in applyTheme: accentColor tints the main
    // controls and a chosen mode, baseColor tints the shuffle and repeat indicators when their
    // mode is off.
    private int baseColor = 0xDFFFFFFF;

    // Media controls UI
    private AudioCacheStore cachedText;
    // The playlist shown here. When onServiceConnected finds the service's playlist isSameAs this
    // one, the field takes the service's own instance, so index and mode changes made here are
    // made on the object the service holds.
    private Playlist playlist;
    // These views are looked up lazily and cached; titleView and seekBar are cleared in onStop,
    // and titleView also in playTrack, so the next lookup finds the view again and updateSeekBar
    // re-reads the title from the service.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // Play and pause buttons
    private ImageButton playButton;
    // Only one of the two is visible at a time; updatePlayButtons hides play and shows pause while
    // the service is playing this playlist.
    private ImageButton pauseButton;

    // Requested operation and track index for operation on permission result
    private int pendingRequestCode = -1;
    // The sound request waiting on a permission or the write-settings screen: the code is 1
    // ringtone, 2 notification or 3 alarm, and the position is the track index. -1 in both means
    // nothing pending, and every dialog outcome resets them.
    private int pendingPosition = -1;

    // Overwritten in onStart from PodcastPreferences.
    private PlayerType playerType = PlayerType.STREAM;

    // Toast notification
    private Toast toast = null;

    // Context menu options
    private boolean allowRingtone = true;
    // These flags gate the context menu: onCreateItemContextMenu adds an entry only when its flag
    // is set, and onContextItemSelected checks the flag again before acting.
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;

    // Show share action on toolbar
    private boolean showShareAction = true;

    // Display rotation at creation
    private int currentRotation = -1;

    // Connection to the audio playback service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a CacheServiceBinder; the service object is read from its
            // serviceReference, and the seek bar is refreshed at once so the controls reflect
            // playback already in progress.
            audioService = (AudioService) ((CacheServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service restarts the blinking of the current time, just as the Paused
            // broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // When the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance and gives it to the adapter so both show one list;
            // when the service has none or an empty one, ours is handed over. A different
            // non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                }
                // needsReload asks for the first track to start as soon as the service is
                // available; clearing it keeps a later reconnect from restarting playback.
                if (needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
            }
            // The icons come from loadShuffleMode and loadRepeatMode, which read the stored
            // preferences before the playlist or the service.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Requests the cache data file named for this activity as soon as the cache service
            // connects.
            cacheService = (AudioCacheService) ((CacheServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio217151_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cached text store is dropped together with the connection.
            cacheBound = false;
            cachedText = null;
        }
    };

    // False for null; otherwise true unless the value equals lastBadHtml. onPrepareDialog passes a
    // live stream's uri, so a uri equal to the saved lastBadHtml skips the network query and the
    // dialog shows an empty result.
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }
        return isNew;
    }

    // The value is sent as the manager's maximum age in milliseconds. Callers pass
    // DateUtils.DAY_IN_MILLIS (one day), or 0 when onCreate restores a track-info dialog.
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Started rather than bound: the outcome comes back only as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to playlistReceiver, and the latter makes the receiver
        // call expandPlaylist.
        Intent intent = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.action.LOAD", null,
                this, Audio217151_PlaylistManager.class);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", STORAGE_FILENAME);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Ends a track-info load. infoTask and pendingItem are cleared first so a rotation after this
    // point does not restart the load, and the dialog work is posted to handler, which was created
    // on the activity's main thread, so it runs after the current callback returns.
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    public void run() {
                        // The progress dialog (id 3) is removed before the info dialog (id 2) is
                        // shown.
                        removeDialog(3);
                        // A null or empty result gives the item title alone and no stream section.
                        if (result == null || result == DownloadResult.empty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        } else {
                            // With a song title the header becomes the item title, two line
                            // separators and the song: item "Radio" and song "Tune" give "Radio",
                            // a blank line, then "Tune". The stream section lists status, current
                            // and unique listeners, peak, maximum and bitrate, one per line;
                            // status reads online whenever result.status is non-zero.
                            String eol = System.getProperty("line.separator");
                            String s = result.getSongTitle();
                            if (s.length() > 0) {
                                trackInfoTitle = item.title + eol + eol + s;
                            } else {
                                trackInfoTitle = item.title;
                            }
                            String status = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                            trackInfoShoutcast = status + eol +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                        }
                        // Artist, album and year stay empty on this path, so onPrepareDialog hides
                        // those three sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // A fresh dialog starts at the top of the description, and
                        // showingTrackInfo marks it for saving across rotation.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                }
            );
        }
    }

    //
    // ItemClickListener

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    //
    // ContextMenuListener

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid index. Each entry uses the track position as its item
        // id and the action as its group id, which onContextItemSelected decodes: 6 track info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists, since the dialog needs its
                // title and uri.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony; isPhone is false only when the device reports
            // PHONE_TYPE_NONE.
            if (allowRingtone && isPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // SEQUENTIAL and any unexpected mode reset the drawable and tint it with baseColor; SHUFFLE
    // only retints with accentColor and keeps the drawable already shown.
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // The activity's playlist is reshuffled on each switch to SHUFFLE. The service's playlist is
    // reshuffled only if its order differs from ours, which matters when both hold the same object
    // after onServiceConnected: the first shuffle already reordered it, so hasSameOrder is true
    // and no second shuffle happens.
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The mode is stored by enum name under PLAYLIST_MODE in a private preferences file and
        // read back with valueOf, so a stored name must remain a ShuffleMode constant or loading
        // throws. commit writes synchronously before the toast appears.
        SharedPreferences sharedPref = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity" ,Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the indicator button shows a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // OFF and unexpected modes use the plain repeat icon tinted with baseColor; ONE_TRACK switches
    // to the repeat-one icon and ALL_TRACKS to the plain icon, both tinted with accentColor.
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // The service is told through setRepeatMode and the activity's playlist directly, so both
    // agree even when they are different objects; the mode is then stored under REPEAT_MODE, read
    // back by loadRepeatMode.
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPref = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity" ,Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    //
    // AndromoActivity overrides

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217151_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //
    // Activity overrides

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by requestWriteSettings. The
        // result code is not used: canWriteSettings is asked again, and handleSetSound continues
        // with the saved code and position only if writing is now allowed and a request is still
        // pending; otherwise the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        handleSetSound(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts its current index, or 0
            // without a playlist; PLAYER_TYPE 0 is the same value onStart sends when binding.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service is playing this playlist, skipping goes through the service so
                // playback follows; otherwise only the local selection moves and the list is
                // redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The next shuffle mode is based on the stored preference, not on the playlist
                // field, so the button toggles even before a playlist exists.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap steps the stored repeat mode from OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id the action, as set in
        // onCreateItemContextMenu.
        int position = item.getItemId();
        if (position != NO_TRACK_INDEX) {
            switch (item.getGroupId()) {
                // Sound settings need the write-settings grant first: with it, handleSetSound goes
                // on to the storage permission; without it, requestWriteSettings asks the user and
                // onActivityResult resumes. Each case returns true even when its flag blocks it,
                // so the item counts as handled.
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            handleSetSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            handleSetSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            handleSetSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    return true;
                case 4:
                    // The share text comes from getListeningText; an empty result falls back to
                    // the listening_to string with the app name.
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String s = getListeningText(track);
                                if (s.length() == 0) {
                                    String appName = ResourceHelper.getAppName(this, appNameId);
                                    s = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // The item is stored so onPrepareDialog(3) can start the load when the progress
                // dialog appears.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Downloads apply only to downloadable, non-live items. The bound cache service is
                // used when present, otherwise the download intent starts it; the third argument
                // of download matches the AUTOPLAY extra, true here and false in group 12.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the track at this position.
                case 14:
                    playTrack(position);
                    return true;
                case 15:
                    playTrack(position);
                    return true;
                // Pause (16) and stop (17) act only when the service is playing this playlist and
                // the position is its current track; the start position and resume flag are
                // cleared before the intent is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                // Rewind: for the current track the service seeks to 0; in both branches the cache
                // service's stored progress for that track's key is set to 0, and the list is
                // redrawn only if a reset happened. A non-current track without a cache service is
                // left as it is.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean execute = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getKey(position);
                                cacheService.setProgress(uri, 0);
                            }
                            execute = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getKey(position);
                            cacheService.setProgress(uri, 0);
                            execute = true;
                        }
                        if (execute) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // The cached copy is deleted through the bound cache service, or by starting that
                // service with the delete action.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
            }
        }
        // An id equal to NO_TRACK_INDEX and any unknown group fall through to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio217151_activity_title);

        // The controls layout is inflated into the stub, and the stub is hidden if nothing was
        // inflated; setInflatedId(View.NO_ID) leaves the inflated root with the id from its own
        // layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            // Only play and pause are kept in fields, because updatePlayButtons toggles their
            // visibility; the other buttons just get this activity as their click listener.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous button
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Next button
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle mode indicator button
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Repeat mode indicator button
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // A fixed-size vertical list; the layout manager is kept so saveListState and refreshList
        // can save and restore the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ResourceHelper.getAppNameId(this);
        }
        boolean dialogHasBeenShown = false;

        // Restore state after rotation
        if (savedInstanceState != null) {
            // Restores the dialog and refresh state written by onSaveInstanceState, key for key. A
            // restored pendingItem means the track-info progress dialog was up, so it and a
            // showing info dialog both count as a dialog having been shown.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            dialogHasBeenShown = showingTrackInfo;
            if (pendingItem != null) {
                dialogHasBeenShown = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load or create playlist
        needsReload = false;
        // If the manager is already loading or expanding, no new request is sent and the result
        // arrives later through playlistReceiver.
        boolean inProgress = Audio217151_PlaylistManager.isLoadingOrExpanding(this);
        if (!inProgress) {
            // An expandable playlist is loaded through the manager, with a maximum age of one day
            // or 0 when a dialog was up before the restore, and the refresh item is enabled.
            // Otherwise the playlist is built directly from the four resource arrays with the
            // stored shuffle and repeat modes and shown at once.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio217151_track_types, R.array.Audio217151_track_files
            );
            if (playlistExpandable) {
                refreshAction = true;
                long age;
                if (showingTrackInfo || dialogHasBeenShown) {
                    age = 0;
                } else {
                    age = DateUtils.DAY_IN_MILLIS;
                }
                requestPlaylistLoad(age);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio217151/playlist_692999_633959_217151";
                expander = expander.withResources(this, R.array.Audio217151_track_files, R.array.Audio217151_track_titles,
                        R.array.Audio217151_track_descriptions, R.array.Audio217151_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start, expandability and the refresh item are decided again; after a
            // restore the saved values stand. The spinner starts only while an expansion is
            // running, not for a plain load.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio217151_track_types, R.array.Audio217151_track_files
                );
                refreshAction = playlistExpandable;
            }
            if (Audio217151_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Control media volume from this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads
        LinearLayout root = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdsHelper.loadContentAd(this, root);

        // Keep track of the display rotation
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation at creation is recorded; it stays -1 if no display is returned.
        Display display = window.getDefaultDisplay();
        if (display != null) {
            currentRotation = display.getRotation();
        }

        // -1 tells applyTheme to take its colours from the toolbar theme; onToolbarSwatchReady may
        // call it again with a real colour.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Id 2 is the track-info dialog; its inflated view is kept in trackInfoView so
            // onPrepareDialog and onSaveInstanceState can reach its fields and scroll view. OK and
            // cancel both clear showingTrackInfo so the dialog is not restored after rotation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Id 3 is the indeterminate progress dialog shown while info loads; cancelling it
            // cancels the running task and removes the dialog, so the next showDialog(3) builds a
            // new one. With no task running, cancelling leaves pendingItem set.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share item on the AppBar or remove it, as specified by showShareAction.
        if (showShareAction) {
            // With showShareAction set, the share item is forced onto the app bar with its share
            // icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when a refresh is allowed; a start requested before the menu
        // existed is replayed here through refreshPending.
        if (refreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // A running info task is cancelled and the blink timer stopped so neither touches the activity
    // after it is gone; the service reference is then dropped.
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // With a prepared service, the share text is its now-playing text wrapped in
            // listening_to (unless empty or equal to no_track), plus the current item's uri when
            // it is a web URL. Without one, the playlist's current item goes through
            // getListeningText. An empty result falls back to the app name.
            case R.id.share:
                String shareText = "", nowPlayingText, appName;
                if (audioService != null && audioService.isPrepared()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null) {
                        if (nowPlayingText.length() > 0) {
                            if (!nowPlayingText.equals(getString(R.string.no_track))) {
                                shareText = getString(R.string.listening_to, nowPlayingText);
                            }
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            shareText = getListeningText(currentItem);
                        }
                    }
                }
                if (shareText.length() == 0) {
                    appName = ResourceHelper.getAppName(this, appNameId);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            // The shuffle items set processed to false, so the base class also sees them after the
            // mode is stored.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            // Repeat items need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            // The list position is saved before expanding so refreshList can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                processed = false;
                break;
        }
        // The base class runs only for items not fully handled here.
        return processed || super.onOptionsItemSelected(item);
    }

    // Saves the scroll position, playback state and current track to the activity's own
    // preferences each time it leaves the foreground.
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on each showDialog(2): each section (artist, album, year, stream details,
        // description) is shown with its heading and divider only when its text is non-empty and
        // hidden otherwise, and the title falls back to the track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else  {
                        String has_no_title = getString(R.string.track_has_no_title);
                        textView.setText(has_no_title);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the dialog has been laid out and
                        // the description has its height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
        } else if (id == 3) {
            // Id 3 starts the load for pendingItem each time the progress dialog is shown: live
            // streams are queried for stream metadata, bundled assets are read through a file
            // descriptor, and other tracks are read from their remote uri; each loader reports
            // back through its callback.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Query the stream for its metadata
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio217151_AudioItemDownloadCallback listener = new Audio217151_AudioItemDownloadCallback(this, item);
                        DownloadListenerHost task = new DownloadListenerHost(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        // A uri equal to lastBadHtml skips the query, and the dialog shows the
                        // title without stream details.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio217151_AudioItemTrackInfoCallback listener = new Audio217151_AudioItemTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // Read the bundled asset file
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            // A dialog restored before the playlist has loaded has no folder, and the
                            // asset is then missing.
                            String sourceDir = (playlist != null) ? playlist.folder : null;
                            if (sourceDir != null) {
                                // A non-empty folder is joined to the asset name with a slash:
                                // folder "music" and name "a.mp3" give "music/a.mp3"; an empty
                                // folder leaves the name as it is.
                                if (!"".equals(sourceDir)) {
                                    filename = sourceDir + "/" + filename;
                                }
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            // When the open fails the task never runs, so its state is cleared
                            // here and a runnable is posted in its place.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Read the metadata from the remote file
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        String url = item.uri;
                        task.execute(url);
                    }
                }
            } else {
                // With nothing pending, for example after a restore, the progress dialog is
                // removed so it does not stay up, and a toast says the info could not be got.
                if (handler != null) {
                    handler.post(new ShowTrackInfoUnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    // Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    // opens, so they follow changes made through the indicator buttons.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int checkedId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(checkedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(checkedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Request codes 1, 2 and 3 are the sound type passed by handleSetSound; on a grant the
    // matching type is set for pendingPosition. Whatever the outcome, the pending request is
    // cleared afterwards.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Expand or reload the playlist depending on its stored status
            AdsHelper.refreshAds();
            // The stored status picks the step: EXPANDED re-expands from resources, SAVED reloads
            // the stored file with a one-day maximum age, and any other status does nothing.
            PlaylistStatus status = Audio217151_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the instance is kept for a configuration change; onPause clears the flag
        // again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save activity state
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Key names here must stay identical to those read in onCreate. GettingTrackInfo is
        // written only while a load is pending, so onCreate reads null for it otherwise.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise no offset is written and onCreate defaults it to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service
        if (!serviceBound && !bindRequested) {
            // The START intent binds with BIND_AUTO_CREATE, so the service is created if needed
            // and stays up while bound; onServiceConnected finishes the setup.
            bindRequested = true;
            Intent i = new Intent("com.oblaro.inc.lagu.natal.popular.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.oblaro.inc.lagu.natal.popular.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter = null;

        // Create audio service receiver
        if (audioReceiver == null) {
            // Each receiver is registered with the app's broadcast permission, so only senders
            // holding it reach these receivers; the null checks keep a receiver from being
            // registered twice.
            filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.broadcast.STATE_CHANGED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.POSITION_CHANGED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.TRACK_CHANGED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio217151.AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }

        // Create set ringtone service receiver
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio217151.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }

        // Create PlaylistManager service receiver
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio217151.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }

        // Refreshes the controls on each start; onServiceConnected refreshes them again once the
        // binding is live.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding, so no second save is sent while one is running.
        if (playlistExpandable) {
            if (!Audio217151_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        // The cache update task is cancelled; its loop checks isCancelled between items and its
        // result is ignored once cancelled.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind the audio service
        if (serviceBound || bindRequested) {
            // This unbind pairs with the bind in onStart; both flags are reset so the next onStart
            // binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            // Receivers are unregistered and nulled so the next onStart registers fresh ones.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleanup UI
        titleView = null;
        seekBar = null;

        // Stops the spinner; a later expansion starts it again.
        stopRefreshIndicator();
    }

    // A muted colour of -1 leaves the controls' background unchanged; mainColor goes to
    // applyTheme, where -1 likewise means the toolbar theme's colours.
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int mainColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(mainColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //
    // CacheUpdateTask

    final class CacheUpdateTask extends AsyncTask {

        /**
         * The owning activity, read from the background thread for its playlist and both services.
         */
        Audio217151 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Walks the activity's playlist once and brings the cache service's per-item records
            // in line with the files on disk and with playback, returning whether any record
            // changed. Nothing happens without a playlist and a cache service.
            boolean changed = false;
            Playlist activityPlaylist = activity.playlist;
            if (activityPlaylist != null && activity.cacheService != null) {
                // The cache and auto-download settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean retry = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean currentPlaylistMatches = activityPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem active;
                    // When the service plays another playlist, the empty item is used as the
                    // active one, so no item in this list matches it.
                    if (currentPlaylistMatches) {
                        active = activity.audioService.getCurrentItem();
                    } else {
                        active = AudioItem.empty();
                    }
                    int n = activityPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matches = item.isSameAs(active);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded keeps that mark only while caching is
                                // enabled and its file exists; otherwise the mark is cleared and
                                // the change noted.
                                if (cacheItem.downloaded) {
                                    boolean keepFile = false;
                                    if (cacheEnabled) {
                                        keepFile = Audio217151.isCachedFile(activity, uri);
                                    }
                                    if (!keepFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // With auto-download on, queued items that are downloadable and
                                // not live are asked to download again.
                                if (retry && status == CacheItem.ItemStatus.QUEUED) {
                                    // Restart the download of a queued item
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) {
                                    if (!currentPlaylistMatches || !matches) {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (currentPlaylistMatches && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded marks are checked.
                    int n = activityPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean keepFile = false;
                                    if (cacheEnabled) {
                                        keepFile = Audio217151.isCachedFile(activity, uri);
                                    }
                                    if (!keepFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The adapter is redrawn on the main thread only when a record changed and the task
            // was not cancelled.
            boolean changed = ((Boolean) o).booleanValue();
            if (!isCancelled()) {
                if (changed) {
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

    //
    // User interface

    private void setTrackTitle(String s) {
        // statusText is stored even when the view is missing, so the title can be saved and
        // restored later.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    // Blink current time when paused

    private boolean blinkOn = false;

    // Created while the activity is constructed on the main thread, so runnables posted to it run
    // there.
    private final Handler handler = new Handler();

    // Each run flips the current-time view between visible and invisible, which gives the paused
    // blink; the Preparing, Playing and Stopped broadcasts stop the timer and make the view
    // visible again.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // accentColor comes from primaryColor, or from the toolbar theme's text colour when -1 is
    // passed and that theme resolves; baseColor starts as the accent and becomes the theme's
    // secondary text colour derived from it. Play, pause, skip buttons and the title and time
    // texts use the accent; the shuffle and repeat indicators use the base.
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(this, toolbarTheme);
            }
        } else {
            accentColor = primaryColor;
        }
        baseColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            baseColor = ThemeUtils.getSecondaryTextColor(this, toolbarTheme, accentColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    // One Toast is reused and only its text replaced, so rapid taps update a single toast instead
    // of queueing several.
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void updatePlayButtons(boolean started) {
        // Pause shows only when the service reports playing and is playing this activity's
        // playlist; in every other case play shows.
        boolean isPlaying = started && isPlayingCurrentPlaylist();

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

    // The title is followed by whichever of artist, album and year are present, in brackets, then
    // the uri if it is a URL. For example, title "Song", artist "A" and album "B" give "Song (A,
    // B)". With no title, the uri alone is used. The result is wrapped in the listening_to string,
    // unless it is empty.
    private String getListeningText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = text + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    text = s + ")";
                }
                if (item.hasWebUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title, a non-empty uri is used as it is, whether or not it is a web
                // URL.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist's current index moves even when nothing can be played.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at this position and the service object
        // exists.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes updateSeekBar fetch the now-playing text again.
            titleView = null;
            // Without a live binding, the same play intent is used to bind, and onServiceConnected
            // then finishes the update.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only given the new playlist, so the
            // RecyclerView keeps one adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio217151
                ));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls to the first fully visible row saved by saveListState, or row 0 when none
            // was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // With a reload pending, the first track starts when the service is stopped, or when
            // it is paused on a different playlist; && binds tighter than ||, so a stopped service
            // starts whatever playlist it held. needsReload is cleared either way.
            if (needsReload && playlist != null && audioService != null) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
                needsReload = false;
            }
        }
    }

    // The manager gets a freshly built playlist carrying the stored modes through its static
    // setter and the four resource array ids through the intent, and saves the result after
    // expanding. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, then stops the
    // spinner started here.
    private void expandPlaylist() {
        Intent intent = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio217151_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio217151/playlist_692999_633959_217151";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio217151_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217151_track_files);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217151_track_titles);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217151_track_descriptions);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217151_track_types);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", STORAGE_FILENAME);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    // NO_POSITION, returned when no row is fully visible, is stored as 0. The playback state name
    // and current track are stored only when a playlist exists.
    private void saveListState() {
        if (layoutManager != null) {
            int start = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (start == RecyclerView.NO_POSITION) {
                start = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", start);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True when both exist and the service's playlist isSameAs this one; the controls and the
    // audio receiver check this before touching playback.
    private boolean isPlayingCurrentPlaylist() {
        boolean value = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                value = true;
            }
        }
        return value;
    }

    // Hands the new playlist to the audio service, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // If the service's list does not match the activity's and is not the same playlist
                // as the new one, the method returns and the service keeps its own list.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list: the old index is kept
                    // only if its item is the service's current item; otherwise the item is
                    // searched with indexOf, then by uri. Example: old index -1 and the service's
                    // item at 6 in the new list, so 6 becomes current; a result of -1 leaves the
                    // new list's index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over, and
                // the service's start position is reset to 0.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // requestCode doubles as the runtime permission request code, so onRequestPermissionsResult
    // can tell which sound to set. Without storage permission, a rationale dialog or the system
    // prompt follows; with it, the sound is set at once and the pending request cleared.
    private void handleSetSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingRequestCode = -1;
                                            pendingPosition = -1;
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Audio217151.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestCode);
                                            break;
                                        default:
                                            pendingRequestCode = -1;
                                            pendingPosition = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                }
                            });

            } else {
                // Request the permission; the result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // WRITE_EXTERNAL_STORAGE permission is already granted.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    // Before API 23 there is no write-settings grant to check, so writing counts as allowed.
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // OK opens the system write-settings screen for this package with request code 50, which
    // onActivityResult handles; the cancel button or dismissing the dialog clears the pending
    // request.
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.oblaro.inc.lagu.natal.popular"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // One click listener serves both buttons and tells them apart by its which argument.
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Needs mounted external storage, a playlist, a valid index and a non-live item; a ringtone
    // also needs a phone, while notification and alarm sounds do not. The item, the playlist
    // folder and the type go to SetRingtoneService; every failed check shows a toast.
    private void setRingtone(int position, int ringtoneType) {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String error = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    // If the menu item does not exist yet, refreshPending keeps the request for
    // onCreateOptionsMenu.
    private void startRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    // The pending flag is cleared even without a menu item, so a later menu does not start a
    // spinner.
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    // Only the three RingtoneManager types that setRingtone uses are accepted; any other value
    // throws IllegalArgumentException.
    private String getTypeName(int ringtoneType) {
        String value;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                value = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                value = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                value = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return value;
    }

    // Counts as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
    private boolean isPhone() {
        boolean phone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            phone = false;
        }
        return phone;
    }

    // A missing preference defaults to SEQUENTIAL. Enum.valueOf returns a constant or throws, so
    // mode is null only when the preferences object is null; then the playlist, the service and
    // SEQUENTIAL are tried in that order.
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity" ,Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    // Same order as loadShuffleMode, with REPEAT_MODE as the key and OFF as the default.
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity" ,Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    // While the service plays, it reposts itself on the seek bar every 1000 ms to move the bar and
    // the time label; it stops reposting once playback stops or the bar is cleared. A position of
    // -1 shows 0:00.
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormat.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // The bar is looked up on every call because onStop clears it. It is enabled only while the
    // service plays this playlist; then, if prepared, its maximum is the duration, the title is
    // refreshed when titleView was cleared, position and total time are set with -1 shown as 0:00,
    // and the progress loop starts if playing.
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enable = false;
            if (audioService != null && isPlayingCurrentPlaylist()) {
                enable = true;
            }
            if (enable) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTime(TimeFormat.format(p));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this playlist, but the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String s = TimeFormat.format(progress);
                                setCurrentTime(s);
                            }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing flag.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // The playlist reaches the manager through its static setter and the SAVE intent names the
    // file; a PLAYLIST_SAVED broadcast follows.
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.action.SAVE", null,
                this, Audio217151_PlaylistManager.class);
        intent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", STORAGE_FILENAME);
        Audio217151_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // True if the cache service has a local file for the given uri
    private static boolean isCachedFile(Audio217151 activity, String uri) {
        // False without a cache service or with an empty uri; otherwise checks that a file exists
        // at the path the cache service gives for the uri.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    //
    // Broadcast receivers

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither broadcast needs any handling here
            if ("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // AudioServiceReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so broadcasts about another playlist leave these controls alone.
            if (isPlayingCurrentPlaylist()) {
                if ("com.oblaro.inc.lagu.natal.popular.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.STATE");

                    // The state arrives as an enum name and is parsed with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, the pause button and a zeroed bar, and
                        // stops the blink.
                        case Preparing:
                            if (audioService != null) {
                                String s = audioService.getNowPlayingText();
                                setTrackTitle(s);
                            }
                            updatePlayButtons(true);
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
                        // Playing refreshes the whole bar, which also restarts the progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Stopped:
                            // Reset the seek bar
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            // Reset the current time state
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // On stop the title is blanked unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused shows the play button and starts the blink of the current time.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    // Each state change redraws the list so its rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED moves the bar and label to the sent position, or 0 when the
                    // extra is missing.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.oblaro.inc.lagu.natal.popular.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        String s = TimeFormat.format(progress);
                        setCurrentTime(s);
                    }
                } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while the service is stopped, a non-empty
                    // text is blanked unless the title already reads no_track.
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                    setTrackTitle(s);
                } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes are reflected through the state broadcasts
                } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.ERROR".equals(action)) {
                    // An error replaces the title with its message, when one is sent.
                    String s = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.ERROR_MESSAGE");
                    if (s != null) {
                        setTrackTitle(s);
                    }
                }
            }
        }
    }

    //
    // PlaylistManagerReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrentPlaylist is taken before the playlist field is replaced: true when the
                // service exists and holds no playlist or one that isSameAs the old one.
                boolean isCurrentPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager passes the playlist through a static getter; the stored repeat and
                // shuffle modes override whatever it carries, then the service is synced, the list
                // redrawn and the icons refreshed.
                Playlist p = Audio217151_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded playlist is written back to the file.
                    savePlaylistToFile();
                    // A service that held the old version gets the new object directly, with its
                    // start position reset.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // As in onServiceConnected, a paused service on this playlist starts the
                    // blink.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same adoption as PLAYLIST_LOADED without a save, since expandPlaylist
                // already sets SAVE_AFTER_EXPANDING; the spinner stops even when no playlist came
                // back.
                boolean isCurrentPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist p = Audio217151_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217151.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The status arrives as an enum name; only ERROR_EXPANDING has an effect,
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // AudioCacheServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
