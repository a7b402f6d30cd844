package com.garmetro.orgentunggal;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 *  Saves the cache map registered for a file name, on its own thread.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     *  The id of the saver's foreground notification.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }
    /**
     *  Puts a service that was started with startForegroundService in the foreground, as Android O
     *  and later require, with a plain notification on the "audio_cache" channel.
     */
    static void startInForeground(Service service, int id)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.FILENAME");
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
