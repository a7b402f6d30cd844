/*
 * Runs on the IntentService's worker thread, one intent at a time. It reads the saved map named by
 * the FILENAME extra from the app's private files and registers it with AudioCacheService under
 * that same name. It then sends a local broadcast of FILE_NOT_FOUND, LOADED or ERROR. Each
 * broadcast carries the start intent's extras, so a receiver can tell which file the result
 * belongs to.
 */
package com.garmetro.orgentunggal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 *  Loads a saved cache map on its own thread and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.garmetro.orgentunggal.extra.FILENAME");
        File file = getFileStreamPath(filename);
        if (!file.exists())
            broadcast("com.garmetro.orgentunggal.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        else
        {
            try
            {
                // A failed read throws before registerCache is reached, so a missing or unreadable
                // file never registers anything.
                AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
                broadcast("com.garmetro.orgentunggal.AudioCacheLoader.broadcast.LOADED", intent);
            }
            catch (IOException ex)
            {
                broadcast("com.garmetro.orgentunggal.AudioCacheLoader.broadcast.ERROR", intent);
            }
        }
    }
    private void broadcast(String action, Intent extras)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }
}
