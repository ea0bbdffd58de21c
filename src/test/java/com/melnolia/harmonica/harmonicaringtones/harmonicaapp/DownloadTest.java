/*
 * Tests downloading through a local HttpServer. "/ring.mp3" serves 30000 bytes in two halves, and
 * a latch holds back the second half so progress can be seen mid-download. "/page.mp3" serves
 * HTML, and unregistered paths get the server's 404. The tests check the status sequence,
 * broadcasts and the foreground and progress notifications. They also cover the map save that
 * follows a download, the autoplay resume intent, a file already on disk, overwriting, failures, a
 * download finishing after the cache file changed, and refusal without a URI or network.
 */
package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTest
        extends AudioCacheTestBase
{
    /**
     * Every byte is set to 7 in serve(), so the downloaded file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[30000];

    private HttpServer server;
    /**
     * Counts hits on "/ring.mp3" only, so a test can prove no network fetch took place.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /** The server sends the second half of the audio once this is open. */
    private volatile CountDownLatch secondHalf = new CountDownLatch(0);

    @Before
    public void serve() throws Exception
    {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ring.mp3", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declaring the full 30000-byte length up front lets the client know the total, which
            // the test expects as the progress maximum.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();
                // The latch starts at zero, so by default the second half follows at once. If a
                // test never opens its latch, the second half is still sent after 10 seconds.
                secondHalf.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
            }
            catch (InterruptedException ex)
            {
                // The handler may only throw IOException, so the interrupt is wrapped in an
                // unchecked exception.
                throw new RuntimeException(ex);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Four bytes, the length of "<p/>"; the response is rejected for its text/html type,
            // not its size.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop()
    {
        // Zero means the server closes without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadFetchesTheFileAndSavesTheMap() throws Exception
    {
        start();
        bind().selectCache("downloads", false);
        await(() -> broadcast("ERROR") != null); // no such cache file yet
        String uri = url("/ring.mp3");
        // Set before the download starts, so the client first receives only 15000 bytes and the
        // progress notification can be checked mid-download.
        secondHalf = new CountDownLatch(1);

        command(new Intent(PACKAGE + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // The foreground notification must be posted as soon as the DOWNLOAD command is handled,
        // before any data arrives.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Progress above zero is reached after the first 15000 bytes, while the second half is
        // still held back.
        await(() -> {
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("ring.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Releases the second half so the download can finish.
        secondHalf.countDown();
        // A finished download starts AudioCacheSaver, so its start marks the end of the whole
        // flow.
        await(() -> !started(AudioCacheSaver.class).isEmpty());

        String path = service.getPath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(uri));
        assertTrue(service.isCached(uri));
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED"})
        {
            assertEquals(uri, broadcast(action).getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(path, broadcast(action).getStringExtra(EXTRA + "TO_PATH"));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
        // The saver is given the selected cache file, "downloads".
        assertEquals("downloads", started(AudioCacheSaver.class).get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    private PendingIntent resumeIntent()
    {
        // Immutable, with request code 0; resumed() looks for this "resume" action among the
        // broadcasts Robolectric recorded.
        return PendingIntent.getBroadcast(app, 0, new Intent("resume"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean resumed()
    {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "resume".equals(intent.getAction()));
    }

    @Test
    public void autoplaySendsTheResumeIntent() throws Exception
    {
        start();
        command(new Intent(PACKAGE + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/ring.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", resumeIntent()));
        await(() -> broadcast("DOWNLOADED") != null);

        assertTrue(resumed());
    }

    @Test
    public void downloadOfADownloadedUriKeepsItUnlessOverwritten() throws Exception
    {
        start();
        AudioCacheApi api = bind();
        String uri = url("/ring.mp3");
        // This one-byte file sits where the download of ring.mp3 would be written, which later
        // assertions compare against getPath(uri).
        File file = new File(api.getDirectory(), "ring.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});

        // A file already at the path is kept, and the download ends there
        assertTrue(api.download(uri));
        await(() -> broadcast("DOWNLOADED") != null);
        assertEquals(0, requests.get());
        broadcasts.clear();

        // The URI is now DOWNLOADED, so a second request ends in ALREADY_IN_CACHE and READY
        // without starting another FileDownloader.
        assertTrue(api.download(uri));
        await(() -> broadcast("ALREADY_IN_CACHE") != null);

        assertEquals(api.getPath(uri), broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, api.getItem(uri).status);
        assertEquals(1, started(FileDownloader.class).size());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With the second argument true, the existing file is replaced: one request is made, and
        // the file then holds all 30000 bytes.
        assertTrue(api.download(uri, true, false, null));
        await(() -> broadcast("DOWNLOADED") != null);
        assertEquals(1, requests.get());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception
    {
        start();
        AudioCacheApi api = bind();

        // "/missing.mp3" has no context, so the server answers 404; each failure's error message
        // must contain the given text.
        for (String[] failure : new String[][] {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}})
        {
            String uri = url(failure[0]);
            broadcasts.clear();
            assertTrue(api.download(uri));
            await(() -> broadcast("ERROR") != null);

            assertEquals(CacheItem.Status.ERROR, api.getItem(uri).status);
            assertTrue(broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(failure[1]));
            // Neither the target file nor its ".part" file may be left behind after a failure.
            assertFalse(new File(api.getPath(uri)).exists());
            assertFalse(new File(api.getPath(uri) + ".part").exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception
    {
        start();
        AudioCacheService api = bind();
        api.selectCache("first", false);
        await(() -> broadcast("ERROR") != null); // no such cache file yet
        String uri = url("/ring.mp3");
        assertTrue(api.download(uri, false, true, resumeIntent()));
        String path = api.getPath(uri);

        // Switching to "second" while the download runs means the result belongs to "first".
        // AudioCacheUpdater records it in that file through SET_DOWNLOADED with KEY and PATH, and
        // the current map does not get it.
        api.selectCache("second", false);
        await(() -> broadcast("DOWNLOADED") != null);

        Intent update = started(AudioCacheUpdater.class).get(0);
        assertEquals(PACKAGE + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        assertEquals(uri, update.getStringExtra(EXTRA + "KEY"));
        assertEquals(path, update.getStringExtra(EXTRA + "PATH"));

        AudioCacheMap first = new AudioCacheMap(10, null);
        first.readFrom(app.getFileStreamPath("first"));
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
        assertFalse(api.contains(uri));
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(resumed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadWithoutUriOrNetworkStartsNothing() throws Exception
    {
        start();
        AudioCacheApi api = bind();
        // An empty URI is refused with false.
        assertFalse(api.download(""));

        // With no active network the download is refused too; nothing is started and no foreground
        // notification is posted.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(api.download(url("/ring.mp3")));

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
