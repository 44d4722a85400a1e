/*
 * Tests the three background tasks behind track info. HtmlFetchTask turns a stream host's status
 * page into a DownloadResult or an error code, while AssetTagTask and RemoteTagTask read media
 * tags into a PlaylistInfo. Before each test, the AsyncTask executor is swapped for one that runs
 * the background work inline inside execute, so only the posting of results is left waiting on the
 * main looper. The listener and callback append each result to calls. deliver checks that nothing
 * arrived before the looper was idled, which shows that results reach the callbacks only on the
 * main thread.
 */
package com.lorviDor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mediahost.MediaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** The callbacks received, in order, and how many of them the main looper had delivered. */
    private final List<Object> calls = new ArrayList<Object>();
    /**
     * The size of calls right after the most recent idle, checked by the next deliver.
     */
    private int delivered;

    /**
     * Errors are recorded as "url code" strings, so error and success deliveries can be compared
     * in a single list.
     */
    private final HtmlFetchTask.DownloadListener listener = new HtmlFetchTask.DownloadListener() {
        @Override
        public void onDownloaded(DownloadResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    private final LoadCallback callback = new LoadCallback() {
        @Override
        public void onLoaded(PlaylistInfo info) {
            // info may be null; a tag task whose file cannot be read delivers null here.
            calls.add(info);
        }
    };

    /** Runs each task's background part at once, so only the main looper's turn delivers. */
    @Before
    public void runInBackgroundAtOnce() {
        // Because background work completes synchronously, a callback that appeared before idling
        // would have to come from the background thread, which deliver catches.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    private void deliver() {
        // Fails if any callback arrived between the previous idle and this one without the looper
        // running.
        assertEquals("delivered on the main looper only", delivered, calls.size());
        shadowOf(Looper.getMainLooper()).idle();
        delivered = calls.size();
    }

    @Test
    public void theStreamStatusIsReadFromTheStreamHostsStatusPage() throws IOException {
        MediaHost.start();
        HttpURLConnection listening = (HttpURLConnection) new URL("http://localhost:8642/stream").openConnection();
        // Keeps a listener connected to the stream during the fetch, which is why current and
        // unique listener counts are expected to be at least 1.
        listening.getInputStream();
        try {
            new HtmlFetchTask(listener).execute("http://localhost:8642/stream");
            deliver();
        } finally {
            listening.disconnect();
        }
        DownloadResult result = (DownloadResult) calls.get(0);
        assertEquals(1, calls.size());
        assertTrue(Arrays.asList("Bells", "Dusk", "Night", "Pulses").contains(result.getSongTitle()));
        // The fixed fields of the status page: stream status 1, max listeners 32, bitrate 64.
        assertEquals(Arrays.asList(1, 32, 64), Arrays.asList(result.streamStatus, result.maxListeners, result.bitrate));
        assertTrue(result.currentListeners >= 1 && result.uniqueListeners >= 1
                && result.peakListeners >= result.currentListeners);
    }

    @Test
    public void fieldsComeInPageOrderAndBadPagesAreReportedAsPermanentAnUnreachableHostAsTransient()
            throws IOException {
        // A one-element array so the handler always serves the current page and the test can swap
        // pages between fetches.
        final String[] page = {"<html><body>2,1,5,30,3,128,Song, with commas</body></html>"};
        // Port 0 asks the system for a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /7.html is served, yet the /stream URL is fetched successfully, which shows that
        // the task requests that page on the same host.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page[0].getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        try {
            new HtmlFetchTask(listener).execute(url);
            deliver();
            DownloadResult result = (DownloadResult) calls.get(0);
            // Fields are taken in page order: current, status, peak, max, unique, bitrate;
            // everything after the sixth comma is the title, commas included.
            assertEquals(Arrays.asList(2, 1, 5, 30, 3, 128), Arrays.asList(result.currentListeners,
                    result.streamStatus, result.peakListeners, result.maxListeners, result.uniqueListeners,
                    result.bitrate));
            assertEquals("Song, with commas", result.getSongTitle());
            // A page with too few fields; according to the final check it is reported as -3.
            page[0] = "<html><body>3,1,not a status line</body></html>";
            new HtmlFetchTask(listener).execute(url);
            deliver();
            // A page with no comma-separated body at all, which is reported as -1.
            page[0] = "garbage";
            new HtmlFetchTask(listener).execute(url);
            deliver();
        } finally {
            server.stop(0);
        }
        // The server has been stopped, so this fetch reaches no host and is reported as -2.
        new HtmlFetchTask(listener).execute(url);
        deliver();
        // Each failed fetch delivers onError first and then an empty DownloadResult, so three
        // failures produce six entries after the first success.
        assertEquals(Arrays.<Object>asList(url + " -3", DownloadResult.empty(), url + " -1",
                DownloadResult.empty(), url + " -2", DownloadResult.empty()), calls.subList(1, calls.size()));
    }

    @Test
    public void assetTagsAreReadAndItsDescriptorClosed() throws IOException {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio600731/playlist_0/low_tone.wav");
        // Builds the same descriptor-based source the task will use, so the shadow retriever
        // matches these tags to it.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lorvi Dor");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        new AssetTagTask(callback).execute(fd);
        deliver();
        PlaylistInfo info = (PlaylistInfo) calls.get(0);
        assertEquals(Arrays.asList("Lorvi Dor", "Sample Tones", "2026"), Arrays.asList(info.artist, info.album, info.year));
        assertEquals(1, calls.size());
        // An invalid descriptor after delivery shows that the task closed it.
        assertFalse(fd.getFileDescriptor().valid());
    }

    @Test
    public void remoteTagsAreReadAndAnUnreadableFileGivesNull() {
        String url = "http://localhost:8642/files/bells.wav";
        String missing = "http://localhost:8642/files/missing.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lorvi Dor");
        // The missing file throws when read, and the task is expected to turn that into a null
        // result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        new RemoteTagTask(callback).execute(url);
        // Both tasks run before one idle, and their results are delivered in the order they were
        // executed.
        new RemoteTagTask(callback).execute(missing);
        deliver();
        assertEquals("Lorvi Dor", ((PlaylistInfo) calls.get(0)).artist);
        assertNull(((PlaylistInfo) calls.get(0)).album);
        assertEquals(2, calls.size());
        assertNull(calls.get(1));
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws IOException {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio600731/playlist_0/low_tone.wav");
        AssetTagTask task = new AssetTagTask(callback);
        task.execute(fd);
        // The background part has already run inline, so cancelling only stops the pending
        // delivery; AsyncTask does not call onPostExecute on a cancelled task.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }
}
