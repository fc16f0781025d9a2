/*
 * Drives the app through Robolectric from its launcher list. openFromLauncher taps a launcher row,
 * takes the intent that the tap records, builds that activity from it and then has the host run
 * the services it started. rows forces a layout so that the RecyclerView's view holders exist. The
 * first test opens six screens by launcher position, compares each screen's rows with its title
 * array, taps the last row and checks the playback service. The second test walks class names from
 * an array resource and checks that no service binding survives a screen that is stopped early, or
 * one that is played, paused and destroyed, and that the time view stops changing once the screen
 * is gone.
 */
package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensFromLauncherTest {

    /** Opens the launcher's row at position as a tap would, with the app's services running. */
    static Activity openFromLauncher(AppHost host, int position) {
        Activity launcher = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // The view is null and the id equals the position. The shadow records any activity the
        // launcher starts instead of launching it.
        list.performItemClick(null, position, position);
        // This is null if the tap started nothing, and the test then fails with a
        // NullPointerException at getComponent.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        try {
            // The screen is built from the same intent so that its extras reach it, and setup
            // takes it through create, start and resume.
            Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                    .asSubclass(Activity.class), opened).setup().get();
            // Started services are run only after setup, once the screen has had the chance to
            // request them.
            host.runStartedServices();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The list laid out so its rows exist. */
    static RecyclerView rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Zero measure specs and a 1000 by 4000 layout give the list a size. Without this,
        // findViewHolderForAdapterPosition returns null because no rows are bound.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    @Test
    public void eachScreenShowsItsTracksAndPlaysTheRowTapped() {
        // The inner arrays are in launcher-row order, and only their index 0 is read.
        int[][] arrays = {
                {R.array.Audio217149_track_titles}, {R.array.Audio217151_track_titles}, {R.array.Audio217152_track_titles},
                {R.array.Audio217155_track_titles}, {R.array.Audio217159_track_titles}, {R.array.Audio217164_track_titles}};
        for (int screenIndex = 0; screenIndex < arrays.length; screenIndex++) {
            // A fresh host for each screen keeps one screen's player state out of the next
            // screen's checks.
            AppHost host = new AppHost();
            Activity screen = openFromLauncher(host, screenIndex);
            String[] titles = screen.getResources().getStringArray(arrays[screenIndex][0]);
            RecyclerView list = rows(screen);
            assertEquals(titles.length, list.getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                TextView title = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title_text);
                assertEquals(titles[i], title.getText().toString());
            }

            // The last row is used, so with five titles row 4 plays, a result that a default index
            // of 0 would not satisfy.
            int row = titles.length - 1;
            list.findViewHolderForAdapterPosition(row).itemView.performClick();
            host.runStartedServices();
            // Either playing or preparing passes, so the check does not depend on whether
            // preparation finishes before the assertion.
            assertTrue(screen.getClass().getSimpleName(), host.audioService.isPlaying() || host.audioService.getState() == AudioService.PlaybackState.Preparing);
            assertEquals(row, host.audioService.getPlaylist().getCurrentIndex());
            assertEquals(titles[row], host.audioService.getNowPlayingText());
            assertEquals(titles[row], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
            // assertSame needs the adapter's own item object, not an equal copy.
            assertSame(((PlaylistAdapter) list.getAdapter()).getItem(row), host.audioService.getCurrentItem());
        }
    }

    @Test
    public void leavingAScreenReleasesThePlayerAndStopsTheBlinkingTime() throws Exception {
        AppHost host = new AppHost();
        // Each name must be an Activity subclass, otherwise asSubclass throws ClassCastException.
        for (String name : host.app.getResources().getStringArray(R.array.activity_000_classes)) {
            Class<? extends Activity> screenClass = Class.forName(name).asSubclass(Activity.class);
            // Left before the player's connection arrives.
            Robolectric.buildActivity(screenClass).create().start().stop();
            assertTrue(name, shadowOf(host.app).getBoundServiceConnections().isEmpty());

            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
            host.runStartedServices();
            RecyclerView list = rows(controller.get());
            list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.performClick();
            host.runStartedServices();
            controller.get().findViewById(R.id.pause).performClick();
            host.runStartedServices();
            // Paused, the elapsed time blinks until the screen is gone.
            View time = controller.get().findViewById(R.id.time_current);
            // The time view reference was taken before destroy so that it can still be read
            // afterwards.
            controller.pause().stop().destroy();
            int visibility = time.getVisibility();
            // Advancing the main looper by 500 ms would toggle the view if the blinking were still
            // scheduled, so its visibility must match the value read right after destroy.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(name, visibility, time.getVisibility());
            assertTrue(name, shadowOf(host.app).getBoundServiceConnections().isEmpty());
        }
    }
}
