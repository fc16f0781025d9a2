/*
 * Drives the audio cache service against a local HTTP server that serves a fixed byte array with
 * whatever content type a test picks, and can hold back everything after the first byte. Each test
 * starts the service and takes the worker intents it starts (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver). It builds those services and calls onHandleIntent on them directly, then idles
 * the main looper. The checks read the service's status and path lookups, the cache folder on disk
 * and the newest broadcast of each action.
 */
package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for the intent actions, broadcast actions and extra keys; a suffix such as DOWNLOAD
     * or FROM_URI is appended to form the full string.
     */
    private static final String ACTION = "com.oblaro.inc.lagu.natal.popular.AudioCache.action.";
    private static final String BROADCAST = "com.oblaro.inc.lagu.natal.popular.AudioCache.broadcast.";
    private static final String EXTRA = "com.oblaro.inc.lagu.natal.popular.extra.";
    /**
     * These bytes are not real audio; the server sends them unchanged, and the tests compare the
     * cached file with them byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but bytes all the same".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented on the server's handler thread and read on the test thread, hence an atomic
     * counter.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String uri;
    /**
     * contentType is set by the test thread and read by the handler thread, while accept is
     * written by the handler and asserted by the test, so both are volatile.
     */
    private volatile String contentType = "audio/mpeg";
    private volatile String accept;
    /** When set, the server sends one byte, counts down sentFirstByte and waits for it. */
    private volatile CountDownLatch holdRest;
    /**
     * It counts down from one, so only the first held request signals it.
     */
    private final CountDownLatch sentFirstByte = new CountDownLatch(1);

    @Before
    public void serveAFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back into uri below; the second 0
        // asks for the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            try {
                // Sending one byte and then waiting gives the cancel test a download that has
                // surely started reading but cannot finish until it releases holdRest.
                if (holdRest != null) {
                    out.write(AUDIO, 0, 1);
                    out.flush();
                    sentFirstByte.countDown();
                    holdRest.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 1, AUDIO.length - 1);
                } else {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears, then
                // falls through to close the body.
                Thread.currentThread().interrupt();
            } finally {
                out.close();
            }
        });
        server.start();
        // The path ends in .mp3, and the first test expects the cached file's name to end the same
        // way.
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/carols/deck_the_halls.mp3";
    }

    @After
    public void stopServing() {
        // stop(0) shuts the server at once without waiting for exchanges still in progress.
        server.stop(0);
    }

    private AudioCacheService startCache() {
        return Robolectric.setupService(AudioCacheService.class);
    }

    private void send(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action);
        intent.putExtra(EXTRA + extra, value);
        // Hands the intent straight to onStartCommand, as the system would after startService,
        // without going through the started-service queue.
        service.onStartCommand(intent, 0, 1);
    }

    private Intent nextStarted(Class<?> service) {
        // Takes the oldest started service intent not yet taken. When none is left the next line
        // throws NullPointerException, and the assert catches a start of a different service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The intent as another process gets it: written to a parcel and read back. */
    private Intent delivered(Intent intent) {
        // Writing to a Parcel and reading back makes the extras go through marshalling as they
        // would between processes. The extras class loader is set so that app classes in the
        // extras can be read back.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        return copy;
    }

    private FileDownloader downloaderFor(Intent intent) {
        // create() only runs onCreate; the intent is handled by a separate onHandleIntent call.
        return Robolectric.buildService(FileDownloader.class, intent).create().get();
    }

    private void runDownloader() {
        Intent intent = nextStarted(FileDownloader.class);
        // onHandleIntent runs on the test thread, so the transfer is over when it returns; idling
        // the main looper then runs anything queued there before the checks.
        downloaderFor(intent).onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks back from the newest broadcast, so the latest one with the action wins; null means
        // the action was never sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolder() throws Exception {
        AudioCacheService service = startCache();
        Intent download = new Intent(ACTION + "DOWNLOAD");
        download.putExtra(EXTRA + "FROM_URI", uri);
        download.putExtra(EXTRA + "AUTOPLAY", true);
        service.onStartCommand(download, 0, 1);
        runDownloader();

        File file = new File(service.getFilePath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        Intent downloaded = lastBroadcast(BROADCAST + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The AUTOPLAY flag given in the DOWNLOAD intent comes back in the DOWNLOADED broadcast.
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    }

    @Test
    public void anHtmlAnswerEndsInErrorWithNoFile() {
        // An HTML content type stands for a server answering with a page instead of audio. The
        // download must end as ERROR with nothing left in the cache folder, and the error message
        // must name the type.
        contentType = "text/html; charset=utf-8";
        AudioCacheService service = startCache();
        service.download(uri, false, false);
        runDownloader();

        assertEquals(CacheItem.ItemStatus.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        Intent error = lastBroadcast(BROADCAST + "ERROR");
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void aFileAlreadyThereIsNotFetchedAgain() throws Exception {
        AudioCacheService service = startCache();
        service.download(uri, false, true);
        File file = new File(service.getFilePath(uri));
        // The file is written after download is requested but before the downloader runs, so the
        // downloader finds it in place. Zero requests and the unchanged "kept" contents show that
        // it fetched nothing.
        Files.write(file.toPath(), "kept".getBytes());
        runDownloader();
        assertEquals(0, requests.get());
        assertEquals("kept", new String(Files.readAllBytes(file.toPath())));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getStatus(uri));
        // The true third argument of download comes back as the AUTOPLAY extra, even though no
        // transfer took place.
        assertTrue(lastBroadcast(BROADCAST + "DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));

        // Once the URI is cached, download returns true, starts no service and broadcasts
        // ALREADY_IN_CACHE instead.
        assertTrue(service.download(uri, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(uri, lastBroadcast(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // With holdRest set the server stops after one byte, so the downloader, run on its own
        // thread, is still mid-transfer when the cancel arrives.
        holdRest = new CountDownLatch(1);
        AudioCacheService service = startCache();
        service.download(uri, false, false);
        Intent download = nextStarted(FileDownloader.class);
        FileDownloader downloader = downloaderFor(download);
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Waiting for the first byte and idling the main looper makes the DOWNLOADING status
        // visible before cancelling.
        assertTrue(sentFirstByte.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.ItemStatus.DOWNLOADING, service.getStatus(uri));

        // cancelDownload starts FileDownloader again with a CANCEL action. The test hands that
        // intent to the same instance through onStartCommand while the worker is still inside
        // onHandleIntent, as a running IntentService would get it.
        service.cancelDownload(uri);
        Intent cancel = nextStarted(FileDownloader.class);
        assertEquals("com.oblaro.inc.lagu.natal.popular.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // The rest of the body is released only after the cancel is delivered, so the worker's
        // pending read returns with the cancel already in place. join waits at most 10 s.
        holdRest.countDown();
        worker.join(10000);
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getStatus(uri));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        // A cancelled download leaves no partial file in the folder and never broadcasts
        // DOWNLOADED.
        assertNull(lastBroadcast(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void deleteRemovesACachedFileOnly() throws Exception {
        // Runs each AsyncTask at once on the calling thread, so background work the delete starts
        // is done before the checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = startCache();
        service.download(uri, false, false);
        runDownloader();
        String path = service.getFilePath(uri);
        String other = uri.replace("deck_the_halls", "silent_night");
        // other gets a cache path and a real file on disk but is never downloaded, so the service
        // does not count it as cached.
        service.setPath(other, service.createFileName(other));
        File notCached = new File(service.getFilePath(other));
        Files.write(notCached.toPath(), AUDIO);

        send(service, "DELETE", "FROM_URI", uri);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Deleting returns the item to READY rather than dropping it, and the broadcast carries
        // both the URI and the removed path.
        assertEquals(CacheItem.ItemStatus.READY, service.getStatus(uri));
        Intent deleted = lastBroadcast(BROADCAST + "DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));

        // Deleting an uncached item returns false and keeps its file on disk, and the count of 1
        // shows that no second DELETED broadcast went out.
        assertFalse(service.deleteItem(other));
        ShadowLooper.idleMainLooper();
        assertTrue(notCached.exists());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (BROADCAST + "DELETED").equals(i.getAction())).count());
    }

    @Test
    public void saveThenLoadInANewServiceGivesBackTheItems() {
        // The same name goes to requestCache and to the FILENAME extra of SAVE_CACHE and
        // LOAD_CACHE, so load, save and reload all use one file.
        String file = "Audio217149_cache.dat";
        AudioCacheService first = startCache();
        first.requestCache(file);
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        // The first load, done before anything is saved, still broadcasts LOADED with the file
        // name.
        ShadowLooper.idleMainLooper();
        assertEquals(file, lastBroadcast(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        first.download(uri, false, false);
        runDownloader();
        String paused = uri.replace("deck_the_halls", "silent_night");
        // The paused item is set by hand to 42 with no download behind it, to check that progress
        // and status survive saving and loading.
        first.setProgressAndStatus(paused, 42, CacheItem.ItemStatus.PAUSED);

        send(first, "SAVE_CACHE", "FILENAME", file);
        // The saver gets its intent after a Parcel round trip, so the items it saves must survive
        // marshalling as they would between processes.
        Intent save = delivered(nextStarted(AudioCacheSaver.class));
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        ShadowLooper.idleMainLooper();
        assertEquals(file, lastBroadcast(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new service instance loads the same file and must report the same status, path and
        // progress as the first for both URIs.
        AudioCacheService second = startCache();
        send(second, "LOAD_CACHE", "FILENAME", file);
        load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, second.getStatus(uri));
        assertTrue(second.isCached(uri));
        assertEquals(first.getFilePath(uri), second.getFilePath(uri));
        assertEquals(CacheItem.ItemStatus.PAUSED, second.getStatus(paused));
        assertEquals(42, second.getItem(paused).progress);
        // The paused item comes back with progress 42 and still marked as not downloaded.
        assertFalse(second.getItem(paused).downloaded);
    }
}
