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
 * Acts as the click listener for every control bar button and as the item-click and context-menu
 * listener for the playlist adapter, so all user input from the list and the controls is routed
 * back into this one object.
 */
public class Audio217149 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDefaultEnabled = true;

    /**
     * Static, so one helper instance is shared by every instance of this activity;
     * isParentReachable hands it this activity together with the literal key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217149_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code, so
        // changing the navigation parents means editing that resource.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
    protected void setContentView() {
      // The layout set here must contain the music_controls ViewStub and the recycler view,
      // because onCreate looks both up after super.onCreate has called this method.
      setContentView(R.layout.audio_main);
    }

    /**
     * Set only by onToolbarSwatchReady when it gets a real color (not -1), and used there as the
     * background of the control bar.
     */
    private int toolbarColor;
    /**
     * -1 means the app name resource id has not been looked up yet; onCreate resolves it once, and
     * both share paths use it for the fallback text when a track gives no text of its own.
     */
    int appNameId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved in the instance state, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare
     * it with the no_track string to decide whether the title was cleared on purpose.
     */
    private String statusText;

    // unique identifier for the request
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    /**
     * A ringtone request in progress: request code 1 is ringtone, 2 notification sound and 3 alarm
     * sound, paired with the track index. Both hold -1 when nothing is pending, and every path
     * that ends a request (grant, refusal, cancel, or immediate success) resets them, because the
     * permission and settings callbacks receive only a request code and read the track from here.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True while the track info dialog is on screen. It is saved and restored so that
     * onPrepareDialog can refill the dialog after recreation; the dialog's OK button and cancel
     * listener set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * These six strings are the sections of the track info dialog. onPrepareDialog shows the
     * heading, rule and text of a section only when its string is non-empty, and showTrackInfo
     * fills them from the fetched result.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout; showTrackInfo resets it to 0 for a newly fetched
     * item.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched while the progress dialog is shown. It is parcelled
     * into the saved state, so a progress dialog restored after recreation can start the fetch
     * again in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running details fetch, kept so it can be cancelled when the progress dialog is cancelled
     * or the activity is destroyed; showTrackInfo clears it when results arrive.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared against a live stream URI by isNewHtml before a metadata fetch is started. Declared
     * volatile, so a write from any thread is seen by the UI thread that reads it.
     */
    volatile String lastHtml;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Example: with lastHtml null, any non-null URL gives true and a fetch is started; a URL equal
     * to lastHtml gives false and the dialog shows an empty result instead; a null URL always
     * gives false.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Overwritten in onStart with the player type stored in PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so rapid shuffle or repeat messages replace the text of
     * the one already showing instead of queuing separate toasts.
     */
    private Toast toast = null;

    /**
     * Both start with the same value and are replaced by applyThemeColors. defaultIconColor tints
     * play, pause, previous, next, the time texts and the title, and marks shuffle on and repeat
     * one or all; activeIconColor marks shuffle and repeat when they are off.
     */
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;

    // Shuffle mode indicator.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Repeat mode indicator.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    indicator.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    // Each setColorFilter call replaces the filter before it, so the icon ends up
                    // tinted with defaultIconColor by the next line.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then gets
     * setText on every call, so a toast still on screen shows the new message rather than a second
     * toast appearing.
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
     * The same listener l is attached to both buttons, so callers must switch on the which
     * argument to tell OK from Cancel. The cancel listener c covers the back key and touches
     * outside the dialog, which call neither button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener l,
            DialogInterface.OnCancelListener c) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(c);
        builder.create().show();
    }

    /**
     * The request is recorded first because the later permission callbacks see only a request
     * code. If the storage permission is already held, the sound is set at once and the pending
     * state cleared; otherwise either a rationale dialog is shown and the request is made only
     * after OK, or the request is made directly. The result then arrives in
     * onRequestPermissionsResult, which uses the code (1, 2 or 3) as the sound type and reads
     * pendingTrackIndex.
     */
    private void ensureStoragePermission(int request, int trackIndex) {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read from the field when the
                                        // button is pressed; it was set on entry to the enclosing
                                        // method, so it equals the request argument unless another
                                        // request was recorded meanwhile.
                                        ActivityCompat.requestPermissions(
                                                Audio217149.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing the explanation ends the request, so the
                                        // pending values are dropped and no system prompt is
                                        // shown.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        request);
            }
        } else {
            // The request codes map one to one onto RingtoneManager types; any code outside 1 to 3
            // sets nothing but still clears the pending state below.
            switch (request) {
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
        }
    }

    /**
     * Checks run in a fixed order and the first failure ends the request with a long toast:
     * external storage mounted, playlist present, index valid, not a live stream, and, for
     * ringtones only, a phone radio present. Only when all pass is SetRingtoneService started,
     * with the item, the playlist folder and the RingtoneManager type as extras.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index yields a null item, reported with the could-not-get-item
                // toast rather than by an exception from getItem.
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by the context menu and throws
     * IllegalArgumentException for any other, so every caller in this class passes one of
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Set true and false by the cacheConnection callbacks.
     */
    private boolean cacheBound;

    /**
     * serviceStarting is true from the bindService call until onServiceConnected sets
     * serviceBound. onStart and playTrack test both so that a second bind is not issued while one
     * is pending, and onStop unbinds when either is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Each flag controls both whether the matching entry is added to a track's context menu and
     * whether onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the first track is played once both the service and the playlist are available,
     * either in onServiceConnected or in setupAdapter; each of those clears it after acting.
     * onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist is managed by Audio217149_PlaylistManager (loaded from or saved to
     * its JSON file) rather than built once from resources. It drives the reload in onRestart and
     * the save in onStop, and is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true the share entry is forced into the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * The refresh menu entry is kept only while this is true; it is set when the playlist is
     * expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it sees the flag, and both spinner methods clear
     * it once applied.
     */
    private boolean startProgressWhenReady;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Instance variables
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the options menu has not been created or has no refresh entry;
     * startRefreshProgress and stopRefreshProgress swap its action view between the spinner layout
     * and none.
     */
    private MenuItem refreshMenuItem;

    /**
     * Replaced wholesale when the service already holds the same playlist, or when the playlist
     * manager broadcasts a loaded or expanded one; the adapter is re-pointed each time through
     * setupAdapter or setPlaylist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheLoadTask;

    /**
     * updateProgressBar looks this up again on each call. onStop sets it to null, which stops
     * progressUpdater from rescheduling itself and makes POSITION_CHANGED broadcasts no-ops until
     * it is found again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Only one of the two is visible at a time; updatePlayPauseButtons swaps their visibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; it is not cleared
	 * on disconnect, so every use first checks for null.
	 */
	private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null checks in
     * onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Reconciles the cache service's per-track records with the playlist and with what the player
	 * is doing, off the UI thread. doInBackground returns Boolean true when any record changed,
	 * and onPostExecute then redraws the list. The activity field must be set before execute,
	 * because doInBackground reads it without a null check.
	 */
	final class CacheStateTask extends AsyncTask {
        Audio217149 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned, so the list is not redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                // Optional automatic cache processing
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                boolean updated = false;
                if (activity.audioService != null) {
                    // If the service is playing a different playlist, currentItem is the empty
                    // item and playing is false for every row, so no row is marked as playing.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // loop at the next item rather than after the whole playlist.
                    for (int i=0; (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean playing = isCurrentPlaylist && item.isSameAs(currentItem);
                            boolean cacheItemUpdated = false;

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // Mark downloaded items whose file is missing as no longer downloaded.
                                if (cacheItem.downloaded) {
                                    // A downloaded record is reset when caching is off or its file
                                    // is missing. Example: with the cache setting turned off,
                                    // every record marked downloaded is reset, even if its file
                                    // still exists.
                                    if (!(cacheEnabled && activity.isFileCached(fromUri))) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        cacheItemUpdated = true;
                                    }
                                }

                                // Deal with items that were queued.
                                CacheItem.ItemStatus status = cacheItem.status;
                                // With auto download on, a queued item starts downloading
                                // here, unless it is not cacheable or is a live stream.
                                if (autoDownload && status == CacheItem.ItemStatus.QUEUED) {
                                    // Item is queued for download - start the download
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            // Uses the same false, false arguments as the plain
                                            // download context action (group 12), and only for
                                            // downloadable items that are not live streams.
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (status == CacheItem.ItemStatus.PLAYING ||
                                        status == CacheItem.ItemStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the one
                                    // the service is playing from this playlist is left over from
                                    // an earlier playback and is reset to STOPPED.
                                    if (!isCurrentPlaylist || !playing) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.ItemStatus.STOPPED);
                                        cacheItemUpdated = true;
                                    }
                                }
                            }

                            // Update per-item playing status.
                            if (playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.ItemStatus.STREAMING);
                                        cacheItemUpdated = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.ItemStatus.PLAYING);
                                        cacheItemUpdated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            fromUri,
                                            CacheItem.ItemStatus.PAUSED);
                                    cacheItemUpdated = true;
                                }
                            }

                            if (cacheItemUpdated) updated = true;
                        }
                    }
                } else {
                    // Without a bound player only the missing-file check is run; play statuses are
                    // left untouched.
                    int n = activity.playlist.size();
                    for (int i=0; (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // Mark downloaded items whose file is missing as no longer downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isFileCached(fromUri))) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // The task is a raw AsyncTask, so the flag is returned boxed as an Object and cast
                // back in onPostExecute.
                return new Boolean(updated);
        	}
        	return new Boolean(false);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled and at least one record
            // changed.
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask cacheCheckTask;

    /**
     * False when there is no cache service or the URI is null or empty; otherwise true only if the
     * file at the path the cache service gives for this URI exists.
     */
    private boolean isFileCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Builds the text to share. Example: title "T", artist "A", album "B" and no year give "T (A,
     * B)". A shareable item then adds a space and its URI. Without a title the URI alone is used.
     * The text is wrapped in the listening_to string; an empty text stays empty, so the caller
     * can fall back to the app name.
     */
    private String getListeningText(AudioItem item) {
        String s = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    s += item.title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s += item.title;
                }

                // Add the URL if any.
                if (item.hasWebUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                s += item.uri;
            }
        }
        return (s.length() > 0) ? getString(R.string.listening_to, s) : "";
    }

    /**
     * statusText is stored even when the view cannot be found, so the saved state and the Stopped
     * handler still see the last title. The view is looked up lazily; playTrack and onStop set the
     * cached reference to null to force a fresh lookup.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up lazily and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as the current-time text, for the total duration.
     */
    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * The playlist cursor moves first so the adapter can mark the row, then the item is read from
     * the adapter, which needs recyclerView to be set. Playback starts only when the item exists
     * and the service is connected; the play intent carries the track index and goes through
     * startService so the service keeps running beyond the binding. If the service is not bound
     * yet, it is bound with the same intent; otherwise the seek bar is refreshed at once, since no
     * connect callback will follow.
     */
    private void playTrack(int pos) {
        PlaylistAdapter adapter;
        AudioItem item;

        // current playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        item = (adapter != null ? adapter.getItem(pos) : null);

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            // Resets the start offset and turns resume off before the play intent is sent, so the
            // service is not left with values from an earlier playback.
            this.audioService.startPosition = 0;
            this.audioService.setResume(false);

            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.oblaro.inc.lagu.natal.popular" + ".extra.TRACK_INDEX", pos);
            this.startService(i);
            trackTitleView = null; // force refresh
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(i, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // do stuff for running service
                updateProgressBar();
            }
        }
    }

    /**
     * Called on return from the system write-settings screen started by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the flow
     * continues with the storage permission step; if not, the pending request is dropped. super is
     * called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Android M (API 23) there is no runtime grant for writing system settings, so the
     * method always returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Records the pending request, then asks the user. OK opens the system screen that lets this
     * package modify settings and waits for onActivityResult with WRITE_SETTINGS_PERMISSION;
     * Cancel or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int request, final int trackIndex) {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Give the user a chance to turn on the modify settings permission.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this application's package, so the
                                // settings screen opens directly on its own entry.
                                intent.setData(Uri.parse("package:com.oblaro.inc.lagu.natal.popular"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Returns true when the TelephonyManager service is unavailable, and false only when the phone
     * type is PHONE_TYPE_NONE, which is the case on devices without a telephony radio.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneService;
    }

    /**
     * Runs only for expandable playlists. The playlist manager's stored status decides what
     * happens: EXPANDED expands again from the resources, SAVED loads the saved file if it is no
     * more than a day old, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdsHelper.refreshAds();
            PlaylistStatus status  = Audio217149_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver expand the playlist from the resources. onCreate passes 0 when a track info dialog
     * is being restored and a day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.action.LOAD",
                null, this, Audio217149_PlaylistManager.class);
        i.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", "Audio217149_playlist.json");
        i.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Reads the player type, binds the audio service unless a binding already exists or is
     * pending, and registers the three receivers. Each receiver is registered with the app's
     * broadcast permission, so only senders holding that permission reach it. The final
     * updateProgressBar usually finds no service yet and disables the seek bar; onServiceConnected
     * calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // The START action and a player type of 0 are put on the bind intent; binding with
            // BIND_AUTO_CREATE creates the service if it is not already running.
            Intent i = new Intent("com.oblaro.inc.lagu.natal.popular" + ".audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.oblaro.inc.lagu.natal.popular" + ".extra.PLAYER_TYPE", 0);
            bindService(i, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.oblaro.inc.lagu.natal.popular.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, audioFilter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }

        updateProgressBar();
    }

    /**
     * Saves the first fully visible row (0 when nothing is shown), plus the playlist's playback
     * state name and current index, into this activity's private preferences; setupAdapter reads
     * listIndex back to restore the scroll position. commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means nothing is displayed
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Teardown order: the playlist is saved unless the manager is already saving or expanding, the
     * cache check is cancelled, the service is unbound, the receivers are unregistered, the cached
     * views are dropped and the refresh spinner is stopped. After this, broadcasts and progress
     * ticks no longer reach the activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio217149_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbinding is also needed while serviceStarting is set, because bindService was already
        // called even if the connection has not been delivered yet.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null; // force refresh if no service

        // With the seek bar gone, progressUpdater stops posting itself on its next run.
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved every time the activity leaves the foreground, including
        // before it is stopped or destroyed.
        savePosition();
        retainingInstance = false;
    }

    /**
     * The service binding itself is released in onStop. Here only the track info lookup is
     * cancelled, the blinking time is stopped and the references are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) blinker.stop();

        this.audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here must match the ones read in onCreate. The dialog scroll offset is
        // stored only while the dialog is showing and its scroll view exists; otherwise onCreate
        // falls back to 0.
        super.onSaveInstanceState(savedInstanceState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Stored under the key that onCreate reads back into lastHtml.
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Capture the dialog scroll position.
            View dialogScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (dialogScrollView != null) {
                trackInfoScrollY = dialogScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring is done in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A titleColor of -1 means no color was picked, and the control bar keeps its background.
     * defaultColor is passed straight on, and -1 there makes applyThemeColors derive the icon
     * color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int defaultColor) {
        // Update music controls color
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultColor);
    }

    /**
     * defaultIconColor comes from the argument, or, for -1, from the toolbar theme's text color
     * when a toolbar theme is set. activeIconColor starts equal to it and becomes the theme's
     * secondary text color when a theme exists. Every control bar view is then tinted; shuffle and
     * repeat get activeIconColor here, and the update*Indicator methods later retint them per
     * mode.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultIconColor = ThemeUtils.getTextColor(this, toolbarTheme);
            }
        } else {
            defaultIconColor = defaultColor;
        }
        activeIconColor = defaultIconColor;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(
                    this, toolbarTheme, defaultIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultIconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(defaultIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(defaultIconColor);
        }
    }

    /**
     * The music control panel is inflated from the stub before the buttons are looked up, since
     * they live in that layout. setInflatedId(View.NO_ID) keeps the inflated root's own id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217149_activity_title);

        // Attach the music control panel (after activity has added its content view)
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Passing View.NO_ID as the inflated id keeps the id given in the music_controls
            // layout itself.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Inflate failed, make sure the ViewStub is hidden.
                stub.setVisibility(View.GONE);
            }
        }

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

        {
            ImageButton button = (ImageButton) findViewById(R.id.prev);
            if (button != null) button.setOnClickListener(this);
        }
        {
            ImageButton button = (ImageButton) findViewById(R.id.next);
            if (button != null) button.setOnClickListener(this);
        }
        {
            ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (button != null) button.setOnClickListener(this);
        }
        {
            ImageButton button = (ImageButton) findViewById(R.id.indicator_repeat);
            if (button != null) button.setOnClickListener(this);
        }

        // Initialize the recylerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the saved state shows track info being fetched or displayed; the playlist load
        // then uses a maximum age of 0.
        boolean restoredGettingTrackInfo = false;

        // Resolved only once per instance; later calls keep the cached id.
        if (appNameId == -1) {
            appNameId = ResourceHelper.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            // The activity is being re-created.
            // Use the information in the bundle to recreate its prior state.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredGettingTrackInfo = (this.pendingTrackItem != null) || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is put into the view before the service connects, so the control bar
            // shows it right away after recreation.
            if (this.statusText != null) setTrackTitle(this.statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.autoPlayPending = false;

        // A load or expand that is still running will deliver its playlist by broadcast, so no new
        // request is made. On a fresh start both flags are recomputed from the resources; on
        // recreation they come from the bundle. If the manager is expanding, the spinner is
        // started, or deferred until the menu exists.
        if (Audio217149_PlaylistManager.isLoadingOrExpanding(this)) {
            // A load or expand is still running.
            if (savedInstanceState == null) {
                // Chained assignment: both fields get the same value.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio217149_track_types, R.array.Audio217149_track_files);
            }
            if (Audio217149_PlaylistManager.isExpanding(this)) {
                // Play spinning icon
                startRefreshProgress();
            }
        }
        else {
            // With no job running, an expandable playlist is requested from the saved file and
            // arrives later by broadcast; the list stays without an adapter until then.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio217149_track_types, R.array.Audio217149_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoredGettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A playlist that cannot expand is built at once from the four resource arrays,
                // with the saved shuffle and repeat modes, and the adapter is attached
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Must match the key in expandPlaylist, so both ways of building the playlist are
                // recognised as the same one by isSameAs.
                expander.id = "Audio217149/playlist_692999_633959_217149";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                        R.array.Audio217149_track_files, R.array.Audio217149_track_titles,
                        R.array.Audio217149_track_descriptions, R.array.Audio217149_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = this.getClass().getName();
                this.playlist = tracksExpander.build();
                setupAdapter();
            }
        }

        // Handle music volume changes.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Prepare ads
        AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Only written here; it stays -1 when no display is returned.
        if (display != null) displayRotationValue = display.getRotation();

        // -1 makes applyThemeColors derive the icon colors from the toolbar theme;
        // onToolbarSwatchReady may apply real colors later.
        applyThemeColors(-1);
    }

    private int displayRotationValue = -1;

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Codes 1, 2 and 3 are the storage permission requests made by ensureStoragePermission,
        // mapped onto ringtone, notification and alarm sound. Only the first grant result is
        // checked, since a single permission was requested. The pending request is cleared after
        // every result, including codes handed to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other permissions handing.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is shown, the share entry is forced into the toolbar with its icon;
        // otherwise it is removed from the inflated menu.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for expandable playlists. Its reference is stored so the
        // spinner can be swapped in, and a spinner requested before this point is started now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleItem != null) {
                SubMenu shuffleMenu = shuffleItem.getSubMenu();
                if (shuffleMenu != null) {
                    // Any mode other than SEQUENTIAL counts as shuffle on. The checked entries are
                    // set each time the menu is prepared, so they follow changes made with the
                    // control bar buttons.
                    boolean shuffled = (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
                    MenuItem item = shuffleMenu.findItem(shuffled ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        {
            MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                SubMenu repeatMenu = repeatItem.getSubMenu();
                if (repeatMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int resid;
                    // ONE_TRACK maps to the single-track entry and ALL_TRACKS to the all entry;
                    // OFF and any other value check the off entry.
                    switch (repeatMode) {
                        case OFF: {
                            resid = R.id.repeat_mode_off;
                            break;
                        }
                        case ALL_TRACKS: {
                            resid = R.id.repeat_mode_all;
                            break;
                        }
                        case ONE_TRACK: {
                            resid = R.id.repeat_mode_single;
                            break;
                        }
                        default: {
                            resid = R.id.repeat_mode_off;
                            break;
                        }
                    }
                    MenuItem item = repeatMenu.findItem(resid);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // With a prepared service the text is built from its now-playing text (skipped when it
            // equals the no_track string) plus the current item's URI when it has a web URL;
            // otherwise from the playlist's current item through getListeningText. Example:
            // now-playing "Song" and a web URL item give listening_to("Song") followed by a space
            // and the URI. If nothing came out, the app name is shared instead.
            case R.id.share: {
                String message = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    // Get title of the current track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    // Capture this station
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                }
                else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        message = getListeningText(this.playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, appNameId)
                    );
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Only forwards the stop action to the service; the receiver updates the controls once
            // the service reports the Stopped state.
            case R.id.stop: {
                // Forward to service.
                if (audioService != null) {
                    Intent i = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()
                    );
                    startService(i);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so setupAdapter can scroll back to
                // it once the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the item is also passed to the base class
            // after the mode is set.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Each repeat entry is handled only when a playlist exists; without one it falls
            // through to the base class unchanged.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // This entry only shows a toast; it never scrolls the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (handled) return true;

        // Pass on the child's result to parent.
        return super.onOptionsItemSelected(item);
    }
    // Dialog ids.
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids go through the framework's showDialog, onCreateDialog and onPrepareDialog calls: a
     * dialog is created once per id and then reused until removeDialog, while onPrepareDialog runs
     * on every showing.
     */
    static final int DIALOG_PROGRESS_INDICATOR = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info dialog keeps its content view in trackInfoView for onPrepareDialog and
        // onSaveInstanceState, and both of its exits clear showingTrackInfo. Cancelling the
        // progress dialog cancels a running fetch, forgets the item and removes the dialog, so the
        // next showing builds a fresh one.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_PROGRESS_INDICATOR: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_INDICATOR);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    // Posts UI work from background callbacks.
    private final Handler handler = new Handler();

    /**
     * Runs every time a dialog is shown, including when the framework shows one again after
     * recreation. For the track info dialog it fills the sections from the trackInfo fields; for
     * the progress dialog it starts the fetch for pendingTrackItem, which is why a progress dialog
     * restored from the saved state starts its fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Set contents of dialog.
            // onCreateDialog was called first if this is needed.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                View headingView = null;
                View ruleView = null;
                // The do { } while (false) block runs exactly once and only groups the section
                // updates.
                do {
                    // Title is always present.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    ruleView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows or hides its heading, rule and text together, so
                    // an empty artist leaves no stray heading or rule. The album, year, stream
                    // status and description sections below follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (ruleView != null) ruleView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    ruleView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (ruleView != null) ruleView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    ruleView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (ruleView != null) ruleView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (ruleView != null) ruleView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    ruleView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has laid out its
                                // content; scrolling before layout would have no content to scroll
                                // over.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (ruleView != null) ruleView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                } while (false);
            }
        }
        else if (id == DIALOG_PROGRESS_INDICATOR) {
            // start the task to fetch track info
            if (this.pendingTrackItem != null) {
                // For live streams a metadata fetch starts only when the stream URI differs from
                // lastHtml; otherwise showTrackInfo is called at once with the empty result, which
                // fills only the title and description.
                if (this.pendingTrackItem.type.isLiveStream()) {
                    if (isNewHtml(this.pendingTrackItem.uri)) {
                        final AudioItem item = pendingTrackItem;
                        this.pendingTrackItem = item; // preserve this item.
                        // Results go to the callback object built from this activity and the item;
                        // trackInfoTask keeps the task so it can be cancelled.
                        DownloadListenerHost metadataTask = new DownloadListenerHost(
                                new Audio217149_AudioItemDownloadCallback(this, item));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                    else {
                        // display that this track does not have anything
                        showTrackInfo(pendingTrackItem, DownloadResult.empty());
                    }
                } else {
                    // Show the track details (from asset file or other source)
                    final AudioItem item = pendingTrackItem;
                    this.pendingTrackItem = item; // preserve this item.
                    Audio217149_AudioItemTrackInfoCallback listener = new Audio217149_AudioItemTrackInfoCallback(this, item);
                    // Assets are opened by name relative to the playlist folder. Example: folder
                    // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
                    // "a.mp3" unchanged.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            // A dialog restored before the playlist has loaded has no folder, and the
                            // asset is then missing.
                            String folderName = (this.playlist != null) ? this.playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                assetName = folderName + "/" + assetName;
                            }
                            assetTask.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio217149_ShowAudioItemRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets have their metadata read
                        // from the URI by a StreamMetadataTask.
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // Hide this dialog after activity finishes displaying it, and say no track info
                // could be had.
                if (handler != null) {
                    // Reached when no item is pending, for example when a progress dialog is shown
                    // again after its fetch ended; the runnable is posted so it runs after the
                    // dialog has been displayed.
                    handler.post(new Audio217149_UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
	            // Play always restarts from the playlist's current index, or index 0 without a
	            // playlist, with player type 0. Unlike playTrack, it leaves the resume setting as
	            // it is and does not bind the service.
	            if (this.audioService != null) {
	                // Play this playlist.
	                this.audioService.setPlaylist(playlist);
	                this.audioService.startPosition = 0;

	                Intent i = new Intent(audioService.getPlayAction(),
	                		null, this, this.audioService.getClass());
	                i.putExtra("com.oblaro.inc.lagu.natal.popular"
	                    + ".extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
	                i.putExtra("com.oblaro.inc.lagu.natal.popular"
	                    + ".extra.PLAYER_TYPE", 0);
	                // start service
	                this.startService(i);
	            }
        	}
            else if (id == R.id.pause) {
            	// Forward to service.
                if (audioService != null) {
	                Intent i = new Intent(this.audioService.getPauseAction(),
	                		null, this, this.audioService.getClass());
	                // start service
	                this.startService(i);
                }
        	}
            else if (id == R.id.stop) {
            	// Forward to service.
                if (audioService != null) {
	                Intent i = new Intent(this.audioService.getStopAction(),
	                		null, this, this.audioService.getClass());
	                // start service
	                this.startService(i);
                }
        	}
            else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // only the local playlist cursor moves and the list is redrawn, so the next Play
                // starts from the new index.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass());
                    // start service
                    this.startService(i);
                } else {
                    // See if there's a playlist loaded somehow.
                    if (this.playlist != null) {
                        this.playlist.previous();
                        // Go ahead and change the adapter.
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Toast notification that we can't do without a playlist.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    // start service
                    this.startService(i);
                } else {
                    // See if there's a playlist loaded somehow.
                    if (playlist != null) {
                        this.playlist.next(Playlist.AdvanceType.MANUAL);
                        // Go ahead and change the adapter.
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Toast notification that we can't do without a playlist.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes and shows the matching toast; setShuffleMode
                // shuffles the playlists when turning shuffle on.
                Playlist.ShuffleMode shuffling = getShuffleMode();
                if (shuffling == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new mode with
                // a toast.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * On connection the service is stored, the seek bar is refreshed, and blinking starts if the
     * service is paused. Then the playlists are reconciled: a non-empty service playlist with the
     * same identity replaces this one, so the adapter shows the service's own instance with its
     * position; a service with no tracks is given this playlist; a different non-empty service
     * playlist is left alone. Pending autoplay and the mode indicators follow.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The connection with the service has been established;
            // get the service object from the binder.
            audioService = (AudioService) ((CacheServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateProgressBar();

            // Start blinking the time in case paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                // Check if this is a new playlist with a current active playlist
                Playlist oldActivePlaylist = audioService.getPlaylist();
                if (oldActivePlaylist != null && oldActivePlaylist.size() != 0) {
                    // See if the service is already playing this playlist.
                    if (playlist.isSameAs(oldActivePlaylist)) {
                        // The service's instance is adopted instead of pushing this one, so its
                        // current index and playback state stay in effect.
                        playlist = oldActivePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(oldActivePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is stored and asked to load this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((CacheServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio217149_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist. The state
     * extra must be the name of a PlaybackState constant, because valueOf throws for a null or
     * unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.oblaro.inc.lagu.natal.popular.broadcast.STATE_CHANGED".equals(action)) {
                    // get state out of intent
                    String state = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.STATE");

                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops the blinking
                        // and resets the seek bar and time to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                // Stop blinking time
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the seek bar and time, shows Play, stops blinking and
                        // clears the title unless it already shows the no_track text.
                        case Stopped: {
                            // reset the seekbar
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                // Stop blinking time
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // reset title
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing restarts the progress updates through updateProgressBar, shows
                        // Pause and stops blinking.
                        case Playing: {
                            updateProgressBar();
                            // Show correct button
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                // Stop blinking time
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                // Start blinking time
                                blinker.start();
                            }
                            break;
                        }
                    }
                    // The list is redrawn after every state change so the rows can reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.oblaro.inc.lagu.natal.popular.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts are applied only while the seek bar reference exists,
                    // which is between updateProgressBar and onStop.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.oblaro.inc.lagu.natal.popular.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                }
                else if ("com.oblaro.inc.lagu.natal.popular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string. A non-empty text is blanked while
                    // the service is stopped and the title was cleared. Example: after Stopped set
                    // the title to "", statusText is "" and differs from no_track, so a late title
                    // broadcast keeps the title empty.
                    String nowPlayingText = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.NOW_PLAYING_TEXT");
                    // Adjust for any empty value.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Do not overwrite the cleared title while the service is stopped.
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.oblaro.inc.lagu.natal.popular.broadcast.TRACK_CHANGED".equals(action)) {
                    // unused
                }
                else if ("com.oblaro.inc.lagu.natal.popular.broadcast.ERROR".equals(action)) {
                    // get error data out of intent
                    String errorMessage = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.ERROR_MESSAGE");
                    // Errors replace the title text; playback controls are not changed here.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap its playlist. The saved list position is then restored. A pending autoplay starts
     * the first track when the service is stopped, or paused on another playlist, and the flag is
     * cleared whenever service and playlist were both present.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                this.playlist,
                                R.layout.audio_list_row_audio217149
                        ));
            } else {
                PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (recyclerViewAdapter != null) recyclerViewAdapter.setPlaylist(this.playlist);
            }

            // Restore the list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            if (this.autoPlayPending && playlist != null && audioService != null) {
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * The task and pending item are cleared at once, then the dialog work is posted to the
     * handler, which was created on the thread that constructed the activity, so it runs there
     * after the current dialog has finished showing.
     */
    void showTrackInfo(
            final AudioItem item,
            final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Hide this dialog after activity finishes displaying it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_INDICATOR);

                    // With a non-empty result the song title is added after a blank line, for
                    // example item "Radio" and song "Tune" give "Radio", an empty line, then
                    // "Tune". The status section lists online or offline, current and unique
                    // listeners, peak, maximum and bitrate on separate lines. With an empty result
                    // only the item title is shown.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on every call, so sections left over from
                    // a previous track never show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Indicate that the track info is being shown.
                    showingTrackInfo = true;

                    // Show the track details.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Builds a playlist with the same id as the one built in onCreate and hands it to the manager
     * through its static setCurrentPlaylist, then starts the EXPAND action with the four resource
     * array ids and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio217149_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must match the key used in onCreate, because isSameAs on this key decides whether the
        // service's playlist belongs to this screen.
        expander.id = "Audio217149/playlist_692999_633959_217149";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio217149_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio217149_track_files);
        i.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio217149_track_titles);
        i.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio217149_track_descriptions);
        i.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio217149_track_types);
        i.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", "Audio217149_playlist.json");
        i.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshProgress();
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist slot rather than the
     * intent, so it must be set before the service handles SAVE.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.action.SAVE",
                null, this, Audio217149_PlaylistManager.class);
        i.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", "Audio217149_playlist.json");
        Audio217149_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * The mode is read from a preferences file shared by name, defaulting to SEQUENTIAL. valueOf
     * never returns null, so the fallbacks to the playlist or the service are used only when
     * getSharedPreferences returns null; a stored name that is not a mode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String sharedPrefsName = "com.oblaro.inc.lagu.natal.popular.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF, with the same
     * fallbacks and the same valueOf rule.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        String sharedPrefsName = "com.oblaro.inc.lagu.natal.popular.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    // Hands the given playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is handed over directly. If it holds a
        // playlist that does not match this.playlist, it must have the same identity as the new
        // one or nothing is changed. The service's current track is then located in the new list,
        // by item first and by URI second. Example: a track at index 3 of the old list that now
        // sits at index 5 makes index 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so rows and buttons
                // show the real state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * LOADED and EXPANDED are handled alike: the manager's playlist replaces this one, gets the
     * saved shuffle and repeat modes back, is synced with the service, attached to the adapter and
     * handed to the service if that service was free or already on this playlist. LOADED also
     * saves the playlist and restarts progress and blinking; EXPANDED always stops the spinner.
     * NOT_LOADED falls back to expanding from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced: false when there is no service, or
                // when it holds a playlist that is not the one currently shown.
                boolean createdForService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio217149.this.playlist))) {
                    createdForService = false;
                }

                // The modes are read from preferences before the swap, because the loaded playlist
                // carries its own values.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio217149_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    Audio217149.this.playlist = currentPlaylist;
                    Audio217149.this.playlist.repeatMode = savedRepeatMode;
                    Audio217149.this.playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(Audio217149.this.playlist);

                    // Rebuild adapters.
                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now with the current modes, is written back through the
                    // manager.
                    savePlaylist();

                    // Play this playlist.
                    if (createdForService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateProgressBar();

                    // Start blinking the time in case paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Reload playlist from original sources.
                expandPlaylist();
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean createdForService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio217149.this.playlist))) {
                    createdForService = false;
                }

                Playlist.RepeatMode savedRepeatMode = Audio217149.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio217149.this.getShuffleMode();

                Playlist currentPlaylist = Audio217149_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {

                    Audio217149.this.playlist = currentPlaylist;
                    Audio217149.this.playlist.repeatMode = savedRepeatMode;
                    Audio217149.this.playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(Audio217149.this.playlist);

                    // Rebuild adapters.
                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Play this playlist.
                    if (createdForService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // final task was to update the menu icon
                stopRefreshProgress();
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217149.PlaylistManager.broadcast.ERROR".equals(action)) {
                // get error data out of intent
                String errorStatus = intent.getStringExtra(
                        "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status extra must be a PlaylistStatus constant name, since valueOf
                    // throws otherwise; only ERROR_EXPANDING is acted on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Pressed playlist item.
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            // Play the file.
            playTrack(position);
        }
    }

    // Long pressed playlist item
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                             int position) {
        // Each entry uses the row position as its item id and a group id as the action: 6 info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share; onContextItemSelected decodes
        // both. The ringtone entry appears only on devices with telephony, and invalid positions
        // get no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id carries the track position; -1 marks an entry not built by this screen and
        // goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // Groups 1 to 3 go through the write-settings step when it is still needed and the
            // storage permission step otherwise; 4 shares; 6 opens the progress dialog, whose
            // preparation starts the info fetch; 11 to 19 drive downloads, playback and stored
            // progress. Any known group returns true, even when its checks failed and nothing was
            // done.
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            // The position comes from the menu entry built for a valid index; a
                            // null item is reported with a toast instead of sharing.
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String message = getListeningText(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                        ResourceHelper.getAppName(this, appNameId)
                                    );
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            this.pendingTrackItem = selectedItem;
                            showDialog(DIALOG_PROGRESS_INDICATOR);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        // Download, with or without autoplay, applies only to downloadable items
                        // that are not live streams. Without a bound cache service the request is
                        // sent to AudioCacheService as an intent with the same URI and autoplay
                        // flag.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Download and play in the service
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                // If not bound to service then start the service download
                                Intent i = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", selectedItem.uri);
                                i.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", true);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Download in the service
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                // If not bound to service then start the service download
                                Intent i = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", selectedItem.uri);
                                i.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both just play the chosen track.
                    playTrack(trackIndex);
                    break;
                }
                case 15: {
                    playTrack(trackIndex);
                    break;
                }
                case 16: {
                    // Pause and stop are sent only when the chosen row is the current track of the
                    // playlist the service is playing, so they cannot affect another screen's
                    // playback.
                    if (this.audioService != null && playlist != null
                            && playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResume(false);
                        // Pause the player.
                        Intent intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && playlist != null
                            && playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResume(false);
                        // Tell the service to stop.
                        Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Resets the saved progress of the track to zero; for the track now playing it
                    // also seeks the player to the start. The list is redrawn only if something
                    // was reset.
                    if (this.audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResume(false);
                            this.audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getKey(trackIndex), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getKey(trackIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                            else {
                                // If not bound to the service, then start the service
                                Intent i = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", selectedItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        }
        else {
            // Pass on the child's result to parent
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares playlist identity through isSameAs rather than by reference, so a reloaded copy
        // of the same playlist still counts as current.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

	/**
	 * Each tick flips the current-time text between visible and invisible: blinkVisible starts
	 * false, so the first tick hides the text and the next one shows it. It is started while
	 * paused and stopped on Preparing, Stopped, Playing and in onDestroy, which also makes the
	 * text visible again.
	 */
	private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    private boolean blinkVisible = false;

    /**
     * Reschedules itself every 1000 ms on the seek bar while the service is playing, and stops
     * once playback stops, the service is gone or onStop has dropped the seek bar. A position of
     * -1 means unknown and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update progress
                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        // Update UI
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    } else {
                        // We don't know where our position is
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    private void updateProgressBar() {
        // Looked up again on each call, since onStop drops the reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is usable only while the service plays this screen's playlist; in every
            // other case it is disabled and left as it was.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Max is the track duration, in the same units as getPosition and the
                    // seek broadcasts. Position and duration use -1 for "unknown", shown as 0:00.
                    seekBar.setMax(audioService.getDuration());

                    // The title is set from the service only when the title view has not been
                    // looked up yet, which is the case after playTrack or onStop reset it.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        // Update UI
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    } else {
                        // We don't know where our position is
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    seekPos = audioService.getDuration();
                    if (seekPos != -1) {
                        setTotalTimeText(TimeFormat.format(seekPos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. A drag seeks only if this playlist is
                // still the one playing when the drag happens, but the time text follows the thumb
                // in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Update the time text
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
                });
                // Play or Pause is shown to match the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing is true and the service is on this playlist; for
        // example, while another screen's playlist plays, this screen still shows Play.
        boolean changeIcon = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (changeIcon) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (changeIcon) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Refresh action progress indicator
    private void startRefreshProgress() {
        // Without a menu item the request is kept in startProgressWhenReady, which is saved across
        // recreation and applied by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Also clears the deferred request, so a spinner asked for before the menu existed does
        // not start later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    // Preference setters
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle on shuffles this playlist, and shuffles the service's playlist only when
        // its order does not already match this one; when both are the same object, that skips a
        // second shuffle. Switching to SEQUENTIAL only changes the mode and reorders nothing here.
        // The mode is stored, and a toast shows only when a message is given, which the menu paths
        // leave null.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean makeShuffled = true;
                if (this.playlist != null) makeShuffled = (!audioPlaylist.hasSameOrder(this.playlist));
                if (makeShuffled) audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        String sharedPrefsName = "com.oblaro.inc.lagu.natal.popular.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told first, then this playlist, the indicator and the stored preference
        // are updated; a toast appears only for a non-empty message.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        String sharedPrefsName = "com.oblaro.inc.lagu.natal.popular.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }
}
