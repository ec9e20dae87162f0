/*
 * Runs the two metadata AsyncTasks to completion. AssetMetadataTask reads the tags of a packaged
 * track through ShadowMediaMetadataRetriever, and RemoteMetadataTask fetches a stream's status
 * page from a local HttpServer. finish() waits for the background work, then drains the main
 * looper so the callbacks fire, and the listener appends their arguments to results in call order.
 */
package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {

    private HttpServer server;
    /**
     * On success one ShoutcastInfo is added; on error the URI and then the code are added, so each
     * failure adds two entries.
     */
    private final List<Object> results = new ArrayList<>();

    private final RemoteMetadataTask.Listener listener = new RemoteMetadataTask.Listener() {
        @Override
        public void onLoaded(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String uri, int errorCode) {
            results.add(uri);
            results.add(errorCode);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Waits for the started task, then delivers its result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work is done; the result is posted to the main looper,
        // which idle() then runs.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stream URI on a local server that answers /7.html with the given status and body. */
    private String stream(final int status, final String body) throws Exception {
        // Each call replaces server, so a test that opens a second server stops the first one
        // beforehand.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The URI names /stream while the server answers only /7.html, so the task reaches the
        // page only by asking for that path on the same host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void assetTrackTagsReachTheCallback() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // The DataSource built from descriptor, offset and length has to equal the one the task
        // builds, or the registered tags are not found.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        final TrackDetails[] got = new TrackDetails[1];
        finish(new AssetMetadataTask(details -> got[0] = details).execute(afd));
        assertEquals("Song", got[0].title);
        assertEquals("Band", got[0].artist);
        // Album has no registered tag and comes back as an empty string.
        assertEquals("", got[0].album);
        assertEquals("2018", got[0].year);
    }

    @Test
    public void streamStatsParseIntoShoutcastInfo() throws Exception {
        // The body's comma-separated fields map in order: 12 current, 1 status, 40 peak, 100 max,
        // 9 unique listeners, 128 bitrate, and everything after the sixth comma, its own comma
        // included, as the title.
        finish(new RemoteMetadataTask(listener).execute(stream(200,
                "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>")));
        assertEquals(1, results.size());
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void errorOrBadPageReportsItsCodeThenEmptyInfo() throws Exception {
        // The 404 gives onError with -3 and then onLoaded with the shared empty info; the
        // unparseable 200 page gives -1 and the same empty instance, hence assertSame.
        String uri = stream(404, "<html>Not found</html>");
        finish(new RemoteMetadataTask(listener).execute(uri));
        server.stop(0);
        String bad = stream(200, "<html>not a status line</html>");
        finish(new RemoteMetadataTask(listener).execute(bad));
        assertEquals(uri, results.get(0));
        assertEquals(-3, results.get(1));
        assertSame(ShoutcastInfo.empty(), results.get(2));
        assertEquals(bad, results.get(3));
        assertEquals(-1, results.get(4));
        assertSame(ShoutcastInfo.empty(), results.get(5));
    }

    private static final String ASSET = "Audio353997/playlist_823929_702461_353997/track1.ogg";
}
