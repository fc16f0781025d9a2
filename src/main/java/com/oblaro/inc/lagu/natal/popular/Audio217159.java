/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by sending intents to a bound AudioService while updating
 * the seek bar and title from that service's broadcasts. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio217159_PlaylistManager,
 * whose broadcasts hand back the playlist that is then reconciled with the service's own. Shuffle
 * and repeat modes are kept in a named SharedPreferences file, while the list scroll position and
 * playback state go to the activity's own preferences. A long-press menu on a row offers track
 * info, sharing, and setting the track as ringtone, notification or alarm sound after
 * write-settings and storage permission checks. Track info is fetched by a background task behind
 * a progress dialog and then shown in an info dialog whose contents are carried across recreation
 * in the saved instance state.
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
import android.graphics.Color;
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
 * Serves as the click listener for the control buttons and as both row listeners of the
 * PlaylistAdapter; refreshList passes this activity to the adapter for both roles.
 */
public class Audio217159 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Sound request codes: they serve as the request code for the storage permission request and
	 * as the sound type held in pendingRequestCode, and onRequestPermissionsResult maps them back
	 * to RingtoneManager types.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches on it to resume a pending sound request.
	 */
	private static final int MODIFY_SETTINGS_REQUEST = 50;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are looked up separately
	 * from the permission request codes above.
	 */
	static final int INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	private static final String ACTIVITY_TYPE = "Audio";

	/**
	 * Assigned as the id of every playlist built by a PlaylistExpander in this activity.
	 */
	private static final String PLAYLIST_ID = "Audio217159/playlist_692999_633959_217159";

	/**
	 * Playlist file name sent to the playlist manager for load, expand and save; the cache file
	 * name is requested from the cache service when it connects.
	 */
	private static final String PLAYLIST_FILENAME = "Audio217159_playlist.json";
	private static final String CACHE_FILENAME = "Audio217159_cache.dat";

	/**
	 * Keys in the activity's own preferences written by saveListPosition; refreshList reads the
	 * list index back to restore the scroll position.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String TRACK_INDEX_KEY = "currentTrack";
	private static final String PLAYER_STATE_KEY = "playerState";

	/**
	 * Named preferences file holding the shuffle and repeat modes as enum names, written by
	 * setShuffleMode/setRepeatMode and read by getShuffleMode/getRepeatMode.
	 */
	private static final String ACTIVITY_PREFS_NAME = "com.oblaro.inc.lagu.natal.popular.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	private static boolean firstRun = true;
	/**
	 * Static helper shared by all instances; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 until onCreate reads the app name id.
	 */
	int appNameId = -1;

	/**
	 * Set from the toolbar swatch only when that color is not white, and used as the background of
	 * the music controls.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTitleText; saved in the instance state and compared with the no_track
	 * string when playback stops.
	 */
	private String statusText;

	/**
	 * Taken from the binder in audioConnection; cleared only in onDestroy, so it can outlive an
	 * unbind.
	 */
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart does not bind twice while a connection is still
	 * on its way, and so onStop unbinds even then.
	 */
	private boolean bindPending = false;

	/**
	 * When true, the next service connection or refreshList starts track 0 and clears the flag.
	 */
	private boolean needsPlaylistSync;

	/**
	 * Kept so saveListPosition can read the first fully visible row and refreshList can scroll
	 * back to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Playlist shown in the list; it can be a different object from the service's playlist, so
	 * comparisons go through isSameAs.
	 */
	private Playlist currentPlaylist;

	/**
	 * Set by cacheConnection; cacheStore is cleared when that connection drops.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheStore cacheStore;

	/**
	 * Each receiver is registered in onStart only while null and unregistered and nulled in
	 * onStop, so registration happens at most once per start.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheCleanupTask cleanupTask;

	/**
	 * Views are looked up lazily; onStop and playTrack null titleView (and onStop seekBar) so the
	 * next use finds the current view again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;

	/**
	 * refreshNeeded decides whether the refresh menu item is kept; playlistExpandable chooses the
	 * playlist-manager path over building from resources. Both are saved in the instance state.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;

	/**
	 * Remembers a refresh spinner requested before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;

	/**
	 * Sound request waiting on a permission or settings round trip, -1 meaning none; each flow
	 * clears both fields when it ends or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused so quick mode changes replace the message shown instead of stacking
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Start as white with alpha 0xdf and are replaced by applyControlColors during onCreate and
	 * when the toolbar swatch arrives.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * True while the info dialog should be on screen; restored from the instance state so the
	 * dialog's content is known after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Content of the track info dialog, kept in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can fill the views from it.
	 */
	private View infoView;
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress, which onCreate
	 * reads back to avoid refetching the playlist.
	 */
	AudioItem infoItem;
	TrackInfoLoader infoLoader;
	/**
	 * URL for which hasNewHtml returns false, so a live stream with this URL shows an empty result
	 * without a new fetch; volatile for visibility across threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Gate both the entries added to the row context menu and the handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When true the share item is shown as a toolbar action with an icon; otherwise it is removed
	 * from the menu.
	 */
	private boolean shareInMenu = true;

	/**
	 * The runnable toggles the current-time view each tick, so with blinkVisible starting false
	 * the first tick hides it; it runs while paused and is stopped with the view forced visible on
	 * Preparing, Playing and Stopped.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		private boolean blinkVisible = false;

		public final void run() {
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
	 * Created with the activity's thread, so posted dialog work runs on the UI thread after the
	 * current callback returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate, -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * True when the service holds the shown playlist, whether or not it is playing; it gates
	 * seeking, routing of previous/next and handling of service broadcasts.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return ((audioService != null) && (currentPlaylist != null) && (currentPlaylist
				.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so no runtime check is
	 * made.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (Settings.System.canWrite(Audio217159.this)) : true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE is
	 * refused ringtones.
	 */
	private boolean isPhone() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Swaps the refresh item's action view for the progress layout; with no menu item yet it only
	 * records the request.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag whether or not the item exists, so a menu created later does not
	 * start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on each call because onStop nulls it.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar works only while the service holds the shown playlist; an unprepared track
			// shows progress 0 with no duration.
			if ((audioService != null) && (isCurrentPlaylistPlaying())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// titleView is null after playTrack or onStop, so the title is refreshed from
					// the service's now-playing text once after those.
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					// A position or duration of -1 from the service is shown as 0:00.
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second polling loop; progressUpdater reschedules itself
						// while the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call; only changes made by the
				// user's drag reach seekTo, so setProgress from the poller does not seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								// The playlist may have changed since the listener was set, so the
								// seek is checked again while the label still follows the drag.
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Brings the buttons in line with the service's current play state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// No service or another playlist playing leaves the bar disabled.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Connects to the audio service, updates the UI, and reconciles the shown playlist with the
	 * service's one.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The binder is a CacheServiceBinder whose serviceReference yields the AudioService instance.
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((CacheServiceBinder) binder).serviceReference.get();
			// Paused playback resumes the blink of the current-time label that onStart's state
			// would otherwise miss.
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (currentPlaylist != null) {
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service gets the shown playlist; a matching one is adopted by the
					// activity so both refer to one object and share its current index; a
					// different playlist is left playing untouched.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(currentPlaylist);
						// Playback of the handed-over playlist starts at position 0 rather than
						// resuming.
						audioService.startPosition = 0;
						audioService.setResume(false);
					}
					else if (currentPlaylist.isSameAs(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResume(false);

						// The adapter is pointed at the service's object so the row states follow
						// the service.
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// A sync requested before the service existed is carried out now by starting
					// the first track.
					if (needsPlaylistSync) {
						playTrack(0);
						needsPlaylistSync = false;
					}
				}
			}
			// Indicators are redrawn because the modes are read from preferences first, then from
			// the playlist or service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, asks the cache service to load the cache file named by CACHE_FILENAME.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((CacheServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestCache(CACHE_FILENAME);
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Polls the service once a second while it is playing; it stops rescheduling when playback
	 * stops or onStop has nulled the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Title and type reported to the analytics hooks of the base activity.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217159_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	/**
	 * Builds share text for an item: the title followed by album, artist and year in parentheses,
	 * e.g. title "Song", artist "Band", year "1999" gives "Song (Band, 1999)". Without a title
	 * only the URL is used, and a result that is not empty goes through R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// Fields after the title are joined by ", " in album, artist, year order, skipping
				// empty ones; e.g. album "Live" and year "2001" give "Title (Live, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = title + " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else {
					nowPlaying = title;
				}

				if (audioItem.hasWebUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlaying = audioItem.uri;
			}
		}
		// Empty input stays empty so callers can fall back to the app name.
		return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Records the request, then either asks for storage permission (through a rationale dialog
	 * when the platform says one is due) with the sound type as request code, or, with permission
	 * held, sets the sound at once.
	 */
	private void setItemAsSoundWithPermission(int soundType, int itemIndex) {
		pendingRequestCode = soundType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(Audio217159.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// request write permission if not provided
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio217159.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The dialog's OK uses pendingRequestCode, which equals soundType at
							// this point, so onRequestPermissionsResult knows which sound to set.
							ActivityCompat.requestPermissions(Audio217159.this, new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, pendingRequestCode);
							break;
						default:
							// Both dialog buttons share this listener, so Cancel lands here and
							// drops the pending request.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener,
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else {
				// Asks directly; the answer arrives in onRequestPermissionsResult with soundType
				// as the request code.
				ActivityCompat.requestPermissions(Audio217159.this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, soundType);
			}
		}
		else {
			// Permission already held: the sound is set now and the pending request cleared, since
			// no callback will come.
			switch (soundType) {
			case RINGTONE_REQUEST:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package;
	 * onActivityResult resumes the pending request when the screen returns.
	 */
	private void requestWriteSettingsPermission(int soundType, int itemIndex) {
		pendingRequestCode = soundType;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the action string of Settings.ACTION_MANAGE_WRITE_SETTINGS; the
							// package URI limits the screen to this app.
							Intent settingsIntent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							settingsIntent.setData(Uri
									.parse("package:com.oblaro.inc.lagu.natal.popular"));
							startActivityForResult(settingsIntent, MODIFY_SETTINGS_REQUEST);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * True only with a bound cache service, a non-empty URL and an existing file at the path the
	 * service gives for that URL.
	 */
	private boolean isCachedFileAvailable(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Background pass that brings cache entries in line with reality: clears downloaded flags
	 * whose file is gone or whose cache is off, starts queued downloads when auto-download is on,
	 * resets PLAYING/STREAMING on items no longer playing, and marks the current item from the
	 * service's state. Returns whether anything changed so onPostExecute can redraw the list.
	 */
	final class CacheCleanupTask extends AsyncTask {
		/**
		 * Must be set before execute; the task reads the activity's playlist and services from its
		 * worker thread.
		 */
		Audio217159 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean result;
			if (activity.currentPlaylist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean resumeQueued = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					final boolean isCurrentPlaylist = activity.currentPlaylist
							.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, items are compared with AudioItem.empty()
					// instead of the service's item.
					final AudioItem currentItem = isCurrentPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					final int playlistSize = activity.currentPlaylist.size();
					result = false;
					// The loop checks isCancelled each step so the cancel from onStop ends the
					// scan early.
					for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
						final AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							// Status checks use the CacheItem read here, before setDownloaded
							// changes the entry.
							if (activity.cacheService.hasItem(url)) {
								final CacheItem cacheItem = activity.cacheService.getItem(url);
								// The downloaded flag is kept only when the cache is enabled and the
								// cached file still exists; with the cache disabled, or the file
								// gone, it is cleared.
								if (cacheItem.downloaded
										&& !(cacheEnabled && activity.isCachedFileAvailable(url))) {
									activity.cacheService.setDownloaded(url, false);
									result = true;
								}
								CacheItem.ItemStatus itemStatus = cacheItem.status;
								if ((resumeQueued) && (itemStatus == CacheItem.ItemStatus.QUEUED)) {
									// start download for queued item
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Only downloadable non-live items are started; auto-play
										// and the other flag stay false for this background start.
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (((itemStatus == CacheItem.ItemStatus.PLAYING)
										|| (itemStatus == CacheItem.ItemStatus.STREAMING))
										&& ((!isCurrentPlaylist) || (!isCurrentItem))) {
									// remove "Playing" status if not playing
									activity.cacheService.setStatus(url, CacheItem.ItemStatus.STOPPED);
									result = true;
								}
							}
							// The current item's status is set from the service even when the
							// cache has no entry for its URL.
							if ((isCurrentPlaylist) && (isCurrentItem)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url,
												CacheItem.ItemStatus.STREAMING);
										result = true;
									}
									else {
										activity.cacheService.setStatus(url,
												CacheItem.ItemStatus.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.ItemStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the downloaded flags are reconciled; no status
					// is touched.
					final int playlistSize = activity.currentPlaylist.size();
					result = false;
					for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
						final AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (activity.cacheService.hasItem(url)
									&& activity.cacheService.getItem(url).downloaded
									&& !(cacheEnabled && activity.isCachedFileAvailable(url))) {
								activity.cacheService.setDownloaded(url, false);
								result = true;
							}
						}
					}
				}
			}
			else {
				result = false;
			}
			// Boxed as the task's Object result; onPostExecute unboxes it.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean refreshUi = (Boolean) result;
			// A cancelled task, an unchanged cache or a missing list does not trigger a redraw.
			if ((!isCancelled()) && refreshUi && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of play or pause is visible; pause shows only while playing from the shown
	 * playlist, so playback of another playlist shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isCurrentPlaylistPlaying()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Play hands the shown playlist to the service and plays its current index (0 with no
	 * playlist); previous and next go to the service when it holds the shown playlist, otherwise
	 * they only move the list's own current index. Shuffle toggles and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The service is pointed at the shown playlist before the play intent,
					// replacing whatever it held.
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TRACK_INDEX",
							(currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
					// Player type 0 is sent here and in onStart, independent of the playerType
					// field.
					playIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				if ((isCurrentPlaylistPlaying())) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				}
				else if (currentPlaylist != null) {
					// With nothing playing from this list, the selection is moved locally and the
					// rows redrawn to show it.
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if ((isCurrentPlaylistPlaying())) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				}
				else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Each tap moves to the next repeat mode and shows a toast naming it.
			case R.id.indicator_repeat:
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Negative indices, such as a row without an adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex >= 0) {
			playTrack(itemIndex);
		}
	}

	/**
	 * Group ids pick the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
	 * the item id carries the row index; they must match the cases in onContextItemSelected.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(itemIndex))) {
			AudioItem item = currentPlaylist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones are offered only on devices with a phone radio; the other sound types only
			// need their flag.
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Applies the mode to the service, the shown playlist and the indicator, then persists it;
	 * commit writes synchronously. A null or empty text shows no toast, as for menu selections.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Setting SHUFFLE reorders the shown playlist; setting SEQUENTIAL only changes the mode and
	 * leaves the order as it is.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist servicePlaylist = null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is reshuffled only when no playlist is shown or its order
			// differs from the shown one's.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist)
							: true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One listener serves both buttons, told apart by the which argument; dismissing by back or
	 * outside goes to cancelListener.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audio217159.this).setMessage(messageText).setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String messageText) {
		if (messageText != null && messageText.length() > 0) {
			// The toast is made once with empty text and then reused with setText.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	/**
	 * OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
	 * active tint, ALL_TRACKS the plain icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (repeatMode) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));

				indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE only changes the tint and keeps the drawable already set.
			case SHUFFLE:
				indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The group id picks the action and the item id carries the playlist row index, as set in
	 * onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int itemIndex = item.getItemId();
		// An item id of -1 means the item did not come from a row, so the base class handles it.
		if (itemIndex != -1) {
			AudioItem audioItem;
			Playlist playlist;
			switch (item.getGroupId()) {
			// Setting a system sound first needs write-settings; without it the settings flow runs
			// and onActivityResult resumes with the storage step.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setItemAsSoundWithPermission(RINGTONE_REQUEST, itemIndex);
					}
					else {
						requestWriteSettingsPermission(RINGTONE_REQUEST, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setItemAsSoundWithPermission(NOTIFICATION_REQUEST, itemIndex);
					}
					else {
						requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setItemAsSoundWithPermission(ALARM_REQUEST, itemIndex);
					}
					else {
						requestWriteSettingsPermission(ALARM_REQUEST, itemIndex);
					}
				}
				break;
			case 4: {
				Intent shareIntent = null;
				if (shareEnabled) {
					if (currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(itemIndex);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							// With nothing to describe for the item, the share text falls back to
							// the app name.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ResourceHelper
										.getAppName(this, appNameId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// The item is stored for onPrepareDialog, which starts the matching loader when the
			// progress dialog appears.
			case 6:
				playlist = currentPlaylist;
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						infoItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			// Groups 11 and 12 download a downloadable non-live track, with auto-play on and off
			// respectively; without a bound cache service the same request goes as an intent to
			// AudioCacheService.
			case 11:
				playlist = currentPlaylist;
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if ((audioItem != null) && (audioItem.isDownloadable())
							&& (!audioItem.type.isLiveStream())) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						}
						else {
							Intent downloadIntent = new Intent(
									"com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY",
									true);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 12:
				playlist = currentPlaylist;
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if ((audioItem != null) && (audioItem.isDownloadable())
							&& (!audioItem.type.isLiveStream())) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						}
						else {
							Intent downloadIntent = new Intent(
									"com.oblaro.inc.lagu.natal.popular.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; with none the request is dropped.
			case 13:
				playlist = currentPlaylist;
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(itemIndex);
				break;
			case 15:
				playTrack(itemIndex);
				break;
			// Pause and stop act only on the row that is the service's current track of the shown
			// playlist.
			case 16:
				if ((audioService != null) && (currentPlaylist != null)
						&& (currentPlaylist.isSameAs(audioService.getPlaylist()))
						&& (currentPlaylist.isCurrentIndex(itemIndex))) {
					audioService.startPosition = 0;
					audioService.setResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if ((audioService != null) && (currentPlaylist != null)
						&& (currentPlaylist.isSameAs(audioService.getPlaylist()))
						&& (currentPlaylist.isCurrentIndex(itemIndex))) {
					audioService.startPosition = 0;
					audioService.setResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Resets saved progress: for the track now playing it also seeks to 0; for other rows
			// it clears the progress stored under the row's key in the cache.
			case 18:
				if ((audioService != null) && (currentPlaylist != null)) {
					boolean updated;
					if (currentPlaylist.isSameAs(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(itemIndex)) {
						// restart the current track from the beginning
						audioService.startPosition = 0;
						audioService.setResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(currentPlaylist.getKey(itemIndex), 0);
						}
						updated = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(currentPlaylist.getKey(itemIndex), 0);
						updated = true;
					}
					else {
						updated = false;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the item's cached data, through the bound service or by a DELETE intent when
			// unbound.
			case 19:
				playlist = currentPlaylist;
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent(
									"com.oblaro.inc.lagu.natal.popular.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			// Unknown groups are left to the base class.
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Inflates the controls, wires the buttons, sets up the list and restores saved state, then
	 * chooses the playlist path: load an expandable playlist through the manager, build a fixed
	 * one from resources at once, or wait for a load already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio217159_activity_title);

		boolean gettingTrackInfo = false;
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of the stub's inflated id.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The buttons are wired once here; every control click goes to onClick.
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
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		// The layout must contain the recycler; later code uses it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = ResourceHelper.getAppNameId(this);
		}

		// Key names must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved infoItem means a fetch was running, which the maxAge choice below takes into
			// account.
			infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (infoItem != null) {
				gettingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text before any service update arrives.
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared here so a sync request does not come from an earlier instance.
		needsPlaylistSync = false;
		// Starts a load only when the manager is not already loading; a recreated activity then
		// picks up the running load through the broadcasts.
		if (!Audio217159_PlaylistManager.isLoading(this)) {
			// Whether the playlist is expandable is decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio217159_track_types, R.array.Audio217159_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// if we already have the track info, don't get it again
				long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
				// 0 is passed while track info is shown or being fetched.
				loadPlaylist(maxAge);
			}
			else {
				// A fixed playlist is built in process from the resource arrays, with the stored
				// modes, and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio217159_track_files, R.array.Audio217159_track_titles,
						R.array.Audio217159_track_descriptions, R.array.Audio217159_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				currentPlaylist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			// On a fresh start during a running load the flags are recomputed; after recreation
			// the restored ones are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio217159_track_types, R.array.Audio217159_track_files);
				refreshNeeded = playlistExpandable;
			}
			// An expansion in progress shows the refresh spinner, deferred until the menu exists
			// if needed.
			if (Audio217159_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// White stands for no swatch yet, so theme colors are applied until onToolbarSwatchReady
		// supplies one.
		applyControlColors(Color.WHITE);
	}

	/**
	 * Builds the two dialogs; onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		// infoView is kept so onPrepareDialog and onSaveInstanceState can reach the dialog's
		// views.
		case INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(Audio217159.this);
			infoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Audio217159.this).setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case PROGRESS_DIALOG:
			dialog = new ProgressDialog(Audio217159.this);
			final ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the loader, forgets the item and removes the dialog so it is built
			// anew next time; with no loader running nothing is done.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (infoLoader != null) {
						infoLoader.cancel(true);
						infoLoader = null;
						infoItem = null;
						removeDialog(PROGRESS_DIALOG);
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
		// The share item is forced to show as an action with its icon.
		if (shareInMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a spinner requested earlier
		// is started now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the info loader and blink timer and drops the service reference; unbinding and
	 * receivers are handled in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
		}
		infoItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
	}

	/**
	 * Shuffle options leave result false, so the base class still sees them; repeat options act
	 * only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The scroll position is saved before expanding so refreshList can restore it when the
		// expanded playlist arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				result = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				result = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				result = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		// Always answers with a toast that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		// Prefers the service's now-playing text, unless it is empty or the no_track placeholder,
		// plus the item's web URL; otherwise describes the shown playlist's current item;
		// otherwise uses the app name.
		case R.id.share:
			String nowPlaying = "";
			if ((audioService != null) && (audioService.isPrepared())) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasWebUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			}
			else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				AudioItem audioItem = currentPlaylist.getCurrentItem();
				nowPlaying = buildNowPlayingText(audioItem);
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, ResourceHelper.getAppName(this,
						appNameId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			result = true;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * The first fully visible row is stored, 0 when none is; with a playlist its playback state
	 * name and current index are stored too, written synchronously by commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);
					if (currentPlaylist != null) {
						editor.putString(PLAYER_STATE_KEY, currentPlaylist.playbackState.name());
						editor.putInt(TRACK_INDEX_KEY, currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The info dialog shows each section (heading, line and text) only when its field is
		// non-empty; the title falls back to a no-title string.
		if (id == INFO_DIALOG) {
			if (showingTrackInfo && (infoView != null)) {
				TextView titleTextView;
				View artistHeadingView;
				View artistLineView;
				TextView artistTextView;
				View albumHeadingView;
				View albumLineView;
				TextView albumTextView;
				View yearHeadingView;
				View yearLineView;
				TextView yearTextView;
				View shoutcastHeadingView;
				View shoutcastLineView;
				TextView shoutcastTextView;
				View descriptionHeadingView;
				View descriptionLineView;
				TextView descriptionTextView;

				titleTextView = (TextView) infoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (infoTitle != null && infoTitle.length() > 0) {
						titleTextView.setText(infoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				artistHeadingView = infoView.findViewById(R.id.artist_heading);
				artistLineView = infoView.findViewById(R.id.artist_line);
				artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(infoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				albumHeadingView = infoView.findViewById(R.id.album_heading);
				albumLineView = infoView.findViewById(R.id.album_line);
				albumTextView = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(infoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				yearHeadingView = infoView.findViewById(R.id.year_heading);
				yearLineView = infoView.findViewById(R.id.year_line);
				yearTextView = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(infoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
				shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
				shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(infoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				descriptionHeadingView = infoView.findViewById(R.id.description_heading);
				descriptionLineView = infoView.findViewById(R.id.description_line);
				descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(infoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// restore the saved scroll position of the description
						final ScrollView scrollView = (ScrollView) infoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description has been laid
							// out.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else {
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
		else if (id == PROGRESS_DIALOG) {
			// Picks a loader by item kind: live streams fetch status HTML, assets read the file
			// from the APK, other items read stream metadata. Each reports back through a callback
			// built with this activity.
			final AudioItem audioItem = infoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A URL equal to lastBadHtml skips the fetch and shows the item with an empty
					// result.
					if (hasNewHtml(audioItem.uri)) {
						infoItem = audioItem;
						final AudioItemDownloadCallback infoListener = new AudioItemDownloadCallback(this, audioItem);
						final DownloadListenerHost loader = new DownloadListenerHost(infoListener);
						infoLoader = loader;
						loader.execute(audioItem.uri);
					}
					else {
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				}
				else {
					infoItem = audioItem;
					final AudioItemTrackInfoCallback infoListener = new AudioItemTrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						final AssetTrackInfoTask assetLoader = new AssetTrackInfoTask(infoListener);
						infoLoader = assetLoader;
						try {
							String fileName = audioItem.uri;
							// A dialog restored before the playlist has loaded has no folder, and the
							// asset is then missing.
							String assetFolder = (currentPlaylist != null) ? currentPlaylist.folder : null;
							// Assets inside a playlist folder are opened as folder + "/" + file,
							// e.g. folder "music" and file "a.mp3" give "music/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) {
								fileName = assetFolder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetLoader.execute(afd);
						}
						catch (IOException e) {
							// If the asset cannot be opened, loader state is cleared and the
							// item's own data is shown through a posted runnable.
							e.printStackTrace();
							infoLoader = null;
							infoItem = null;
							if (handler != null) {
								handler.post(new ShowAudioItemRunnable(this, audioItem));
							}
						}
					}
					else {
						final StreamMetadataTask metadataLoader = new StreamMetadataTask(
								infoListener);
						infoLoader = metadataLoader;
						metadataLoader.execute(audioItem.uri);
					}
				}
			}
			else {
				// No item to fetch, for example after a cancelled fetch, posts a message that
				// track info is unavailable.
				if (handler != null) {
					handler.post(new UnableToGetTrackInfoRunnable(this));
				}
			}
		}
	}

	/**
	 * False for a null URL or for the URL that last returned unusable HTML.
	 */
	private boolean hasNewHtml(String urlString) {
		return ((urlString != null) && (!urlString.equals(lastBadHtml)));
	}

	/**
	 * Clears loader state at once, then on the UI thread swaps the progress dialog for the info
	 * dialog filled from the item and, for a live stream, the download result.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
		infoLoader = null;
		infoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(PROGRESS_DIALOG);
					// DownloadResult.empty() is compared by identity and means there is no status
					// data.
					if (result != null && result != DownloadResult.empty()) {
						String lineEnding = System.getProperty("line.separator");
						// A song title is placed under the item title after a blank line, e.g.
						// "Radio One" and "Tune" give "Radio One", an empty line, then "Tune".
						if (result.getSongTitle().length() > 0) {
							infoTitle = audioItem.title + lineEnding + lineEnding + result.getSongTitle();
						}
						else {
							infoTitle = audioItem.title;
						}
						// A non-zero status reads as online; the block lists status, current and
						// unique listeners, peak, maximum and bitrate, one per line.
						String status = getString(result.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						infoShoutcast = status
								+ lineEnding
								+ getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
								+ lineEnding
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners)
								+ lineEnding
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners) + lineEnding
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						infoTitle = audioItem.title;
						infoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so those sections stay
					// hidden for this dialog.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = audioItem.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// need to set checked state
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleModeOption = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (shuffleModeOption != null) {
					shuffleModeOption.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				MenuItem repeatModeOption;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatModeOption = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					repeatModeOption = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					repeatModeOption = subMenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					repeatModeOption = subMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (repeatModeOption != null) {
					repeatModeOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Preferences come first with SEQUENTIAL as default, so the playlist and service fallbacks
	 * apply only when no preferences object is returned; a stored value must be a ShuffleMode
	 * name, as setShuffleMode writes.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as default; the stored value must be a RepeatMode
	 * name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * After the system settings screen returns, the permission is checked again rather than
	 * trusting resultCode; if granted, the pending request moves on to the storage permission
	 * step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MODIFY_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setItemAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the sound type; only a grant of the first permission sets the sound. The
	 * pending request is cleared in every case, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_REQUEST:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_REQUEST:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_REQUEST:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For expandable playlists, coming back re-expands an expanded playlist or reloads a saved
	 * file no older than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdsHelper.refreshAds();
			PlaylistStatus status = Audio217159_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Marks a retained configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate; the info scroll offset is read from the live view
	 * only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (infoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (infoView != null)) {
			final View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState
				.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, registers the three receivers with the app's broadcast
	 * permission so only senders holding it reach them, then updates the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindPending blocks a second bind while the first connection is still on its way.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent playIntent = new Intent("com.oblaro.inc.lagu.natal.popular.audio.action.START", null, this,
					AudioService.class);
			playIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected completes the
			// binding.
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter, "com.oblaro.inc.lagu.natal.popular.permission.BROADCAST", null);
			}
		}
		// Uses any service reference still held; once the connection arrives onServiceConnected
		// updates the bar again.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cleanup task,
	 * unbinds, unregisters the receivers, drops cached views and stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio217159_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cleanupTask != null) {
			cleanupTask.cancel(true);
			cleanupTask = null;
		}
		// Unbinds even if only a bind is pending, then resets both flags so onStart binds again.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so the next start looks up the views again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	// hands the loaded playlist to the audio service, keeping the service's current track if it
	// plays the same tracks
	private void preparePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.sync();
				// When the service's playlist differs from the shown one, it is replaced only if
				// it has the same identity as the loaded playlist; otherwise the method returns
				// and the service keeps its own.
				if (!oldPlaylist.matches(currentPlaylist)) {
					if (!oldPlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's current track is carried over: the old index is kept if it
					// still points at the service's item, otherwise the item is searched in the
					// loaded playlist, first as an item and then by URI. E.g. the service plays an
					// item at old index 3 that sits at index 5 of the loaded list, so index 5
					// becomes current.
					int oldIndex = oldPlaylist.getCurrentIndex();
					if ((oldIndex == -1)
							|| (!AudioItem.areSame(oldPlaylist.getItem(oldIndex),
									audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							oldIndex = loadedPlaylist.indexOf(currentItem);
							if (oldIndex == -1) {
								oldIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							oldIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded playlist's own current
					// index.
					if (loadedPlaylist.isValidIndex(oldIndex)) {
						loadedPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// The loaded playlist takes the service's playback state before being handed over.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to service broadcasts only while the service holds the shown playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((isCurrentPlaylistPlaying())) {
				if ("com.oblaro.inc.lagu.natal.popular.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.STATE");
					// The state extra must be a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						// Preparing shows pause, resets progress to 0:00 and stops the blink so
						// the label stays visible.
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows play and makes the current time blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets progress and blanks the title unless it already reads
					// no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							setTitleText("");
						}
						break;
					}
					// Every state change redraws the rows so their status follows playback.
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.oblaro.inc.lagu.natal.popular.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0 when absent.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.oblaro.inc.lagu.natal.popular.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				}
				else if ("com.oblaro.inc.lagu.natal.popular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; other text is blanked while the
					// service is stopped and the title does not already read no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						// don't use now playing text if stopped
						nowPlayingText = "";
					}
					setTitleText(nowPlayingText);
				}
				else if (!"com.oblaro.inc.lagu.natal.popular.broadcast.TRACK_CHANGED".equals(action)
						&& "com.oblaro.inc.lagu.natal.popular.broadcast.ERROR".equals(action)) {
					// Only ERROR is handled in this branch; the error message becomes the title
					// when present.
					String messageValue = intent.getStringExtra("com.oblaro.inc.lagu.natal.popular.extra.ERROR_MESSAGE");
					if (messageValue != null) {
						setTitleText(messageValue);
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies to load, expand and save requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncService;
			Playlist playlist;
			if ("com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist changes because it compares the service's
				// playlist with the previously shown one.
				syncService = (audioService != null) && ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSameAs(currentPlaylist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The playlist comes from the manager's shared static slot and receives the stored
				// modes before being shown.
				playlist = Audio217159_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					preparePlaylist(currentPlaylist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again through the manager straight away.
					savePlaylistFile();
					// The service gets the new playlist if it had none or was playing the one just
					// replaced.
					if (syncService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if ((audioService != null) && (isCurrentPlaylistPlaying())) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is expanded from the resources instead.
				expandPlaylist();
			}
			else if ("com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				syncService = (audioService != null) && ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSameAs(currentPlaylist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				playlist = Audio217159_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					preparePlaylist(currentPlaylist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (syncService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if (!"com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent
						.getStringExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
					// effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to load the playlist file, passing the maximum age in milliseconds; the
	 * answer comes as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.action.LOAD", null,
				Audio217159.this, Audio217159_PlaylistManager.class);
		loadIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * A non-white swatch becomes the background of the music controls; the controls are then
	 * recolored for the reveal color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int revealColor) {
		if (swatchColor != Color.WHITE) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(revealColor);
	}

	/**
	 * White means no reveal color, so the active color comes from the toolbar theme's text color
	 * (unchanged if no theme resolves); otherwise the reveal color is used.
	 */
	private void applyControlColors(int revealColor) {
		if (revealColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveThemeId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils
						.getTextColor(this, toolbarTheme);
			}
		}
		else {
			activeColor = revealColor;
		}
		// The inactive color is the theme's secondary text color derived from the active color, or
		// the active color itself without a toolbar theme.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(this,
					toolbarTheme, activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; their update methods switch to the
		// active tint when a mode is on.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Looked up lazily and kept, as with the other time and title views.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Needs mounted external storage, a valid row, a non-live item, and for ringtones a phone;
	 * then SetRingtoneService is started with the item, the playlist folder and the
	 * RingtoneManager type. Each failure shows a toast.
	 */
	private void setItemAsSound(int itemIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.isValidIndex(itemIndex) ? currentPlaylist
						.getItem(itemIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								Audio217159.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if ((!isPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio217159.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent setRingtoneIntent = new Intent(Audio217159.this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.folder);
						setRingtoneIntent.putExtra("com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(Audio217159.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio217159.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			Toast.makeText(
					Audio217159.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Selects the row even without a service; playback starts only when the adapter has the item
	 * and the service is known.
	 */
	private void playTrack(int itemIndex) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(itemIndex);
		}

		// The item comes from the adapter, so the index must be an adapter position.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(itemIndex) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.oblaro.inc.lagu.natal.popular.extra.TRACK_INDEX", itemIndex);
			startService(playIntent);
			// Nulling titleView makes the next updateSeekBar refresh the title from the service.
			titleView = null;
			// If not bound, the play intent is also used to bind; onServiceConnected then updates
			// the seek bar.
			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Looked up lazily; also the view the blink timer toggles, which stays null until first used.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types used here; any other value throws.
	 */
	private String getSoundTypeName(int type) {
		String result = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * statusText is recorded even when the view is missing, so saved state and stop handling still
	 * see it.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Places a new playlist with the id, modes and class name into the manager's shared slot, then
	 * asks the manager to expand it from the resource arrays and save the result; the outcome
	 * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio217159_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio217159_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio217159_track_files);
		expandIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio217159_track_titles);
		expandIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio217159_track_descriptions);
		expandIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio217159_track_types);
		expandIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Passes "material" to the shared helper, which decides whether a parent activity can be
	 * reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Places currentPlaylist, possibly null, in the manager's shared slot before sending SAVE,
	 * since the intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.oblaro.inc.lagu.natal.popular.Audio217159.PlaylistManager.action.SAVE", null,
				Audio217159.this, Audio217159_PlaylistManager.class);
		saveIntent.putExtra("com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio217159_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(saveIntent);
	}

	/**
	 * Creates the adapter on first use with this activity as both row listeners, later only swaps
	 * in the current playlist; then restores the saved scroll position.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, Audio217159.this, Audio217159.this,
						currentPlaylist, R.layout.audio_list_row_audio217159));
			}
			else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(currentPlaylist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// if we are playing, sync audioService playlist
			if (needsPlaylistSync && currentPlaylist != null && audioService != null) {
				boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so a stopped service always starts track 0, while a
				// paused one does only when it holds a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
				needsPlaylistSync = false;
			}
		}
	}
}
