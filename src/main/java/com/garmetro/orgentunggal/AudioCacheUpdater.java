/*
 * Marks one key as downloaded in the map for a cache file, then writes that map back to the file.
 * The map comes from AudioCacheService's registry if one is registered under the file name, or
 * else from the file, or else is created new. It reports SAVED or ERROR as a local broadcast
 * carrying the start intent's extras.
 */
package com.garmetro.orgentunggal;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 *  Records a finished download in the cache file it was started for, when that file is not the
 *  service's current one.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", 2);
    }
    /**
     *  Marks KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME, and saves that map.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents with any other action are dropped without a broadcast.
        if (!"com.garmetro.orgentunggal.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garmetro.orgentunggal.extra.KEY");
        File file = getFileStreamPath(filename);
        String action = "com.garmetro.orgentunggal.AudioCacheUpdater.broadcast.SAVED";
        try
        {
            // The registered map, else the saved one, else a new one.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null && file.exists())
                cache = AudioCacheMap.read(file);
            if (cache == null)
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.setPath(key, intent.getStringExtra("com.garmetro.orgentunggal.extra.PATH"));
            cache.setCached(key, true);
            // On a registered map, this also reaches the map's statusListener, if one is set.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written even when the map came from the registry, so the saved copy
            // matches the map in memory.
            cache.write(file);
        }
        catch (IOException ex)
        {
            action = "com.garmetro.orgentunggal.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
