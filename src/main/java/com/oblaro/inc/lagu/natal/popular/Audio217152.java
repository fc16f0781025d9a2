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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport and mode buttons, and as the row click and row
 * context-menu listener that PlaylistAdapter calls back into.
 */
public class Audio217152 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Stays -1 until onCreate resolves it; it is used only to build the fallback share text from
     * the app name.
     */
    int appNameId = -1;
    /**
     * Last text passed to setTrackTitle, even when the title view could not be found. It is saved
     * and restored with the instance state and compared against the no_track string when the
     * service stops.
     */
    private String statusText;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. Every use is
     * null-checked, because service calls and the play, pause and stop intents depend on it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true once the connection callback ran. serviceStarting is set before each
     * bindService call so that onStart and playTrack do not bind a second time. onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private boolean cacheBound;
    /**
     * Assigned only by cacheConnection. Download, cancel, delete and progress-reset actions call
     * it directly when it is set, and otherwise fall back to starting AudioCacheService with an
     * intent.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheStore cacheHelper;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected. With all of them true, every entry is offered, except that the
     * ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Menu group 1 to 3 and the list position of a ringtone request that is waiting for a
     * permission result; -1 in both means that no request is pending.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the playlist is expandable and saved across configuration changes.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean startProgressWhenReady;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * One Toast instance is kept and reused so that a new message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    /**
     * -1 ANDed with 0xDFFFFFFF leaves 0xDFFFFFFF, which is white in ARGB with alpha 0xDF (223 of
     * 255). It serves as the tint until applyToolbarColors replaces it.
     */
    private int activeTint = -1 & 0xDFFFFFFF;
    private int inactiveTint = -1 & 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Flipped on every BlinkTimer tick and decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, so runnables posted through it run on the
     * UI thread; showTrackInfo and the track-info error paths depend on that.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Refreshes the seek bar and current-time label from the service position. It reposts itself
     * every 1000 ms while the service is playing, and the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none. The bar then gets -1 and the label
                // shows 0:00 instead of a formatted time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                // Only a playing service keeps the loop alive. updateSeekBar starts a new loop
                // when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Track-info dialog state. fillTrackInfo fills these fields, onPrepareDialog shows them in
     * dialog 2, and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, set when the Track info entry is chosen and cleared by
     * showTrackInfo or a cancel. While it is non-null, getCurrentPlaylistMaxAge returns 0.
     */
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * Compared against a live stream's uri by hasNewHtml; when they are equal, the download is
     * skipped and an empty result is shown. It is volatile so that a write from another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled. It also decides
     * whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * When set, the first track is started once both the playlist and the service are available,
     * from either refreshPlaylistAdapter or onServiceConnected. onCreate clears it on every
     * creation.
     */
    private boolean pendingTrackStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Static, so every instance of this activity shares one parent-reachability helper.
     */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

    private long getCurrentPlaylistMaxAge() {
        long ret = 0L;

        // DAY_IN_MILLIS is 86,400,000 ms. loadPlaylist passes the value as the MAX_AGE_MILLISECS
        // extra.
        if ((!showingTrackInfo) && (trackInfoItem == null)) {
            // Zero is returned while the track info dialog is showing or its data is being fetched.
            ret = DateUtils.DAY_IN_MILLIS;
        }

        return ret;
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, updates the
     * indicator, persists the choice and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object as the local playlist, or a copy already
                // in the same order, it is not shuffled again. This keeps the two orders aligned
                // instead of shuffling them twice independently.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        // Stored under PLAYLIST_MODE in the shared preferences file that getShuffleMode reads.
        // commit writes synchronously, so a recreated activity reads the new mode straight away.
        SharedPreferences prefs = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // The options-menu paths pass null, so they change the mode without a toast; the
        // indicator-button path passes a message.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and NOT_LOADED falls back
     * to a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent msgIntent = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.action.LOAD", null, this, Audio217152_PlaylistManager.class);

        msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", "Audio217152_playlist.json");
        msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(msgIntent);
    }

    /**
     * A swatch text color of -1 means none was supplied. The active tint then comes from the
     * toolbar theme's text color, and stays unchanged if the theme attribute cannot be resolved.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getTextColor(this, toolbarTheme);
            }
        } else {
            activeTint = swatchTextColor;
        }

        // The inactive tint starts equal to the active one and is replaced by the theme's
        // secondary text color when the theme resolves; activeTint is passed along as that
        // lookup's fallback.
        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(this, toolbarTheme, activeTint);
        }

        // Transport buttons, title and times get the active tint. The shuffle and repeat
        // indicators start with the inactive tint until updateShuffleIndicator and
        // updateRepeatIndicator set their real state.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeTint);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeTint);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeTint);
        }
    }

    /**
     * Repeat OFF shows the plain icon in the inactive tint. ALL_TRACKS shows the same icon in the
     * active tint, and ONE_TRACK switches to the repeat-one icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This call replaces the colorPrimary filter set on the line before, so the
                    // icon is drawn in activeTint.
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a repeat mode to the service first and then to the local playlist, refreshes the
     * indicator, stores it under REPEAT_MODE and optionally toasts. A null service or playlist is
     * skipped, and the preference is still saved.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null messages are ignored. An existing toast only has its text replaced, so quick
     * repeated taps show the latest message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * The same listener handles both OK and Cancel, so callers switch on the button id. Dismissing
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this activity's
     * playlist. If another playlist is playing, the play button shows here even though audio is
     * running.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing && isPlayingCurrentPlaylist();

        // Buttons are looked up once and cached. onStop does not clear these two fields, unlike
        // the title view and seek bar.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the key is empty; otherwise it reports whether
     * the cache file for that key exists on disk.
     */
    private boolean isCachedFileAvailable(String key) {
        return (audioCacheService != null) && (key != null) && (key.length() > 0) && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Any non-null value differing from lastBadHtml counts as new. With lastBadHtml still null,
     * every non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * type is the menu group (1 to 3) and is kept in pendingType until onActivityResult
     * with request code 50 resumes the storage step. The positive button opens the system
     * write-settings screen for this package. Any other button, or cancelling, clears the pending
     * request.
     */
    private void requestWriteSettingsThenSet(final int type, final int itemIndex) {
        // The request is stored before the dialog opens, because the answer comes back later
        // through onActivityResult with request code 50.
        this.pendingType = type;
        this.pendingItemIndex = itemIndex;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings screen for this app directly
                        // instead of the global list.
                        intent.setData(Uri.parse("package:com.oblaro.inc.lagu.natal.popular"));
                        startActivityForResult(intent, 50);
                        break;
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(msg, buttonClickListener, cancelListener);
    }

    /**
     * Before API 23 (M) the write-settings permission was granted at install time, so it is
     * treated as granted.
     */
    private boolean canWriteSettings() {
        boolean ret = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }

        return ret;
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted and any other value throws
     * IllegalArgumentException. A menu group of 3 must therefore be mapped to TYPE_ALARM before it
     * reaches here.
     */
    private String getRingtoneTypeName(int type) {
        String ret = null;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            ret = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ret = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            ret = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ret;
    }

    private boolean hasTelephony() {
        boolean ret = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // getPhoneType returns TelephonyManager.PHONE_TYPE_NONE on devices without a phone
            // radio. When no TelephonyManager is available, the device is assumed to have
            // telephony.
            ret = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return ret;
    }

    /**
     * Runs the storage permission step for a ringtone request. type is the menu group and doubles
     * as the permission request code, so onRequestPermissionsResult can tell the three uses apart.
     */
    private void requestStorageThenSet(final int type, final int itemIndex) {
        this.pendingType = type;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case android.content.DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from pendingType, which still holds this
                            // call's type unless a newer request replaced it while the dialog was
                            // open.
                            ActivityCompat.requestPermissions(Audio217152.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        case android.content.DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(msg, buttonClickListener, cancelListener);
            } else {
                // No rationale is needed here, so the system request is made at once with the
                // group as its request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu group 3 means alarm, which setAsRingtone receives as TYPE_ALARM; groups 1 and 2
            // keep their value. onRequestPermissionsResult repeats this mapping because the group
            // is also the permission request code.
            switch (type) {
            case 1:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            this.pendingType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the track is not a live stream, and shows a toast and stops at the first failure. It
     * then hands the item, folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // The media can't be written
            String errMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(Audio217152.this, errMsg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(Audio217152.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
        if (audioItem == null) {
            Toast.makeText(Audio217152.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            String errMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(Audio217152.this, errMsg, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the phone-ringtone type needs telephony. On a device without a phone radio,
        // TYPE_NOTIFICATION still passes because type differs from TYPE_RINGTONE, while
        // TYPE_RINGTONE gets the Wi-Fi toast.
        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
            Intent msgIntent = new Intent(this, SetRingtoneService.class);

            msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_ITEM", audioItem);
            // The folder travels with the item, so the service can locate asset tracks stored
            // under the playlist's folder.
            msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_TYPE", type);

            startService(msgIntent);
        } else {
            Toast.makeText(Audio217152.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive tint. SHUFFLE only changes
     * the tint, so the icon set by the other branches or the layout stays.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsThenSet. Its result
        // code is not relied on; the permission is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingItemIndex != -1)) {
                    // The flow continues to the storage permission step with the stored group and
                    // position, provided both were recorded.
                    requestStorageThenSet(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The label is looked up lazily and cached; a missing view is ignored silently.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Makes the chosen row current, gives the playlist to the service with start position 0 and
     * resume off so the track plays from the beginning, then sends the play action with
     * TRACK_INDEX.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // The item is looked up through the adapter rather than the playlist. If the adapter is
        // missing or the service is unbound, only the local current index changes and nothing is
        // sent.
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem audioItem = (adapter != null) ? adapter.getItem(itemIndex) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResume(false);

            Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TRACK_INDEX", itemIndex);

            startService(msgIntent);

            // Clearing the cached title view makes the next updateSeekBar call run setTrackTitle
            // with the service's now-playing text, because that branch runs only when the field is
            // null.
            trackTitleView = null;

            // Binding with the same play intent lets onServiceConnected finish the setup once the
            // connection exists. When already bound, the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int adapterPosition) {
        // Negative positions are ignored; RecyclerView reports -1 for a row that is no longer
        // bound.
        if (adapterPosition >= 0) {
            playTrack(adapterPosition);
        }
    }

    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position. onContextItemSelected decodes both from the
     * selected MenuItem.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        AudioItem audioItem = null;

        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(adapterPosition)) {
            return;
        }
        audioItem = playlist.getItem(adapterPosition);

        // When the playlist returns no item for a valid index, the menu keeps a generic header and
        // has no track-info entry, but the other entries are still added.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, adapterPosition, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            menu.add(1, adapterPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(2, adapterPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(3, adapterPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            menu.add(4, adapterPosition, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    private void setTrackTitle(String streamTitle) {
        // statusText is recorded before the view lookup, so the title survives recreation even
        // when the view is not inflated yet.
        statusText = streamTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(streamTitle);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * The timer may have left the label INVISIBLE mid-blink, so it is forced back to VISIBLE after
     * stopping.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217152_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" variant.
        return sParentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes all transport and mode button taps by view id. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Play resends the whole playlist and starts at its current index, or at 0
                    // with no playlist, with PLAYER_TYPE 0; the service chooses the track from the
                    // extra.
                    Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.PLAYER_TYPE", 0);
                    startService(msgIntent);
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
                // While the service plays this playlist, prev and next are sent to the service.
                // Otherwise only the local current index moves and the list is redrawn to mark the
                // new row, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE using the stored mode,
                // not the playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A mode
                // outside these three leaves everything unchanged.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu. -1 means the item did
        // not come from a row menu, so the base class handles it.
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone-type groups 1 to 3 first need write-settings permission, which may go
            // through the settings screen and code 50, and then storage permission. The group
            // travels through both steps unchanged.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        // Sharing builds the same text as formatNowPlaying. An item with neither
                        // title nor uri yields an empty string, which falls back to a message
                        // naming the app.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String sendText = formatNowPlaying(audioItem);
                            if (sendText.length() == 0) {
                                sendText = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameId));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // trackInfoItem to choose and start the fetch task.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 both download cacheable, non-live tracks. 11 asks for autoplay and
            // 12 does not, and the third argument of the direct call matches the AUTOPLAY extra of
            // the intent path.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent msgIntent = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", audioItem.uri);
                            msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", true);
                            startService(msgIntent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent msgIntent = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", audioItem.uri);
                            msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY", false);
                            startService(msgIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling is possible only through a bound cache service; there is no intent
                // fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row from the start through playTrack.
            case 15:
                playTrack(itemId);
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the very playlist
                // the service holds. For example, stopping row 3 while the service plays row 5
                // does nothing.
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed;
                    // Restarting the current track also seeks the player to 0. For another row
                    // only its cached progress is reset, and with the cache unbound nothing
                    // changes and the list is not redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getKey(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getKey(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent msgIntent = new Intent("com.oblaro.inc.lagu.natal.popular.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI", audioItem.uri);
                            startService(msgIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each recognised group reports the selection as handled, even when its flag or a null
        // check meant no action was taken.
        return true;
    }

    /**
     * Builds the controls and list, restores saved state, and then either builds the playlist
     * directly from resources or starts loading it through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217152_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared in the inflated layout instead of replacing
            // it.
            controls.setInflatedId(View.NO_ID);
            // inflate returns the inflated view. If it is null, the stub is hidden so no empty
            // control bar takes space.
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip relayout on adapter
        // updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id has not been resolved yet.
        if (appNameId == -1) {
            appNameId = ResourceHelper.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restore keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
        // A pending start never survives recreation; it is cleared here on every creation.
        pendingTrackStart = false;

        // When no load is running and the track arrays do not need expansion, the playlist is
        // built synchronously and shown. Otherwise a load request is sent, and its result arrives
        // by broadcast.
        if (!Audio217152_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217152_track_types, R.array.Audio217152_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio217152/playlist_692999_633959_217152";
                // The expander combines the file, title, description and type arrays into items.
                // The id and class name identify this playlist, and the stored shuffle and repeat
                // modes are applied before build.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio217152_track_files, R.array.Audio217152_track_titles,
                        R.array.Audio217152_track_descriptions, R.array.Audio217152_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
            else {
                // Set before the menu exists, so onCreateOptionsMenu keeps the refresh item for
                // expandable playlists.
                needRefreshAction = true;

                loadPlaylist(getCurrentPlaylistMaxAge());
            }
        }
        else {
            // A load is already running, for example after a rotation. No new request is sent; the
            // running job's broadcast delivers the playlist. The refresh flag is recomputed only
            // on a fresh start because restored state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio217152_track_types, R.array.Audio217152_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio217152_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 selects the theme colors until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows fetched track info and dialog 3 is the progress spinner shown while fetching.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it on
                // every show and onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch, forgets the item and removes the
                        // managed dialog. If no task exists, the dialog is simply dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Inflates the options menu, pins share as an always-visible action, and keeps the refresh
     * item only for expandable playlists. refreshMenuItem is captured so the refresh animation can
     * replace its view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts now that the item is available.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Track-info work is cancelled and the blink timer stopped after the base teardown; the
        // service was already unbound in onStop, so only the reference is dropped.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

    /**
     * Share text prefers the service's now-playing text when it is prepared and is not the
     * no_track string, then adds the item's web uri after a space. Otherwise the local playlist's
     * current item is formatted, and the app name is the last fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share: {
                String sendText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        sendText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasWebUrl())) {
                        if (sendText.length() > 0) {
                            sendText = sendText + " ";
                        }
                        sendText = sendText + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sendText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, sendText);

                startActivity(share);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position first, so the reloaded list can scroll back to
                // it in refreshPlaylistAdapter.
                saveListState();
                loadExpandedPlaylist();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // handled stays false for the shuffle items, so the item is also passed on to
                // super.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items count as handled only when a playlist exists. Without one, no mode
                // is changed and the item goes to super.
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
            case R.id.goto_current_track: {
                // This entry always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are written on every pause so
        // refreshPlaylistAdapter can restore them.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle and repeat modes each time the
        // menu opens. An unknown repeat mode checks the off entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem modeMenuItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int id;
                switch (currentMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeMenuItem = repeatSubMenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields on each show. Dialog 3 starts the background
     * fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView;

                        titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                titleTextView.setText(trackInfoTitle);
                            } else {
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        // Each section's heading, divider line and text are shown or hidden
                        // together depending on whether its text is empty. fillTrackInfo clears
                        // artist, album and year, so after it those three sections are hidden.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutCastTextView != null) {
                                shoutCastTextView.setText(trackInfoShoutcast);
                                shoutCastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutCastTextView != null) {
                                shoutCastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it happens after the new text has
                                    // been laid out. trackInfoScrollY is 0 for a fresh dialog and
                                    // holds the saved offset after recreation.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // The item decides the fetch method: a non-live asset reads its file descriptor,
            // another non-live item reads stream metadata from its uri, and a live stream
            // downloads from its uri. Each task is kept in trackInfoTask so the spinner's cancel
            // can stop it.
            case 3: {
                AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        Audio217152_AudioItemTrackInfoCallback listener = new Audio217152_AudioItemTrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor afd = null;
                                String assetName = audioItem.uri;
                                // A dialog restored before the playlist has loaded has no folder, and the
                                // asset is then missing.
                                String folder = (playlist != null) ? playlist.folder : null;
                                // With folder "audio" and uri "a.mp3" the asset opened is
                                // "audio/a.mp3". A null or empty folder opens "a.mp3" as it is.
                                String assetFilename = ((folder != null) && (!"".equals(folder))) ? folder + "/" + assetName : assetName;

                                afd = getAssets().openFd(assetFilename);

                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // Audio217152_ShowAudioItemRunnable is posted for the item
                                // instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    Audio217152_ShowAudioItemRunnable runnable = new Audio217152_ShowAudioItemRunnable(this, audioItem);
                                    handler.post(runnable);
                                }
                            }
                        }
                        else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);

                            trackInfoTask = task;
                            String streamUrl = audioItem.uri;
                            task.execute(new String[]{streamUrl});
                        }
                    }
                    else {
                        // A live-stream uri equal to lastBadHtml skips the download and goes
                        // straight to showTrackInfo with an empty result.
                        if (hasNewHtml(audioItem.uri)) {
                            Audio217152_AudioItemDownloadCallback listener = new Audio217152_AudioItemDownloadCallback(this, audioItem);
                            this.trackInfoItem = audioItem;
                            DownloadListenerHost task = new DownloadListenerHost(listener);

                            trackInfoTask = task;
                            String streamUrl = audioItem.uri;
                            task.execute(new String[]{streamUrl});
                        }
                        else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    }
                }
                else if (handler != null) {
                    // With no item recorded, for example after a cancel, the unable-to-get-info
                    // runnable is posted instead.
                    Audio217152_UnableToGetTrackInfoRunnable runnable = new Audio217152_UnableToGetTrackInfoRunnable(this);
                    handler.post(runnable);
                }
                break;
            }
        }
    }

    /**
     * The request code is the menu group passed by requestStorageThenSet, so 3 maps to TYPE_ALARM here
     * as well. The pending request is cleared after every result, granted or not, including codes
     * passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED re-runs the expansion, SAVED
     * reloads the file with a one-day limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsHelper.refreshAds();

            PlaylistStatus status = Audio217152_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Same one-day maximum age as getCurrentPlaylistMaxAge.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The item being fetched is saved only while a fetch is pending; onCreate reads it back as
        // null otherwise.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing, so a closed
        // dialog keeps the previous value.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Starts a fresh expansion from the resource arrays. A playlist built from the expander is
     * first registered with the manager, then the EXPAND request asks for the result to be saved
     * to the JSON file, and PLAYLIST_EXPANDED or ERROR stops the animation.
     */
    private void loadExpandedPlaylist() {
        Intent msgIntent = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217152_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio217152/playlist_692999_633959_217152";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio217152_PlaylistManager.setCurrentPlaylist(expander.build());

        msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217152_track_files);
        msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217152_track_titles);
        msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217152_track_descriptions);
        msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217152_track_types);
        msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", "Audio217152_playlist.json");
        msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(msgIntent);

        startRefreshAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only if no connection exists and none is in progress, so onStart after onStop
        // rebinds while a second onStart without a stop does not.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;

                Intent msgIntent = new Intent("com.oblaro.inc.lagu.natal.popular.audio.action.START", null, this, AudioService.class);

                msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.PLAYER_TYPE", 0);

                bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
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
                // The permission argument limits delivery to broadcasters holding that permission.
                // Each receiver is created only when null, and onStop nulls it, so registration is
                // never doubled.
                registerReceiver(audioServiceReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
            }
        }
        // The seek bar is refreshed at once in case the service is already connected and playing.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio217152_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting covers a bind that was requested but has not connected yet, so such a
        // pending bind is also released.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookups after a restart find the current views.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 means no swatch color, and the controls keep their background.
     * textColor is passed on and falls back to the theme when -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the first fully visible row, the playback state and the current track index into the
     * activity's own preferences. refreshPlaylistAdapter reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView.NO_POSITION is returned when no row is fully visible. It is stored
            // as 0 so the restore scrolls to the top.
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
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
     * Checks, through Playlist.isSameAs, that the service holds this activity's playlist. Receiver
     * updates, the pause button and seek-bar control all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Swaps the refresh item's view for the progress layout. Without the item yet, the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The mode stored under REPEAT_MODE wins, and OFF is the default when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = null;

        SharedPreferences prefs = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    ret = audioService.getRepeatMode();
                } else {
                    ret = Playlist.RepeatMode.OFF;
                }
            }
        }

        return ret;
    }

    /**
     * The mode stored under PLAYLIST_MODE wins, and SEQUENTIAL is the default when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret = null;

        SharedPreferences prefs = getSharedPreferences("com.oblaro.inc.lagu.natal.popular.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    ret = audioService.getShuffleMode();
                } else {
                    ret = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return ret;
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, with no brackets when all
     * three are empty. Title "Song" with only artist "B" gives "Song (B)". A web URL follows after
     * a space. Without a title the uri alone is used, and the result is wrapped in the
     * listening_to string unless it is empty.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String yearText = audioItem.year;
                boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
                boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
                boolean hasYear = ((yearText != null) && (yearText.length() > 0));

                // Title "Song" with album "A" and year "2000" but no artist gives "Song (A,
                // 2000)"; only non-empty parts are joined with ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + albumName;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artistName;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + yearText;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artistName;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + yearText;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + yearText;
                    }
                    nowPlaying = nowPlaying + ")";
                }

                if (audioItem.hasWebUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            }
            else {
                // Without a title, an item with uri "x.mp3" yields the listening_to text around
                // "x.mp3", and an item with no uri yields "".
                String downloadUrl = audioItem.uri;
                if ((downloadUrl != null) && (downloadUrl.length() > 0)) {
                    nowPlaying = audioItem.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * A null result, or the one returned by DownloadResult.empty() (compared by reference), gives
     * just the item title and no status block. Otherwise the stream's song title follows the item
     * title after a blank line, and five status lines are built from the result's counters.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        if ((result != null) && (result != DownloadResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            String streamTitle = result.getSongTitle();
            if (streamTitle.length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + streamTitle;
            }
            else {
                trackInfoTitle = item.title;
            }

            // A non-zero status reads as online and zero as offline.
            String shoutcastStatus = (result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String listenerStatus = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            String peakStatus = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String maxStatus = getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitrateStatus = getString(R.string.metadata_bitrate, result.bitrate);

            trackInfoShoutcast = shoutcastStatus + lineSeparator + listenerStatus + lineSeparator + peakStatus + lineSeparator + maxStatus + lineSeparator + bitrateStatus;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state first, so the spinner's cancel path and getCurrentPlaylistMaxAge no
     * longer see a fetch. The dialog switch is then posted to the UI thread through handler.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            Runnable runnable = new Runnable() {
                // This method runs in the same thread as the UI.
                public void run() {
                    // The spinner is removed before dialog 2 is filled and shown, and the scroll
                    // offset resets to the top for new info.
                    removeDialog(3);
                    fillTrackInfo(item, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Carries the playback position of the service's playlist over to the new playlist
     * and hands the new playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Works only with a connected service and a non-null playlist. When the service holds no
        // playlist, the new one is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist does not match the activity's playlist, the current
                // track is carried over only if it is the same playlist as the new one. Otherwise
                // the method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if it still points at the
                    // service's current item. Otherwise the item is searched in the new playlist,
                    // first as an item and then by uri. For example, a track at row 4 that is now
                    // at row 2 makes 2 current.
                    if ((currentTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
                        AudioItem track = audioService.getCurrentItem();

                        if (track != null) {
                            currentTrack = newPlaylist.indexOf(track);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes over the service's playback state so row markers match
                // what is actually playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is handed to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.action.SAVE", null, this, Audio217152_PlaylistManager.class);
        msgIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", "Audio217152_playlist.json");
        Audio217152_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(msgIntent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a failed load triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistToRestore;

                // Evaluated before the local playlist is replaced. It is true when the service has
                // no playlist or holds the old local one, so the service can be moved to the new
                // one.
                playlistToRestore = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Audio217152.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio217152.this.getShuffleMode();

                Playlist loadedPlaylist = Audio217152_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes from preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(Audio217152.this.getShuffleMode());
                    updateRepeatIndicator(Audio217152.this.getRepeatMode());

                    // The loaded playlist is written back through savePlaylist after the modes
                    // have been applied.
                    savePlaylist();

                    if (playlistToRestore) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // If this playlist is already paused in the service, the time label starts
                    // blinking as it does after a pause broadcast.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so a full expansion is started instead.
                loadExpandedPlaylist();
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistToRestore;

                playlistToRestore = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Audio217152.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio217152.this.getShuffleMode();

                Playlist expandedPlaylist = Audio217152_PlaylistManager.getCurrentPlaylist();
                // Same steps as a load, except nothing is saved here because the expansion request
                // already asked for saving. The animation stops even when no playlist was
                // produced.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(Audio217152.this.getShuffleMode());
                    updateRepeatIndicator(Audio217152.this.getRepeatMode());

                    if (playlistToRestore) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = i.getStringExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only an expansion error needs handling here, to stop the spinner; other
                    // error statuses are ignored.
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls. Everything is ignored unless the service
     * plays this activity's playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.oblaro.inc.lagu.natal.popular.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = i.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.STATE");
                    AudioService.PlaybackState state;

                    state = AudioService.PlaybackState.valueOf(stateString);

                    // Preparing shows the new title and pause button and resets time to 0:00.
                    // Stopped resets time and shows play. Playing refreshes the seek bar, which
                    // restarts progressUpdater. Paused shows play and starts blinking.
                    switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                    }

                    // Every state change redraws the list so row indicators follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only when a seek bar is cached; the bar is not
                    // looked up here.
                    if (seekBar != null) {
                        int currentTime = i.getIntExtra("com.oblaro.inc.lagu.natal.popular.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    }
                } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = i.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track. While the service is stopped, a real title is
                    // blanked unless the current title is the no_track text.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.oblaro.inc.lagu.natal.popular.broadcast.ERROR".equals(action)) {
                    String errorMessage = i.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Service errors appear in the title line, and a null message changes
                        // nothing.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
        }
    }

    /**
     * On connect, the service reference is read from the binder's serviceReference. A service with
     * an empty or missing playlist receives the local one, while a service already holding the
     * same playlist has its object adopted locally so both share one instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((CacheServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that was paused while this screen was away makes the time label blink
            // right away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                Playlist servicePlaylist;
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps index and state changes made by
                        // the service visible in the list; the adapter is pointed at the same
                        // object.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A start requested before the service was connected happens now, from the
                    // first track.
                    if (pendingTrackStart) {
                        playTrack(0);
                        pendingTrackStart = false;
                    }
                }
            }
            // Indicators are refreshed even when no playlist exists yet, from the stored
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is asked to use this activity's own cache file.
            audioCacheService = (AudioCacheService) ((CacheServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio217152_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible. It runs while
     * paused, and stopBlinking ends it with the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Looks up the seek bar on every call. The bar is enabled and filled from the service only
     * while the service plays this playlist; otherwise it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The service duration becomes the bar maximum so progress values are in the
                    // same units as getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only when no title view is cached,
                    // which playTrack arranges by clearing the field.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The one-second progress loop starts only while playing, and progressUpdater
                    // keeps itself going after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The progress set from code by progressUpdater and
                        // the receiver has fromUser false, so it does not seek back.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Button state follows the service here too, because a bind can finish after
                // playback already started.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Brings the cache entries of the playlist's tracks in line with the files on disk
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read on the background thread.
         */
        Audio217152 activity;

        /**
         * With a service, every track's cache entry is reconciled: stale downloaded flags are
         * cleared, queued items auto-download, tracks that are not current lose PLAYING or
         * STREAMING, and the current track's status follows the service. Without a service only
         * the downloaded flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current one, so no track here is treated as current.
                    AudioItem currentAudioItem = (isSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before every track, so cancelling the task in onStop
                    // ends the loop early.
                    for (int currentTrack = 0; (currentTrack < trackCount) && (!isCancelled()); ++currentTrack) {
                        AudioItem track = activity.playlist.getItem(currentTrack);
                        if (track != null) {
                            String key = track.uri;
                            boolean isCurrent = track.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem props = activity.audioCacheService.getItem(key);
                                // A track marked downloaded loses that mark when caching is off or
                                // its file is gone. For example, with caching disabled, every
                                // downloaded entry is set to not downloaded.
                                if (props.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(key))) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = props.status;
                                if (autoDownload && status == CacheItem.ItemStatus.QUEUED) {
                                    if ((track.isDownloadable()) && (!track.type.isLiveStream())) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                }
                                else if (((status == CacheItem.ItemStatus.PLAYING) || (status == CacheItem.ItemStatus.STREAMING)) && (!isSamePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused. When stopped, no status is set in this step.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.ItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int currentTrack = 0; (currentTrack < trackCount) && (!isCancelled()); ++currentTrack) {
                        AudioItem track = activity.playlist.getItem(currentTrack);
                        if (track != null) {
                            String key = track.uri;

                            if (activity.audioCacheService.isCached(key) && activity.audioCacheService.getItem(key).downloaded
                                    && !(cacheEnabled && activity.isCachedFileAvailable(key))) {
                                activity.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }

            // The flag says whether any entry changed, so onPostExecute knows whether the list
            // needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed.booleanValue()) {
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

    /**
     * Creates the adapter the first time, with this activity as its click and context-menu
     * listener, and afterwards repoints it at the current playlist. It then scrolls to the
     * position stored by saveListState.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217152));
            }

            else {
                PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to row 0 when no position has been saved yet.
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start plays the first track only when the service is stopped, or paused on
            // a different playlist. The request is cleared either way once the playlist and
            // service are both present.
            if (pendingTrackStart) {
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                        playTrack(0);
                    }
                    pendingTrackStart = false;
                }
            }
        }
    }
}
