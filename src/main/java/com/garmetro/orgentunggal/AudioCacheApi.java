/*
 * Declares what a bound client can ask of the audio cache service: queries on one item by its key,
 * setters for its progress, status and flag, and calls that start a download or delete a cached
 * file.
 */
package com.garmetro.orgentunggal;

import android.app.PendingIntent;

/**
 *  The calls that a bound client makes on the audio cache service.
 */
public interface AudioCacheApi
{
    CacheItem getItem(String key);
    boolean isSaved(String key);
    boolean isCached(String key);
    String getCachedPath(String key);
    String getTempPath(String key);
    String getCacheDirectory();
    void setItemProgress(String key, int progress);
    void setItemProgressStatus(String key, int progress, CacheItem.Status status);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemFlag(String key, boolean flag);
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean download(String fromUri);
    boolean deleteCachedFile(String key);
}
