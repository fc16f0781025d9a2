/*
 * Tests AudioService on its own, without an activity. setUp gives every media source a 3000 ms
 * duration, builds a playlist from resource arrays and hands it to the service. Commands arrive
 * through onStartCommand with a track index extra, and the main looper is idled so that prepare
 * and completion callbacks run. Results are read from the service state, the playlist's current
 * index and the application's broadcast intents.
 */
package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefixes for the service's broadcast actions and extras; full keys append a name such as
     * ERROR or TRACK_INDEX.
     */
    private static final String BROADCAST = "com.oblaro.inc.lagu.natal.popular.broadcast.";
    private static final String EXTRA = "com.oblaro.inc.lagu.natal.popular.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    /** The device's player is Robolectric's: every source is a 3 s track, ready at once. */
    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.setupService(AudioService.class);
        playlist = playlist(R.array.Audio217149_track_files, R.array.Audio217149_track_titles,
                R.array.Audio217149_track_descriptions, R.array.Audio217149_track_types, "Audio217149/p");
        service.setPlaylist(playlist);
    }

    /**
     * Builds a playlist from four parallel resource arrays: files, titles, descriptions and types,
     * plus its id.
     */
    private Playlist playlist(int files, int titles, int descriptions, int types, String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = id;
        return expander.withResources(app, files, titles, descriptions, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        // Calls onStartCommand directly instead of starting the service, then idles the looper so
        // the play request is carried out before returning.
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void finishTrack() {
        // 3000 ms matches the duration set in setUp, so one call lets the current track reach its
        // end and fire completion.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        // With ONE_TRACK, track 2 replays. Switching to ALL_TRACKS wraps from the last track to 0.
        // With OFF, playback stops on the last track and the index stays at 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatFailsToPrepareIsReported() {
        Playlist remote = playlist(R.array.Audio217152_track_files, R.array.Audio217152_track_titles,
                R.array.Audio217152_track_descriptions, R.array.Audio217152_track_types, "Audio217152/p");
        // Only that one source throws on prepare. The service must broadcast ERROR with a message
        // built from the track title and the exception text, and end up stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.getItem(2).uri), new IOException("no such host"));
        service.setPlaylist(remote);
        send(service.getPlayAction(), 2);
        // The newest broadcast is the service's last word on the play request.
        Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("Unable to play Deck the Halls: no such host", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
