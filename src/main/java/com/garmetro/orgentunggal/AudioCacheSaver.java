/*
 * Writes the AudioCacheMap registered under the FILENAME extra to the app file of the same name,
 * on the IntentService's worker thread. From Android O on it runs as a foreground service, shows a
 * notification while its queue is handled and removes it in onDestroy. It ends by sending a local
 * SAVED or ERROR broadcast carrying the start intent's extras. AudioCacheUpdater reuses the
 * foreground handling through the protected constructor and replaces only onHandleIntent.
 */
package com.garmetro.orgentunggal;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 *  Saves the cache map registered for a file name, on its own thread. It is started with
 *  startForegroundService, and so is the updater that extends it.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     *  The id of the service's foreground notification.
     */
    private final int notificationId;

    public AudioCacheSaver()
    {
        this("AudioCacheSaver", 1);
    }
    /**
     * Each subclass passes its own id, so the saver's notification (1) and the updater's (2) are
     * separate.
     */
    AudioCacheSaver(String name, int notificationId)
    {
        super(name);
        this.notificationId = notificationId;
    }
    /**
     *  Puts the service in the foreground, as Android O and later require, with a plain
     *  notification on the "audio_cache" channel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only O and later need this call. A service started through startForegroundService must
        // call startForeground soon after it starts, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy()
    {
        // IntentService stops itself when its queue is empty, so the notification stays up for as
        // long as any save is pending.
        stopForeground(true);
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.FILENAME");
        // getCache returns null when no map is registered for the name. The broadcast then reports
        // ERROR even though nothing threw.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        boolean saved = false;
        if (cache != null)
        {
            try
            {
                cache.write(getFileStreamPath(filename));
                saved = true;
            }
            catch (IOException ex)
            {
                // Reported as ERROR below.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(saved
                ? "com.garmetro.orgentunggal.AudioCacheSaver.broadcast.SAVED"
                : "com.garmetro.orgentunggal.AudioCacheSaver.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
