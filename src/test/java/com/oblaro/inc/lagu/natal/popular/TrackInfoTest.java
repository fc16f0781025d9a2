/*
 * Checks the dialog that the screen opens for a row. An asset row's artist, album and year come
 * from metadata registered on Robolectric's shadow retriever. A stream row's listener figures come
 * from a status page served by a local HTTP server, which counts its requests. Each test first
 * saves a two-entry playlist file and opens the screen over it, then picks the menu item and polls
 * until the progress dialog gives way to the result dialog. tearDown stops the server after every
 * test that started one.
 */
package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from a screen's context menu, on Audio217164: an asset track and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh host and a zeroed hit
     * count.
     */
    private final AppHost host = new AppHost();
    private HttpServer server;
    /**
     * This counter is atomic because the server handles requests on its own thread while the test
     * reads the count on another.
     */
    private final AtomicInteger statusPageHits = new AtomicInteger();

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes the server at once. server stays null in the asset test, which never
            // calls serve.
            server.stop(0);
        }
    }

    /** Serves a Shoutcast status page on 127.0.0.1 and returns the stream's URL. */
    private String serve(final String page) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below. A backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is answered, and the server's default handling returns 404 for any other
        // path.
        server.createContext("/7.html", exchange -> {
            statusPageHits.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            // The content length is set to the exact byte count before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Opens the screen over a saved copy of its playlist whose live stream is at streamUrl. */
    private Audio217164 openWithStream(String streamUrl) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio217164/playlist_692999_633959_217164", null);
        // The arrays are parallel, so entry 0 (row 0) is the stream at streamUrl and entry 1 (row
        // 1) is the asset, each with its title, description and kind.
        Playlist saved = expander.expand(new String[] {streamUrl, "little_drummer_boy.wav"},
                new String[] {"Radio Natal", "The Little Drummer Boy"},
                new String[] {"A live Christmas radio stream.", "A carol from 1941."},
                new String[] {"stream", "asset"}).build();
        // The file must exist before setup, because the screen is built only on the next line.
        new Playlist.PlaylistFile(saved).save(host.app, "Audio217164_playlist.json");
        Audio217164 screen = Robolectric.buildActivity(Audio217164.class).setup().get();
        host.runStartedServices();
        return screen;
    }

    /** Chooses Track info in the row's context menu and waits for the lookup to end. */
    private Dialog trackInfo(Audio217164 screen, int row) throws InterruptedException {
        AppHost.chooseInContextMenu(screen, row, R.string.audio_context_menu_track_info);
        // This waits up to 200 rounds of 10 ms, about two seconds, while a ProgressDialog is the
        // latest. Sleeping lets the lookup thread work, and idling the main looper runs the
        // callbacks that replace the progress dialog.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view yields null, so a null expectation means the section is not shown, not
        // that it is empty.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void anAssetTracksTagsAreShown() throws Exception {
        Audio217164 screen = openWithStream("http://radio.example.com:8000/");
        // Asset descriptors become "asset@" plus their offset, so the retriever's source matches
        // the key built below from the same asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = host.app.getAssets().openFd("Audio217164/little_drummer_boy.wav").getStartOffset();
        DataSource asset = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harry Simeone Chorale");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sing We Now of Christmas");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1958");

        Dialog dialog = trackInfo(screen, 1);
        assertEquals("The Little Drummer Boy", shown(dialog, R.id.title_text));
        assertEquals("Harry Simeone Chorale", shown(dialog, R.id.artist_text));
        assertEquals("Sing We Now of Christmas", shown(dialog, R.id.album_text));
        assertEquals("1958", shown(dialog, R.id.year_text));
        assertEquals("A carol from 1941.", shown(dialog, R.id.description_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamsStatusPageIsShown() throws Exception {
        // Traced through the expectations below, the fields 12, 1, 40, 100, 9 and 128 become
        // listeners, online status, peak, max, unique listeners and bitrate, and the last field
        // becomes the song title.
        Audio217164 screen = openWithStream(serve("<html><body>12,1,40,100,9,128,Silent Night (live)</body></html>"));
        Dialog dialog = trackInfo(screen, 0);
        // The dialog joins lines with the platform separator, so the expected text is built with
        // it as well.
        String nl = System.getProperty("line.separator");
        // The stream's playlist title and the song title are separated by one blank line.
        assertEquals("Radio Natal" + nl + nl + "Silent Night (live)", shown(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
        assertEquals(null, shown(dialog, R.id.artist_text));
    }

    @Test
    public void aFailingStatusPageIsNotFetchedAgain() throws Exception {
        // A page without the comma fields leaves only the playlist title and hides the status
        // section.
        Audio217164 screen = openWithStream(serve("<html><body>No status here</body></html>"));
        Dialog dialog = trackInfo(screen, 0);
        assertEquals("Radio Natal", shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
        assertEquals(1, statusPageHits.get());

        dialog.dismiss();
        // The second lookup on the same row must not reach the server again, so the count stays at
        // 1.
        trackInfo(screen, 0);
        assertEquals(1, statusPageHits.get());
    }
}
