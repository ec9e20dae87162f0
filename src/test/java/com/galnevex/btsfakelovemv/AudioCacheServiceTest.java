/*
 * Drives AudioCacheService by calling its onStartCommand with DOWNLOAD, DELETE and SAVE_CACHE
 * intents. It then runs each helper service the cache service starts, synchronously, through
 * runStartedService, which takes the queued start intent from the application shadow and invokes
 * the helper's onHandleIntent by reflection. A local HttpServer serves fixed random bytes and a
 * small HTML page, so downloads go over real sockets. Tests check the CacheItem state, isCached,
 * the cache path and the file on disk. tearDown stops the server and registers null under both
 * cache file names the tests write.
 */
package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

/**
 * AudioCacheService through its own intents, with its helper services run by hand and a local
 * HTTP server on 127.0.0.1 as the track host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Filled in setUp from a Random seeded with 7, so each run serves the same 40000 bytes; the
     * download test compares the cached file against this array byte for byte.
     */
    private static final byte[] AUDIO = new byte[40000];
    private HttpServer server;
    private String host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(AUDIO);
        // Port 0 lets the system choose a free port, which is read back below to build host; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> serve(exchange, "audio/mpeg", AUDIO));
        // A path with no context, such as /missing.mp3, gets a 404 from the server, while this one
        // answers 200 with an HTML content type; both are expected to end in ERROR.
        server.createContext("/page.mp3", exchange -> serve(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        AudioCacheService.registerCache("saved_cache.dat", null);
        AudioCacheService.registerCache("first_cache.dat", null);
    }

    @Test
    public void downloadLandsInTheCacheAsDownloaded() throws Exception {
        String uri = download("/track.mp3");
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachePath(uri)).toPath()));

        // Asked again, the service finds the track in the cache and puts up no download notification.
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingTrackAndRefusedMimeTypeEndInError() throws Exception {
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String uri = download(path);
            assertEquals(path, CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(path, service.isCached(uri));
            assertFalse(path, new File(service.getCachePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheRecord() throws Exception {
        String uri = download("/track.mp3");
        File file = new File(service.getCachePath(uri));
        service.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
        // The deletion reports back asynchronously, so the loop sleeps 10 ms and drains the main
        // looper up to 200 times, about two seconds, stopping as soon as isCached turns false; if
        // it never does, the asserts below fail.
        for (int i = 0; i < 200 && service.isCached(uri); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void savedMapLoadsBackWithItsRecords() throws Exception {
        String uri = download("/track.mp3");
        String path = service.getCachePath(uri);
        service.onStartCommand(new Intent("com.example.btsfakelovemv.AudioCache.action.SAVE_CACHE")
                .putExtra("com.example.btsfakelovemv.extra.FILENAME", "saved_cache.dat"), 0, 2);
        runStartedService();
        // The registration for this file name is set to null before a second service is built, and
        // the next assertion shows that the new service starts without the track.
        AudioCacheService.registerCache("saved_cache.dat", null);

        AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(reloaded.isCached(uri));
        // Switching the current file starts a loader service, run on the next line, after which
        // the record, its DOWNLOADED state and its path come back from the file.
        reloaded.setCurrentFile("saved_cache.dat");
        runStartedService();
        assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getCacheItem(uri).state);
        assertTrue(reloaded.isCached(uri));
        assertEquals(path, reloaded.getCachePath(uri));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        String uri = host + "/track.mp3";
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        Intent downloadIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.cancelDownload(uri);
        // The DOWNLOAD intent is held unrun above, and cancelDownload queues a second start
        // intent; both are then handed to one FileDownloader instance built by hand.
        Intent cancelIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, downloadIntent).create().get();
        // The cancel goes through onStartCommand first, so the download is handled by
        // onHandleIntent only after the cancel has reached the downloader.
        downloader.onStartCommand(cancelIntent, 0, 2);
        downloader.onHandleIntent(downloadIntent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void downloadFinishingAfterASwitchIsWrittenToItsOwnCacheFile() throws Exception {
        service.setCurrentFile("first_cache.dat");
        runStartedService(); // AudioCacheLoader: no such file yet
        String uri = host + "/track.mp3";
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        // The current file changes while the download is still queued, and the test expects the
        // finished download's record in first_cache.dat, not in the new current map.
        service.setCurrentFile("saved_cache.dat");
        for (int i = 0; i < 4; i++)
            runStartedService(); // FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater
        assertFalse(service.isCached(uri));
        // A standalone map read from first_cache.dat shows that both the record and its file were
        // kept.
        AudioCacheMap first = new AudioCacheMap(null);
        first.load(RuntimeEnvironment.getApplication().getFileStreamPath("first_cache.dat"));
        assertTrue(first.isCached(uri));
        assertTrue(new File(first.getCachePath(uri)).exists());
    }

    /** Asks the service to download host + path, runs the FileDownloader; returns the URI. */
    private String download(String path) throws Exception {
        String uri = host + path;
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        runStartedService();
        return uri;
    }

    private static Intent cacheIntent(String action, String uri) {
        return new Intent("com.galnevex.btsfakelovemv.AudioCache.action." + action)
                .putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", uri);
    }

    /** Runs the service AudioCacheService started last, as its worker would, then delivers its broadcasts. */
    @SuppressWarnings("unchecked")
    private static void runStartedService() throws Exception {
        // Takes the next queued start intent off the application shadow, so each call runs exactly
        // one helper, in the order the service started them.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The component's class name picks the service type, so this one helper runs downloaders,
        // savers, loaders and updaters alike.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service started = Robolectric.buildService(type, intent).create().get();
        // getDeclaredMethod looks only at the class itself, so the helper must declare
        // onHandleIntent rather than inherit it; setAccessible reaches it even when it is not
        // public.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(started, intent);
        // Draining the main looper delivers the broadcasts the helper sent, so AudioCacheService
        // updates its records before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void serve(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
