/*
 * Tests AudioCacheService under Robolectric by sending it start intents through
 * AudioCacheExample.Host, then checking the broadcasts, item statuses, files and notifications
 * that result. Each test gets a fresh HTTP server on a free local port, and the request path
 * prefix picks the reply: /missing answers 404, /page answers as text/html, /slow sends half its
 * body and then waits on the release latch, and any other path sends AUDIO as audio/mpeg. Every
 * helper that starts an intent also runs the host, with a time limit, before returning.
 * broadcasts() turns the host's recorded broadcasts into short strings for the assertions and
 * clears them.
 */
package com.garmetro.orgentunggal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 *  One test for each job of AudioCacheService, driven through its start intents and its binder,
 *  with the worker services delivered by the example's host and audio served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Body for every response; the tests compare only its bytes and length, and /slow sends it
     * twice.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes to cache".getBytes(StandardCharsets.UTF_8);

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Holds back the second half of every /slow response. It has one count, so once it is
     * released, later /slow requests no longer wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheExample.Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For /slow the declared length is twice AUDIO, so the client has received only half
            // the promised bytes while the handler waits.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200,
                    path.startsWith("/slow") ? 2 * AUDIO.length : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(AUDIO);
                if (path.startsWith("/slow"))
                {
                    // The rest comes when the test releases it.
                    out.flush();
                    // The wait is bounded, so a test that never releases the latch still lets the
                    // handler finish after 20 seconds.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(AUDIO);
                }
            }
            catch (InterruptedException ex)
            {
                // Restores the interrupt flag; the body is closed early, so the client gets fewer
                // bytes than the declared length.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        host = new AudioCacheExample.Host(false);
        // Kept so tests can call the service's methods directly, not only through intents.
        service = host.start(action("com.garmetro.orgentunggal.AudioCache.action.START"));
    }
    @After
    public void tearDown()
    {
        // Released first, so a /slow handler still waiting finishes before the services and the
        // server stop.
        release.countDown();
        host.stopAll();
        server.stop(0);
    }
    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }
    private Intent action(String action)
    {
        return new Intent(action).setClass(application, AudioCacheService.class);
    }
    private void startIntent(Intent intent) throws Exception
    {
        host.start(intent);
        // host.run returns false when the 30-second limit passes, which fails the test here
        // instead of letting later checks see half-finished work.
        assertTrue("the host ran out of time", host.run(Duration.ofSeconds(30)));
    }
    private void download(String uri) throws Exception
    {
        startIntent(action("com.garmetro.orgentunggal.AudioCache.action.DOWNLOAD")
                .putExtra("com.garmetro.orgentunggal.extra.FROM_URI", uri));
    }
    private void saveCache(String filename) throws Exception
    {
        startIntent(action("com.garmetro.orgentunggal.AudioCache.action.SAVE_CACHE")
                .putExtra("com.garmetro.orgentunggal.extra.FILENAME", filename));
    }
    private void loadCache(String filename) throws Exception
    {
        startIntent(action("com.garmetro.orgentunggal.AudioCache.action.LOAD_CACHE")
                .putExtra("com.garmetro.orgentunggal.extra.FILENAME", filename));
    }
    /**
     *  The last parts of the AudioCache broadcasts' actions so far, with the key and status of a
     *  STATUS_CHANGE and the FROM_URI of the others; the list is cleared.
     */
    private List<String> broadcasts()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.broadcasts)
        {
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // STATUS is checked first, so an intent that carries both STATUS and FROM_URI is
            // reported by its FILE and STATUS only.
            if (intent.hasExtra("com.garmetro.orgentunggal.extra.STATUS"))
                action += " " + intent.getStringExtra("com.garmetro.orgentunggal.extra.FILE")
                        + " " + intent.getStringExtra("com.garmetro.orgentunggal.extra.STATUS");
            else if (intent.hasExtra("com.garmetro.orgentunggal.extra.FROM_URI"))
                action += " " + intent.getStringExtra("com.garmetro.orgentunggal.extra.FROM_URI");
            actions.add(action);
        }
        // Clearing means each call sees only what arrived since the last call; tests call it and
        // discard the result to reset.
        host.broadcasts.clear();
        return actions;
    }
    /**
     *  Runs a task on the main thread each time a local broadcast with the action arrives.
     */
    private void onBroadcast(String action, final Runnable task)
    {
        IntentFilter filter = new IntentFilter(action);
        // A filter matches only intents whose categories it all lists, so adding the default
        // category lets broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                task.run();
            }
        }, filter);
    }
    private AudioCacheMap savedCache(String filename) throws Exception
    {
        return AudioCacheMap.read(application.getFileStreamPath(filename));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindHandsOutTheApiWhoseItemCallsReachItemsAndBroadcasts() throws Exception
    {
        // The cast to a generic binder type cannot be checked at run time, which is why the method
        // suppresses the warning.
        AudioCacheApi api = ((LocalBinder<AudioCacheApi>)service.onBind(new Intent())).getService();
        assertSame(service, api);

        api.setItemStatus("key", CacheItem.Status.QUEUED);
        api.setItemProgressStatus("key", 40, CacheItem.Status.DOWNLOADING);
        api.setItemFlag("key", true);
        // Runs the host so the work the item calls queued is finished before the checks.
        assertTrue(host.run(Duration.ofSeconds(5)));

        CacheItem item = api.getItem("key");
        assertEquals(CacheItem.Status.DOWNLOADING, item.getStatus());
        assertEquals(40, item.getProgress());
        assertTrue(api.isCached("key") && api.isSaved("key"));
        // Only the two status calls appear here; the setItemFlag call adds no broadcast to the
        // list.
        assertEquals(List.of("STATUS_CHANGE key QUEUED", "STATUS_CHANGE key DOWNLOADING"), broadcasts());
    }
    @Test
    public void downloadFetchesTheFileAutoplaysItLeavesTheForegroundAndSavesTheCache() throws Exception
    {
        // Saving and then loading makes current.cache the current cache file, so the cache saved
        // after the download has a file to write to.
        saveCache("current.cache");
        loadCache("current.cache");
        final List<Notification> progress = new ArrayList<>();
        onBroadcast("com.garmetro.orgentunggal.FileDownloader.broadcast.PROGRESS", () -> progress.add(shadowOf(
                (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification)));
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        String uri = url("song.mp3");
        // Clears the broadcasts from the save and load, so only the download's broadcasts are
        // checked below.
        broadcasts();

        startIntent(action("com.garmetro.orgentunggal.AudioCache.action.DOWNLOAD")
                .putExtra("com.garmetro.orgentunggal.extra.FROM_URI", uri)
                .putExtra("com.garmetro.orgentunggal.extra.AUTOPLAY", true)
                .putExtra("com.garmetro.orgentunggal.extra.AUTOPLAY_INTENT", autoplay));

        List<String> broadcasts = broadcasts();
        assertTrue(broadcasts.toString(), broadcasts.contains("DOWNLOADING " + uri));
        // The download must be reported before the cache is saved.
        assertTrue(broadcasts.indexOf("DOWNLOADED " + uri) < broadcasts.indexOf("SAVED"));
        assertTrue(service.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachedPath(uri)).toPath()));
        // The autoplay PendingIntent is sent as an ordinary broadcast, so it is the first one the
        // shadow application records.
        assertEquals("autoplay", shadowOf(application).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(savedCache("current.cache").isCached(uri));
        // The first progress notification's maximum equals the server's Content-Length,
        // AUDIO.length here.
        assertEquals(AUDIO.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }
    @Test
    public void downloadOfAnErrorStatusOrARefusedTypeEndsInErrorWithNoFile() throws Exception
    {
        // One case for each failure: an HTTP 404 status, and a 200 reply whose text/html type is
        // refused.
        for (String uri : new String[] { url("missing.mp3"), url("page.mp3") })
        {
            download(uri);

            assertTrue(broadcasts().contains("ERROR"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).getStatus());
            assertFalse(new File(service.getCachedPath(uri)).exists());
            // Neither the final file nor the temporary file may be left behind.
            assertFalse(new File(service.getTempPath(uri)).exists());
        }
    }
    @Test
    public void cachedFileIsNotDownloadedAgainNorCountedAsADownload() throws Exception
    {
        saveCache("counted.cache");
        loadCache("counted.cache");
        download(url("first.mp3"));
        broadcasts();

        // The same URL again must be answered from the cache, with no second fetch.
        download(url("first.mp3"));
        assertTrue(broadcasts().contains("ALREADY_IN_CACHE " + url("first.mp3")));
        assertEquals(CacheItem.Status.READY, service.getItem(url("first.mp3")).getStatus());

        // A new URL still ends the foreground state and saves the cache, unlike the repeat above.
        download(url("second.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(broadcasts().contains("SAVED"));
        assertTrue(savedCache("counted.cache").isCached(url("second.mp3")));
    }
    @Test
    public void stoppedDownloaderEndsTheDownloadCancelledWithNoPartFile() throws Exception
    {
        // On the first progress broadcast, while /slow is still holding back its second half, the
        // downloader is stopped and then the response is released.
        onBroadcast("com.garmetro.orgentunggal.FileDownloader.broadcast.PROGRESS", () ->
        {
            host.stop(FileDownloader.class);
            release.countDown();
        });
        String uri = url("slow.mp3");

        download(uri);

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).getStatus());
        assertFalse(new File(service.getTempPath(uri)).exists());
        assertFalse(service.isCached(uri));
    }
    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        String uri = url("deleted.mp3");
        download(uri);
        String path = service.getCachedPath(uri);
        assertTrue(new File(path).exists());

        startIntent(action("com.garmetro.orgentunggal.AudioCache.action.DELETE")
                .putExtra("com.garmetro.orgentunggal.extra.FROM_URI", uri));

        assertTrue(broadcasts().contains("DELETED " + uri));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }
    @Test
    public void savedCacheLoadsIntoAFreshServiceAndAMissingOneIsAnError() throws Exception
    {
        service.setItemFlag("saved key", true);
        saveCache("saved.cache");
        assertTrue(broadcasts().contains("SAVED"));
        host.stop(AudioCacheService.class);
        // Called before the fresh service starts, so it sees the state this call sets.
        AudioCacheService.registerCache("saved.cache", null);
        service = host.start(action("com.garmetro.orgentunggal.AudioCache.action.START"));

        loadCache("saved.cache");
        assertTrue(broadcasts().contains("LOADED"));
        assertTrue(service.isCached("saved key"));

        // A file that was never saved must end in an ERROR broadcast, not a LOADED one.
        loadCache("missing.cache");
        assertTrue(broadcasts().contains("ERROR"));
    }
    @Test
    public void mergeAndDeleteMergesTheFileIntoTheCurrentCacheAndDeletesIt() throws Exception
    {
        // Written with the default size, so it can be merged into the service's own cache.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setCached("other key", true);
        other.write(application.getFileStreamPath("merged.cache"));
        service.setItemFlag("own key", true);

        // Sent to AudioCacheLoader itself rather than through the service's LOAD_CACHE action.
        startIntent(new Intent(application, AudioCacheLoader.class)
                .putExtra("com.garmetro.orgentunggal.extra.FILENAME", "merged.cache")
                .putExtra("com.garmetro.orgentunggal.extra.MERGE_AND_DELETE", true));

        assertTrue(broadcasts().contains("LOADED"));
        assertTrue(service.isCached("other key"));
        assertTrue(service.isCached("own key"));
        assertFalse(application.getFileStreamPath("merged.cache").exists());
        // After the merge deletes the file, the service reports it as not found.
        assertTrue(AudioCacheService.wasNotFound(application, "merged.cache"));
    }
    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFileByTheUpdater() throws Exception
    {
        // second.cache is saved first, so after the next two lines first.cache is the current
        // file.
        saveCache("second.cache");
        saveCache("first.cache");
        loadCache("first.cache");
        // The /slow response is released only when a cache finishes loading, so the download
        // cannot finish until second.cache is current.
        onBroadcast("com.garmetro.orgentunggal.AudioCache.broadcast.LOADED", release::countDown);
        String uri = url("slow.mp3");
        broadcasts();

        // The download ends once the current file has changed to second.cache.
        host.start(action("com.garmetro.orgentunggal.AudioCache.action.DOWNLOAD")
                .putExtra("com.garmetro.orgentunggal.extra.FROM_URI", uri));
        // Running the host here also runs the queued download, which finishes after second.cache
        // has loaded.
        loadCache("second.cache");

        assertTrue(broadcasts().contains("DOWNLOADED " + uri));
        AudioCacheMap first = savedCache("first.cache");
        assertTrue(first.isCached(uri));
        // The download is recorded in first.cache, the file that was current when it started, with
        // status DOWNLOADED.
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).getStatus());
    }
}
