/*
 * Exercises the playlist manager IntentServices directly. handle() sets up a manager and calls its
 * protected onHandleIntent by reflection, so each intent is processed synchronously on the test
 * thread. Intents use a per-screen action prefix and extras under the shared EXTRA prefix. Results
 * are read from the last broadcast, the static current playlist and the stored status. The tests
 * cover a missing file, expanding, saving and loading back, a file older than the maximum age, and
 * unreadable files for five screens' managers.
 */
package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String ACTION = "com.oblaro.inc.lagu.natal.popular.Audio217152.PlaylistManager.";
    private static final String EXTRA = "com.oblaro.inc.lagu.natal.popular.PlaylistManager.extra.";
    private static final String FILE = "Audio217152_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    private void handle(Intent intent) {
        handle(Audio217152_PlaylistManager.class, intent);
    }

    /**
     * Reflection is needed because onHandleIntent is protected. Any reflection failure, including
     * an exception thrown inside the handler, becomes an AssertionError carrying the cause.
     */
    private void handle(Class<? extends android.app.IntentService> managerClass, Intent intent) {
        android.app.IntentService manager = Robolectric.setupService(managerClass);
        try {
            java.lang.reflect.Method onHandle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandle.setAccessible(true);
            onHandle.invoke(manager, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The maximum age is in milliseconds; the tests pass 86400000, one day.
     */
    private Intent load(long maxAge) {
        Intent intent = new Intent(ACTION + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Intent lastBroadcast() {
        // The newest broadcast is the outcome of the intent just handled.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void expand() {
        // Starts from an empty playlist carrying the screen's id as the current one, then asks the
        // manager to fill it from four resource arrays and save it to FILE.
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(app);
        empty.id = "Audio217152/playlist_692999_633959_217152";
        Audio217152_PlaylistManager.setCurrentPlaylist(empty.build());
        Intent intent = new Intent(ACTION + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio217152_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio217152_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio217152_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio217152_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(intent);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // Nothing has been written in this test, so LOAD must report NOT_FOUND both in the
        // broadcast and through getStatus.
        handle(load(86400000L));
        Intent notLoaded = lastBroadcast();
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio217152_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandBuildsTheTracksSavesThemAndLoadGivesThemBack() {
        expand();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The first broadcast is EXPANDED with the playlist id and the last is SAVED, so saving
        // follows expansion within one intent.
        assertEquals(ACTION + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals("Audio217152/playlist_692999_633959_217152", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(ACTION + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        Playlist expanded = Audio217152_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // The folder equals the id's part before the slash.
        assertEquals("Audio217152", expanded.folder);
        // Item 0 is an asset and item 2 is downloadable, so the expanded list mixes local and
        // remote tracks.
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).isDownloadable());
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // The SAVE intent carries only the file name, so these changes to the current playlist
        // object are what gets written.
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.setCurrentIndex(1);
        Intent save = new Intent(ACTION + "action.SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        handle(save);

        // Clearing the current playlist ensures the LOAD result can only come from the file.
        Audio217152_PlaylistManager.setCurrentPlaylist(null);
        handle(load(86400000L));
        assertEquals(ACTION + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Audio217152_PlaylistManager.getCurrentPlaylist();
        // Besides the same tracks in the same order, the file must keep the folder, the current
        // index, both modes, and each item's address and description.
        assertTrue(loaded.matches(expanded));
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals("Audio217152", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(expanded.getItem(2).uri, loaded.getItem(2).uri);
        assertEquals(expanded.getItem(2).description, loaded.getItem(2).description);
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleAndNotLoaded() throws Exception {
        expand();
        File file = new File(app.getFilesDir(), FILE);
        // The saved file is JSON with a lastModified field. Setting it two days back makes it
        // older than the one-day maximum, so LOAD reports STALE and leaves no current playlist.
        org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("lastModified", System.currentTimeMillis() - 2 * 86400000L);
        java.nio.file.Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        Audio217152_PlaylistManager.setCurrentPlaylist(null);
        handle(load(86400000L));
        Intent notLoaded = lastBroadcast();
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio217152_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aFileThatIsNotAPlaylistIsNotLoaded() throws Exception {
        // Each screen has its own manager class, found by name, along with its own action prefix,
        // file and preferences. A file that is not JSON must give ERROR_LOADING both in the
        // broadcast and in the STATUS stored in that screen's preferences.
        String[] screens = {"Audio217151", "Audio217152", "Audio217155", "Audio217159", "Audio217164"};
        for (String screen : screens) {
            java.io.FileOutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE);
            out.write("not json".getBytes("UTF-8"));
            out.close();
            Intent load = new Intent("com.oblaro.inc.lagu.natal.popular." + screen + ".PlaylistManager.action.LOAD");
            load.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
            handle(Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
                    .asSubclass(android.app.IntentService.class), load);
            Intent notLoaded = lastBroadcast();
            // The screen name is the assertion message, so a failure names the manager that broke.
            assertEquals(screen, "com.oblaro.inc.lagu.natal.popular." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    notLoaded.getAction());
            assertEquals(screen, "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, "ERROR_LOADING", app.getSharedPreferences(
                    "com.oblaro.inc.lagu.natal.popular." + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }
}
