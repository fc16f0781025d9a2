/*
 * Drives the Audio217152 activity through Robolectric and checks each user job against state read
 * from an AppHost: playback buttons and seeking, shuffle and repeat kept across a recreate,
 * sharing, refreshing the playlist, row context menus, and a track-info dialog kept across a
 * rotation. setUp builds the activity through create, start and resume, then calls
 * runStartedServices. The click and menu helpers call it again after every action. That way the
 * assertions read host.audioService only after the service intents the screen just started have
 * been handed on.
 */
package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

/** Each job of one screen, Audio217152, whose playlist is expandable. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenJobsTest {

    /**
     * Shared by all helpers; playback state is read from its audioService, and started service
     * intents are peeked from its app.
     */
    private AppHost host;
    /**
     * Kept so a test can recreate the activity; after recreate, screen must be reread from
     * controller.get() because the old instance is destroyed.
     */
    private ActivityController<Audio217152> controller;
    private Audio217152 screen;

    @Before
    public void setUp() {
        host = new AppHost();
        // setup() runs the full start of the lifecycle, so the options menu and the playlist rows
        // exist before any test step uses them.
        controller = Robolectric.buildActivity(Audio217152.class).setup();
        screen = controller.get();
        host.runStartedServices();
    }

    private void click(int id) {
        // The click is performed synchronously. Playback commands reach the service as intents, so
        // the intents must be run before any service state is asserted.
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void menu(int id) {
        // Options items go straight to onOptionsItemSelected, using the menu Robolectric captured
        // when the activity created it.
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onOptionsItemSelected(menu.findItem(id));
        host.runStartedServices();
    }

    private String text(int id) {
        // Reads the shown text of a TextView by id; used for the track title and the two time
        // labels.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void playPauseStopNextPreviousAndSeek() {
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Hark! The Herald Angels Sing", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Total time is shown as minutes and zero-padded seconds once the first track is prepared.
        assertEquals("0:03", text(R.id.time_total));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would. Progress is in
        // milliseconds, so 2000 moves playback to 2000 and the label to 0:02. Idling the looper
        // runs the posted UI update.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, host.audioService.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the elapsed time blinks; playing shows it steadily.
        View time = screen.findViewById(R.id.time_current);
        // Four half-second steps cover two seconds. The flag is ORed rather than checked per step,
        // so the test does not depend on which step hides the label.
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Resuming continues from the paused position rather than from zero; the window allows
        // under 100 ms of play past the seek point.
        assertTrue(host.audioService.getPosition() >= 2000 && host.audioService.getPosition() < 2100);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Once playing again the blink has stopped, so the label stays visible after another half
        // second.
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Away in a Manger", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());

        // Stop resets the elapsed label to 0:00 and leaves it visible even if the pause blink had
        // hidden it.
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreShownAndKeptAcrossARestart() {
        // One shuffle click turns shuffling on; two repeat clicks land on ALL_TRACKS.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        // The new activity must read the modes back from the service, since the checked menu items
        // are asserted only on the recreated screen.
        controller.recreate();
        screen = controller.get();
        host.runStartedServices();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the checked states are refreshed from the current modes before they
        // are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // The explicit menu items set the modes directly instead of cycling through them as the
        // indicators do.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void sharesWhatIsPlaying() {
        RecyclerView list = ScreensFromLauncherTest.rows(screen);
        // Clicking row 2 makes the third track current. The share text is "Listening to" followed
        // by that track's title and address.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.runStartedServices();
        menu(R.id.share);
        // The screen starts a chooser; its action and EXTRA_TEXT are what the user would share.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        assertEquals("Listening to Deck the Halls http://audio.example.com/carols/deck_the_halls.mp3",
                chooser.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        // While the expand runs the item carries an action view, and the EXPAND service intent is
        // queued but not yet run.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        assertEquals("com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.action.EXPAND",
                shadowOf(host.app).peekNextStartedService().getAction());
        host.runStartedServices();
        // After the service runs, the action view is removed, the status is SAVED, the list shows
        // three rows, and loading is over.
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio217152_PlaylistManager.getStatus(screen));
        assertEquals(3, ScreensFromLauncherTest.rows(screen).getAdapter().getItemCount());
        assertFalse(Audio217152_PlaylistManager.isLoading(screen));
    }

    @Test
    public void aLongPressOnARowOffersItsActions() {
        // Builds the long-press menu for row 1. Every entry's item id is the row position, which
        // ties a chosen action back to its track.
        com.android.internal.view.menu.ContextMenuBuilder menu = AppHost.contextMenu(screen, 1);
        assertEquals("Away in a Manger", menu.getHeaderTitle().toString());
        String[] titles = new String[menu.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = menu.getItem(i).getTitle().toString();
            assertEquals(1, menu.getItem(i).getItemId());
        }
        org.junit.Assert.assertArrayEquals(new String[] {"Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"}, titles);
    }

    @Test
    public void trackInfoStillLoadingAtARotationIsShownOnTheNewScreen() {
        // The executor drops every task, so the track-info task never finishes and the dialog is
        // still loading when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AppHost.chooseInContextMenu(screen, 0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // As a device does on restoring the open progress dialog, before the playlist is loaded again.
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        host.runStartedServices();
        // The restored dialog is filled with row 0's title once the started services have run on
        // the new screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hark! The Herald Angels Sing", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
