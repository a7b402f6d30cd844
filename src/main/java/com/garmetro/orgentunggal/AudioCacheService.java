/*
 * Keeps the active audio cache map and drives the background services that download files and save
 * or load cache files, turning their local broadcasts into cache updates and local broadcasts of
 * its own. Requests arrive through onStartCommand or the public methods. A download marks the item
 * QUEUED, raises activeDownloads under a foreground notification, starts the downloader and
 * records the URI in pendingDownloads. A DOWNLOADED, CANCELLED or ERROR broadcast from the
 * downloader or updater removes the URI again, and when the count reaches zero the cache is saved
 * if lastActivityTime is newer than lastSavedTime and the notification is dropped. Loads and saves
 * are matched to their replies through loadingFilename and savingFilename, while a static map
 * keyed by filename holds the cache maps outside any one service instance.
 */
package com.garmetro.orgentunggal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  This class maintains a cache of files. The cache files can be saved to
 *  and loaded from storage. Changes to the cache are sent as local broadcasts.
 */
public class AudioCacheService   extends Service
                                 implements AudioCacheApi
{
    /**
     *  Sends local broadcasts about the cache.
   */
    LocalBroadcastManager broadcaster;
    /**
     *  The current file name.
   */
    String currentFilename = "";
    /**
     *  The filename pending load after a save is complete.
   */
    private String pendingFilename = "";
    /**
     *  A function for responding to the deletion of a cached file.
   */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        // Installed on every map this service creates or adopts, so a file deleted by the map is
        // reported as a DELETED broadcast, or as an ERROR broadcast whose message is formatted
        // from the file path.
        @Override
        public final void onFileDeleted(String fileKey, String filePath, boolean success)
        {
            if (success)
                broadcastDeleted(fileKey, filePath);
            else
                broadcastError(fileKey, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Capacity given to every new AudioCacheMap made here; getDefaultCacheSize exposes the same
     * value to package code.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }
    /**
     * Built during field initialization, before onCreate runs; deleteListener is declared above,
     * so it is already assigned when this line runs. onCreate keeps this map unless it is null or
     * the EMPTY map, and then attaches the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     *  The time the cache was last saved.
   */
    private long lastSavedTime;
    /**
     *  The latest activity on the cache.
   */
    private long lastActivityTime;
    /**
     *  A map of the caches for each filename.
   */
    private static Map<String,AudioCacheMap> caches;
    /**
     *  Handles broadcasts from the cache updater.
   */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles the updater's SAVED, CANCELLED and ERROR broadcasts, each identified by its KEY
         * extra. For a key this instance still has pending, it removes the key from
         * pendingDownloads, decrements activeDownloads and, once none remain, saves the cache if
         * it changed and leaves the foreground. Only SAVED sends a DOWNLOADED broadcast; the other
         * two only do this bookkeeping.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garmetro.orgentunggal.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.garmetro.orgentunggal.extra.KEY");
                // A missing or empty key ends handling here, so no counter or broadcast changes.
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.garmetro.orgentunggal.extra.PATH");
                    // Autoplay runs before the bookkeeping. A cancelled PendingIntent is swallowed
                    // so the rest of the handling still happens.
                    if (intent.getBooleanExtra("com.garmetro.orgentunggal.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayPendingIntent =
                                intent.getParcelableExtra("com.garmetro.orgentunggal.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null)
                        {
                            try
                            {
                                autoplayPendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                                // The pending intent was cancelled; nothing to play.
                            }
                        }
                    }

                    // Only a key in pendingDownloads may decrement activeDownloads. A key that is
                    // not pending is still reported as downloaded, but the counters are left
                    // alone.
                    if (isPending(key))
                    {
                        // The set is dropped to null once it is empty, so isPending and addPending
                        // treat null and empty the same way.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // Pre-decrement, then clamp. With one active download the test sees 0, so
                        // the cache is saved and the foreground ends. If the count was already 0
                        // it becomes -1, passes the test and is reset to 0, so it never stays
                        // negative.
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Save the current cache if it changed
                            saveIfChanged();

                            // Passing true also removes the download notification. This happens
                            // only when no tracked download remains.
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.garmetro.orgentunggal.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.garmetro.orgentunggal.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // CANCELLED repeats the SAVED bookkeeping without autoplay and without any
                    // broadcast.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Save the current cache if it changed
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garmetro.orgentunggal.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.garmetro.orgentunggal.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // ERROR does the same bookkeeping, again without a broadcast of its own.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Save the current cache if it changed
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     *  Handles broadcasts from the file downloader.
   */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles the downloader's broadcasts. A download counts as current when it was started
         * for the cache file that is now current. Any other download is still handled against the
         * active map if that map already holds the URI. Every terminal event closes the pending
         * entry in the same way as the updater receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.garmetro.orgentunggal.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the currentFilename that startDownload put into the
            // downloader intent. Example: a download started while "a.cache" was current, after a
            // switch to "b.cache", gives false here.
            boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            // DOWNLOADING marks the item, records it as pending and rebroadcasts. It leaves
            // activeDownloads alone, because startDownload already raised the count.
            if ("com.garmetro.orgentunggal.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garmetro.orgentunggal.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.garmetro.orgentunggal.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // pendingDownloads is a set, so a URI that startDownload already added is not
                    // stored twice.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // DOWNLOADED sets the cached flag and the DOWNLOADED status, fires autoplay, closes
            // the pending entry and rebroadcasts. Separately, it hands a download that belongs to
            // another cache file to the updater.
            if ("com.garmetro.orgentunggal.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garmetro.orgentunggal.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.garmetro.orgentunggal.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.garmetro.orgentunggal.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayPendingIntent =
                                    intent.getParcelableExtra("com.garmetro.orgentunggal.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null)
                            {
                                try
                                {
                                    autoplayPendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                    // The pending intent was cancelled; nothing to play.
                                }
                            }
                        }

                        // Captured before the URI is removed from pendingDownloads below; checked
                        // afterwards, isPending(fromUri) would be false.
                        boolean isPending = (isCurrent || isPending(fromUri));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // With isPending false the && stops before --activeDownloads, so an
                        // untracked download never lowers the count.
                        if (isPending && --activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Save the current cache if it changed
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }

                    // This runs even when the active map also held the URI, because it depends
                    // only on the cache file the download was tagged with.
                    if (!isCurrent)
                    {
                        // The download belongs to another cache file, so let the updater record it
                        String toPath = intent.getStringExtra("com.garmetro.orgentunggal.extra.TO_PATH");
                        // If the file name, URI or path is missing, the receiver returns here
                        // without forwarding anything.
                        if (   audioCacheFilename == null || audioCacheFilename.isEmpty()
                            || fromUri == null || fromUri.isEmpty()
                            || toPath == null || toPath.isEmpty())
                            return;

                        // Targets the updater service explicitly with the SET_DOWNLOADED action.
                        // All extras of the downloader broadcast are copied into it.
                        Intent i = new Intent("com.garmetro.orgentunggal.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null)
                            i.putExtras(intent.getExtras());

                        // These puts come after putExtras, so they replace any same-named extras
                        // copied from the broadcast.
                        i.putExtra("com.garmetro.orgentunggal.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        i.putExtra("com.garmetro.orgentunggal.extra.KEY", fromUri);
                        i.putExtra("com.garmetro.orgentunggal.extra.PATH", toPath);

                        // Started as a foreground service. On Android O and later the platform
                        // requires that service to call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            }
            else if ("com.garmetro.orgentunggal.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // PROGRESS only redraws the notification. It changes no status, counter or pending
                // entry.
                String fromUri = intent.getStringExtra("com.garmetro.orgentunggal.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(fromUri))
                    {
                        long progressBytes = intent.getLongExtra("com.garmetro.orgentunggal.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.garmetro.orgentunggal.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.garmetro.orgentunggal.extra.TO_PATH");
                        // A missing path becomes empty, so the notification text is empty rather
                        // than the call failing.
                        if (toPath == null)
                            toPath = "";

                        // Show only the file name
                        int last = toPath.lastIndexOf('/');
                        // The path is cut to the text after its last '/' or, when there is none,
                        // its last '\\'. Example: "/data/x/song.mp3" shows "song.mp3"; a path with
                        // neither separator is shown whole.
                        if (last < 0)
                            last = toPath.lastIndexOf('\\');
                        if (last >= 0)
                            toPath = toPath.substring(last + 1);

                        // The shared builder is reused, so its text and progress carry over into
                        // later builds until they are set again. The total is the bar's maximum
                        // and the received bytes its position, both narrowed to int.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();

                        // Uses the id passed to startForeground, so the foreground notification is
                        // updated in place rather than a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.garmetro.orgentunggal.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garmetro.orgentunggal.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(fromUri))
                    {
                        // Sets the CANCELLED status and, for a current or pending download, closes
                        // the pending entry. No CANCELLED broadcast is sent from here.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            if (--activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // Save the current cache if it changed
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.garmetro.orgentunggal.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garmetro.orgentunggal.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        // When the downloader supplies a message it is forwarded through
                        // broadcastErrorMessage, which puts it in the FILE extra; otherwise the
                        // generic error broadcast is sent.
                        String errorMessage = intent.getStringExtra("com.garmetro.orgentunggal.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(errorMessage);
                        else
                            broadcastError();

                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            if (--activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // Save the current cache if it changed
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles broadcasts from the cache loader.
   */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles the loader's replies. A plain LOADED for the file being loaded makes that file
         * current, merging the old active map into the loaded one. A LOADED flagged
         * MERGE_AND_DELETE instead adopts the loaded map under the current file name, merges the
         * active map into it and deletes the loaded file. FILE_NOT_FOUND, CANCELLED and ERROR only
         * clear or report.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String filename;
            String action = intent.getAction();
            if ("com.garmetro.orgentunggal.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean success = false;

                    if (intent.getBooleanExtra("com.garmetro.orgentunggal.extra.MERGE_AND_DELETE", false))
                    {
                        // The loaded name must differ from currentFilename, so a file is never
                        // merged into itself and then deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            // Merge the loaded cache with the current one, then delete its file

                            AudioCacheMap cache = getCache(filename);

                            if (cache != null)
                            {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheStatusListener;
                                // merge is called on the loaded map with the active map as its
                                // argument. The loaded map then becomes active and is registered
                                // under currentFilename, so later saves write it to the current
                                // file.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                    cache.merge(AudioCacheService.this.cache);
                                AudioCacheService.this.cache = cache;
                                registerCache(currentFilename, AudioCacheService.this.cache);

                                // If the file exists then delete it
                                final File cacheFile = getFileStreamPath(filename);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                            // Nothing to do once the file is deleted
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // Recorded whether or not the file existed, so
                                // wasNotFound(filename) returns true from now on.
                                markNotFound(AudioCacheService.this, filename);

                                // Removing the old name keeps getCache(filename) from returning
                                // the map that is now active under currentFilename.
                                if (filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);

                                success = true;
                            }
                        }

                        if (success)
                        {
                            // Stamping the activity time makes needsSave true, so the merged cache
                            // is written at the next saveIfChanged.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(loadingFilename))
                    {
                        // A plain LOADED is handled only for the name this service asked to load,
                        // so stray or stale replies fall through. With a map registered, the
                        // previous active map is merged into it; with none, a new empty map is
                        // made and another load starts.
                        setCurrentFilename(filename, true);

                        // A load that was waiting behind a save is no longer waiting once its file
                        // has arrived.
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";

                        // The cache was updated now, so mark it as changed
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the name lets startLoader accept this file again.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.garmetro.orgentunggal.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.FILENAME");
                // A cancel counts only for the file being loaded. It broadcasts CANCELLED and
                // clears loadingFilename so the load can be retried.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.garmetro.orgentunggal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.FILENAME");

                // For a merge-and-delete load, a missing file is only recorded; markNotFound
                // ignores a null or empty name. Otherwise an error is broadcast if the name
                // matches the file being loaded.
                if (intent.getBooleanExtra("com.garmetro.orgentunggal.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.garmetro.orgentunggal.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.FILENAME");
                // An ERROR during a merge-and-delete load is ignored; only an ordinary load
                // reports it.
                if (!intent.getBooleanExtra("com.garmetro.orgentunggal.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     *  The filename of cache file being loaded.
   */
    private String loadingFilename;
    /**
     * Handles broadcasts from the cache saver.
   */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Handles the saver's replies only for the name in savingFilename, so replies for an older
         * save that has been replaced are ignored. Every outcome clears savingFilename, and then
         * starts the load held in pendingFilename, so a waiting load runs whether the save
         * succeeded or not.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String filename;
            String action = intent.getAction();
            if ("com.garmetro.orgentunggal.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only a successful save advances lastSavedTime. After a cancel or error
                    // needsSave stays true, and the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // startLoader clears pendingFilename itself when it starts the load. The
                        // explicit clear also covers a call that startLoader ignored because that
                        // name was already loading.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.garmetro.orgentunggal.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // A cancelled save is reported with the same CANCELLED action a cancelled load
                    // uses, told apart only by the filename.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.garmetro.orgentunggal.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     *  The current filename being saved.
   */
    private String savingFilename;

    /**
     * startSaver ignores a null or empty name, a null map and a name that is already being saved.
     */
    void saveCache(String filename)
    {
        startSaver(filename, cache);
    }
    /**
     * Does nothing once onDestroy has set the map to null; the setters below use the same guard.
     */
    public final void setItemProgress(String key, int progress)
    {
        if (cache != null)
            cache.setProgress(key, progress);
    }
    /**
     * Set the current progress and status for a cache item.
   */
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status)
    {
        if (cache != null)
            cache.setProgressAndStatus(key, progress, status);
    }
    /**
     * Set the status of a cache item.
   */
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (cache != null)
            cache.setStatus(key, status);
    }
    /**
     * Each receiver is created and registered in onCreate only while still null, and is
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     *  Starts a download in the foreground.
   */
    private void startForegroundNotification(Notification notification)
    {
        // Called only where the downloader is started, so every count ends with a broadcast.
        activeDownloads++;
        // Every call raises activeDownloads by one. The notification id matches the one PROGRESS
        // updates use.
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Count of downloads begun by startDownload and not yet ended by a terminal broadcast. The
     * receivers lower it and clamp it at zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     *  Registers a cache map, or removes it when the map is null.
   */
    public static void registerCache(String key, AudioCacheMap value)
    {
        // Ignores a null or empty key. The map is static and created on first use as a
        // ConcurrentHashMap, which rejects null values, so a null value removes the entry instead.
        // Registrations outlive any service instance and are readable through getCache.
        if (key != null && key.length() > 0)
        {
            if (caches == null)
                caches = new ConcurrentHashMap<String,AudioCacheMap>();

            if (value != null)
                caches.put(key, value);
            else
                caches.remove(key);
        }
    }
    /**
     * Checks whether a file was marked as not found.
     * @param context The context.
     * @param key The key to check.
     * @return Returns true if the key was marked. Otherwise returns false.
   */
    static boolean wasNotFound(Context context, String key)
    {
        // Needs a non-null key. Flags are stored as "notfound_" plus the key in this service's
        // private preferences; an empty key always gives false.
        if (key.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences
                    ("AudioCacheService", MODE_PRIVATE);
            if (settings != null)
                return settings.getBoolean("notfound_" + key, false);
        }
        return false;
    }
    /**
     *  Saves a cache in the background.
   */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        // The map is registered under the filename before the saver starts, so getCache(filename)
        // returns it from then on. A second save of the name being saved is dropped. A save of a
        // different name replaces savingFilename, so the receiver then ignores replies for the
        // first save.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename))
        {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            i.putExtra("com.garmetro.orgentunggal.extra.FILENAME", filename);
            savingFilename = filename;
            // Started as a foreground service, which on Android O and later must call
            // startForeground soon after starting.
            ContextCompat.startForegroundService(this, i);
        }
    }
    /**
     *  Retrieves a registered cache map.
     * @param filename A filename that is used to load and save the cache.
     * @return Returns the cache registered for the filename, or null if there is none.
   */
    public static AudioCacheMap getCache(String filename)
    {
        // Returns null for a null or empty name, or when nothing has been registered yet.
        if (filename != null && filename.length() > 0 && caches != null)
            return caches.get(filename);
        return null;
    }
    /**
     * Marks a file as not found.
     * @param context The context.
     * @param key The key to mark.
     *
   */
    private static void markNotFound(Context context, String key)
    {
        // Ignores a null or empty key. apply updates the in-memory preferences at once and writes
        // to disk asynchronously.
        if (key == null || key.length() == 0)
            return;

        SharedPreferences settings = context.getSharedPreferences
                ("AudioCacheService", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + key, true);
                editor.apply();
            }
        }
    }
    /**
     * Saves the current cache if it changed.
   */
    private void saveIfChanged()
    {
        // If the cache was updated, then save it now
        if (needsSave())
            saveCache(currentFilename);
    }
    /**
     * URIs with a download in flight. Null when empty: addPending creates it, and each remover
     * resets it to null once it empties.
     */
    private Set<String> pendingDownloads;
    /**
     *  Broadcasts a message that states the item is already in the cache.
   */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        // Lets listeners use the existing file right away; no download or counter change follows.
        Intent i = new Intent();
        i.setAction("com.garmetro.orgentunggal.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garmetro.orgentunggal.extra.FROM_URI", fromUri);
        i.putExtra("com.garmetro.orgentunggal.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(i);
    }
    /**
     *  Returns true if the cache changed since it was last saved.
   */
    private boolean needsSave()
    {
        // Both times come from System.currentTimeMillis. Activity is stamped by status changes and
        // by loads, while saving time is stamped only by a successful save. Both start at 0, so a
        // fresh service needs no save until something changes.
        return   lastActivityTime > lastSavedTime;
    }
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused. Its channel id matches the channel created in onCreate, and
        // setOnlyAlertOnce keeps frequent progress updates from alerting again.
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat
                            .Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Sets the pending download status.
   */
    private void addPending(String fromUri)
    {
        // Uses the support-library ArraySet, a compact set suited to the few downloads pending at
        // any time.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }
    /**
     *  Sets the current file name.
     */
    final void setCurrentFilename(String filename, boolean merge)
    {
        //  Switch to the cache registered for the file, merging the previous cache into it when asked.
        //  If no cache is registered yet, start with an empty one and load the file.

        AudioCacheMap cache = getCache(filename);
        // With no map registered, the previous map is discarded even when merge is true. The new
        // empty map is registered before the load starts, so the next call for the same name takes
        // the other branch.
        if (cache == null)
        {
            this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            this.cache.statusListener = cacheStatusListener;
            registerCache(filename, this.cache);
            startLoader(filename);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;

            // Merges only when asked and only when the maps differ, so a map is never merged into
            // itself.
            if (merge && this.cache != null && cache != this.cache)
                cache.merge(this.cache);

            this.cache = cache;
        }

        // Set after the map switch. startLoader has already recorded the name in loadingFilename,
        // so its LOADED reply will be accepted.
        currentFilename = filename;
    }

    /**
     * Starts downloading a file to the local device cache.
     *
     * @param fromUri The uniform resource identifier of the online file.
     * @param overwrite Specify true to download again even if the file is already cached.
     * @return Returns true if the file download was started. Otherwise
     * returns false.
   */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI that is already pending returns true at once without starting anything. Otherwise
        // the result is false when there is no map, the URI is empty or there is no network.
        if (!isPending(fromUri))
        {
            String pathname;

            if (cache != null && fromUri != null && fromUri.length() > 0)
            {
                // If the file was not deleted and it is cached on the device, then
                // mark as already in the cache.
                if (!overwrite && cache.isCached(fromUri))
                {
                    // An item flagged as cached whose file no longer exists falls through and is
                    // downloaded again.
                    pathname = getCachedPath(fromUri);
                    File file = new File(pathname);
                    if (file.exists())
                    {
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, pathname);
                        return true;
                    }
                }

                // Without a network this returns false.
                if (NetworkUtil.isAvailable())
                {
                    // QUEUED is set before any intent is built; DOWNLOADING follows when the
                    // downloader broadcasts it.
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                    String cacheDirectory = cache.getDirectory();
                    File cacheDir = new File(cacheDirectory);
                    // mkdirs returns false when the directory already exists, so its result is not
                    // checked.
                    cacheDir.mkdirs();
                    // A new target path is generated and stored in the map. The intent then reads
                    // it back through getPath, so the downloader and the map agree on the path.
                    String toPath = cache.newPath(fromUri);
                    cache.setPath(fromUri, toPath);

                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.garmetro.orgentunggal.extra.FROM_URI", fromUri);
                    i.putExtra("com.garmetro.orgentunggal.extra.TO_PATH", cache.getPath(fromUri));
                    i.putExtra("com.garmetro.orgentunggal.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.garmetro.orgentunggal.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache file; the receiver compares this
                    // tag to decide whether the download is current.
                    i.putExtra("com.garmetro.orgentunggal.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    i.putExtra("com.garmetro.orgentunggal.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        i.putExtra("com.garmetro.orgentunggal.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The overwrite argument only skips the already-cached check above; the
                    // downloader always receives OVERWRITE as false.
                    i.putExtra("com.garmetro.orgentunggal.extra.OVERWRITE", false);
                    ArrayList<String> blockedTypes = new ArrayList<String>();
                    blockedTypes.add("text/html");
                    i.putStringArrayListExtra("com.garmetro.orgentunggal.extra.UNACCEPTABLE_MIME_TYPES", blockedTypes);
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // The count is raised before the downloader starts, so a terminal broadcast
                    // for this download finds at least one. Local broadcasts are delivered on the
                    // main thread, so a call made there records the pending URI before any
                    // receiver runs.
                    startForegroundNotification(notification);
                    startService(i);
                    addPending(fromUri);
                    return true;
                }
            }
        }
        else
            return true;
        return false;
    }
    public final String getCacheDirectory()
    {
        // Returns an empty string once the map has been released in onDestroy.
        if (cache != null)
            return cache.getDirectory();
        else
            return "";
    }
    /**
     *  Loads the cache.
   */
    final void startLoader(String filename)
    {
        // A name that is already loading is ignored. loadingFilename is set before the loader
        // starts, so the loader receiver can match its reply.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent i = new Intent(this, AudioCacheLoader.class);

            i.putExtra("com.garmetro.orgentunggal.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(i);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }
    /**
     *  Listener told about item status changes.
   */
    private StatusListener statusListener;
    /**
     *  Rebroadcasts the key status information back to the activity.
   */
    private StatusListener cacheStatusListener = new StatusListener()
    {
        // The only status listener attached to the maps. Each change stamps lastActivityTime,
        // which is what makes needsSave true after downloads. The change is then broadcast and
        // passed to statusListener when that is set.
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status)
        {
            lastActivityTime = System.currentTimeMillis();

            broadcastStatus(fromUri, status);
            if (statusListener != null)
                statusListener.onStatusChanged(fromUri, status);
        }
    };
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * DOWNLOADED carries the source URI and the local path; the receivers send it after the cached
     * flag has been set.
     */
    final void broadcastDownloaded   (String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.garmetro.orgentunggal.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garmetro.orgentunggal.extra.FROM_URI", fromUri);
        i.putExtra("com.garmetro.orgentunggal.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(i);
    }
    /**
     * Sets the cached flag of an item.
     *
     * @param key A string value that uniquely identifies an item in the cache.
     * @param flag Specify true to set the item flag and false to clear it.
   */
    public final void setItemFlag(String key, boolean flag)
    {
        // Does nothing when the map has been released.
        if (cache != null)
            cache.setCached(key, flag);
    }
    /**
     * Three forms share the ERROR action. This one sends an empty FILE extra; the two-argument
     * form puts the key in FILE and the message in ERROR_MESSAGE; broadcastErrorMessage puts the
     * message in FILE.
     */
    final void broadcastError()
    {
        Intent i = new Intent();
        i.setAction("com.garmetro.orgentunggal.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garmetro.orgentunggal.extra.FILE", "");
        broadcaster.sendBroadcast(i);
    }
    final void broadcastError(String fromUri, String message)
    {
        Intent i = new Intent();
        i.setAction("com.garmetro.orgentunggal.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garmetro.orgentunggal.extra.ERROR_MESSAGE", message);
        i.putExtra("com.garmetro.orgentunggal.extra.FILE", fromUri);
        broadcaster.sendBroadcast(i);
    }
    final void broadcastErrorMessage(String message)
    {
        Intent i = new Intent();
        i.setAction("com.garmetro.orgentunggal.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garmetro.orgentunggal.extra.FILE", message);
        broadcaster.sendBroadcast(i);
    }
    final boolean isPending(String fromUri)
    {
        // A null URI or a missing set both count as not pending.
        if (pendingDownloads != null && fromUri != null)
            return pendingDownloads.contains(fromUri);
        return false;
    }
    /**
     * Starts downloading a file to the local device cache. An already cached file is not
     * downloaded again.
     *
     * @param fromUri The uniform resource identifier of the online file.
     * @return Returns true if the file download was started. Otherwise
     * returns false.
   */
    public final boolean download(String fromUri)
    {
        // Never overwrites and never autoplays, so a file that is cached and present on disk gives
        // an ALREADY_IN_CACHE broadcast instead of a download.
        return startDownload(fromUri, false, false , null);
    }
    /**
     * Delete the cached version of a file.
     *
     * @param key The key pointing to the file to delete.
     * @return Returns true if the delete operation is started. Otherwise returns false.
     */
    public final boolean deleteCachedFile(String key)
    {
        // Returns true whenever the key is flagged as cached, even when the path is empty and
        // nothing happens. The delete runs asynchronously and its outcome arrives as a DELETED or
        // ERROR broadcast.
        if (cache != null && key != null && key.length() > 0)
        {
            if (cache.isCached(key))
            {
                final String path = cache.getPath(key);

                // Even if the file is cached, the flag still may need resetting.
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public void onResult(boolean success)
                            {
                                if (success)
                                {
                                    // The flag and status change only after the file is actually
                                    // gone; on failure the item stays flagged as cached.
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                }
                                else
                                    broadcastError(key,
                                            getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        deleteTask.execute(path);
                    }
                    else
                    {
                        // When the file is already missing, the flag and status are reset at once
                        // and no DELETED broadcast is sent.
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     *  Gets a cache item.
     */
    public final CacheItem getItem(String key)
    {
        // Without a map it returns CacheItem.empty() rather than null, so callers need no null
        // check.
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }
    /**
     *  Returns true if the cache holds the item. Otherwise returns false.
     *  @param key       The key of the item.
   */
    public final boolean isSaved(String key)
    {
        // Tells whether the map holds an entry for the key; isCached below checks the separate
        // cached flag.
        if (cache != null)
            return cache.hasItem(key);
        else
            return false;
    }
    /**
     *  Returns true if an item's file is cached. Otherwise returns false.
     *  @param key         The key of the item.
   */
    public final boolean isCached(String key)
    {
        if (cache != null)
            return cache.isCached(key);
        else
            return false;
    }
    /**
     *  Gets an item's path.
     *  @param key         The key of the item.
     *  @return Returns the path that corresponds to the key.
   */
    public final String getCachedPath(String key)
    {
        if (cache != null)
            return cache.getPath(key);
        else
            return "";
    }
    public final String getTempPath(String key)
    {
        // Returns an empty string, not null, when the map has been released; getCachedPath behaves
        // the same way.
        if (cache != null)
            return cache.getTempPath(key);
        else
            return "";
    }
    final void broadcastLoaded(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.garmetro.orgentunggal.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garmetro.orgentunggal.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }
    /**
     * status.name() requires a non-null status. The status travels as its enum name in the STATUS
     * extra.
     */
    final void broadcastStatus (String fromUri, CacheItem.Status status)
    {
        Intent i = new Intent();
        i.setAction("com.garmetro.orgentunggal.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garmetro.orgentunggal.extra.STATUS", status.name());
        i.putExtra("com.garmetro.orgentunggal.extra.FILE", fromUri);
        broadcaster.sendBroadcast(i);
    }
    /**
     * Sent when the downloader reports that a tracked transfer has begun.
     */
    final void broadcastDownloading  (String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.garmetro.orgentunggal.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garmetro.orgentunggal.extra.FROM_URI", fromUri);
        i.putExtra("com.garmetro.orgentunggal.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(i);
    }
    final void broadcastCancelled(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.garmetro.orgentunggal.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garmetro.orgentunggal.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }
    final void broadcastSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.garmetro.orgentunggal.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garmetro.orgentunggal.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.garmetro.orgentunggal.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garmetro.orgentunggal.extra.FROM_URI", fromUri);
        i.putExtra("com.garmetro.orgentunggal.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(i);
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder around this service.
        return new LocalBinder<>(this);
    }
    /**
     *  Creates the notification channel and registers the broadcast receivers.
   */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later show a notification only on a registered channel. This one uses the
        // id the builder uses, has low importance, is hidden on the lock screen and has no badge,
        // light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel
                    ("audio_cache", getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replace a missing or empty cache with a new one
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

        // Attached here because the field initializer cannot refer to cacheStatusListener, which
        // is declared further down.
        cache.statusListener = cacheStatusListener;

        // Each block runs only while its receiver is null, so repeated calls do not register a
        // receiver twice.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garmetro.orgentunggal.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garmetro.orgentunggal.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garmetro.orgentunggal.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garmetro.orgentunggal.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garmetro.orgentunggal.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garmetro.orgentunggal.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garmetro.orgentunggal.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garmetro.orgentunggal.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            // Starting with an empty name means no earlier save can block startSaver.
            savingFilename = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garmetro.orgentunggal.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garmetro.orgentunggal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garmetro.orgentunggal.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garmetro.orgentunggal.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            // Starting with an empty name lets the first startLoader call pass its check.
            loadingFilename = "";
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garmetro.orgentunggal.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garmetro.orgentunggal.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garmetro.orgentunggal.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     *  Unregisters the receivers, saves the cache if it changed and detaches its listeners.
   */
    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no broadcast arrives while the service is torn down.
        // Replies to the save started below will therefore not be received.
        if (downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before the map is released; with a null map, startSaver would skip the save.
        saveIfChanged();

        // Detaching the listeners stops the map, which may still be registered in the static
        // caches, from calling back into this destroyed service.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    /**
     *  Called when "startService" is called with the intent.
   */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action, because getAction is dereferenced without a
        // check. START, SET_ITEM and unknown actions do nothing.
        String action = intent.getAction();
        if (action.equals("com.garmetro.orgentunggal.AudioCache.action.START"))
        {
            // Do nothing if started
        }
        else if (action.equals("com.garmetro.orgentunggal.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.FILENAME");

            // An empty filename falls back to currentFilename. When both are empty, saveCache
            // ignores the request.
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            // With ONLY_IF_CHANGED the save happens only when needsSave is true; without it, the
            // save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garmetro.orgentunggal.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || needsSave())
                saveCache(filename);
        }
        else if (action.equals("com.garmetro.orgentunggal.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.FILENAME");

            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            startLoader(filename);
        }
        else if (action.equals("com.garmetro.orgentunggal.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.garmetro.orgentunggal.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.garmetro.orgentunggal.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garmetro.orgentunggal.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garmetro.orgentunggal.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garmetro.orgentunggal.extra.AUTOPLAY_INTENT");

            // The result of startDownload is not used here; its outcome reaches listeners through
            // broadcasts.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.garmetro.orgentunggal.AudioCache.action.DELETE"))
        {
            // The URI serves as the cache key; deleteCachedFile does nothing unless the key is
            // flagged as cached.
            String fromUri = intent.getStringExtra("com.garmetro.orgentunggal.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the platform call onRebind, not onBind, when a client binds again.
        return true;
    }

}
