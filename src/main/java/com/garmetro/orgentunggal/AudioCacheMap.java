/*
 * Holds cache items in an access-ordered LinkedHashMap, so iteration runs from the least recently
 * used item to the most recent. Every setter goes through put, which adds a missing key and then
 * drops the eldest items until the size is back within maxSize. When a dropped item is cached, its
 * file is deleted as well. Public methods synchronize on the map itself. merge is the one method
 * that locks two maps, and it never holds both locks at once.
 */
package com.garmetro.orgentunggal;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *  The audio cache: its items keyed by the audio file's URI, the least recently used first. It is
 *  safe to use from several threads, and is saved to and loaded from a file by Java serialization,
 *  without its listeners.
 */
public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     *  Told when the file of an item that the map dropped was deleted, or could not be.
     */
    public interface DeleteListener
    {
        void onFileDeleted(String fileKey, String filePath, boolean success);
    }

    /**
     *  The empty map, which the service replaces when it is created.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are transient, so a map returned by read has them null until a caller sets
     * them again.
     */
    transient StatusListener statusListener;
    transient DeleteListener deleteListener;
    private final int maxSize;
    /**
     * The true flag selects access order, so get in getItem, isCached, getPath and put counts as a
     * use and moves the entry to the end. containsKey in hasItem does not.
     */
    private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * With maxSize 0, as in EMPTY, put adds the new item and at once drops it as the eldest.
     * Setters on such a map therefore leave it empty.
     */
    public AudioCacheMap(int maxSize, DeleteListener deleteListener)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }
    /**
     *  Reads a map from a file.
     *  @throws IOException when the file is missing or is not a saved map.
     */
    static AudioCacheMap read(File file) throws IOException
    {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            return (AudioCacheMap)in.readObject();
        }
        catch (ClassNotFoundException | ClassCastException ex)
        {
            // A file that deserializes to some other class surfaces as ClassCastException. It is
            // wrapped here, so callers handle a single IOException.
            throw new IOException("Not an audio cache file: " + file, ex);
        }
    }
    /**
     *  Writes the map to a file.
     */
    synchronized void write(File file) throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
        {
            out.writeObject(this);
        }
    }
    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }
    /**
     *  Returns a copy of the item, or an empty item for a key the map lacks.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }
    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }
    /**
     *  Returns the item's path, or "" for a key the map lacks.
     */
    public synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }
    /**
     *  Returns where the item's file is written until it is complete, or "" when it has no path.
     */
    public String getTempPath(String key)
    {
        String path = getPath(key);
        // For example, "/x/a.mp3" gives "/x/a.mp3.tmp", which is the same temp name FileDownloader
        // writes to.
        return path.length() > 0 ? path + ".tmp" : "";
    }
    /**
     *  Returns the folder that downloads go to.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garmetro.orgentunggal/files/audio").getAbsolutePath();
    }
    /**
     *  Returns a path in the download folder that no file or item has yet, named from the URI's
     *  last segment.
     */
    public synchronized String newPath(String uri)
    {
        // For a URI ending in "/s/song.mp3", name is "song.mp3", base is "song" and extension is
        // ".mp3". A name such as ".ogg" has dot 0, so it is kept whole as the base.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Both the disk and the map's own paths are checked, so two items waiting on downloads
        // never get the same path before either file exists. For example, "song.mp3" is taken,
        // then "song-1.mp3" is taken, so "song-2.mp3" is returned.
        for (int n = 1; file.exists() || hasPath(file.getAbsolutePath()); n++)
            file = new File(getDirectory(), base + "-" + n + extension);
        return file.getAbsolutePath();
    }
    /**
     * Reads items without locking, so it relies on being called from a synchronized method such as
     * newPath.
     */
    private boolean hasPath(String path)
    {
        for (CacheItem item : items.values())
            if (path.equals(item.path))
                return true;
        return false;
    }
    /**
     *  Returns the key's item, added when the key is new. Past maxSize the least recently used
     *  item is dropped; when its file is cached, the file is deleted and deleteListener told.
     */
    private CacheItem put(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
            // The iterator starts at the least recently used entry. The item just added sits at
            // the end, so it is reached only when maxSize is below 1.
            Iterator<Map.Entry<String,CacheItem>> eldest = items.entrySet().iterator();
            while (items.size() > maxSize && eldest.hasNext())
            {
                Map.Entry<String,CacheItem> entry = eldest.next();
                eldest.remove();
                CacheItem dropped = entry.getValue();
                // Items that are not cached, such as downloads still in progress, are dropped
                // without touching any file.
                if (dropped.cached && dropped.path.length() > 0)
                {
                    boolean success = new File(dropped.path).delete();
                    if (deleteListener != null)
                        deleteListener.onFileDeleted(entry.getKey(), dropped.path, success);
                }
            }
        }
        return item;
    }
    public synchronized void setPath(String key, String path)
    {
        put(key).path = path;
    }
    public synchronized void setCached(String key, boolean cached)
    {
        put(key).cached = cached;
    }
    public synchronized void setProgress(String key, int progress)
    {
        put(key).progress = progress;
    }
    /**
     *  Sets the item's status and tells statusListener.
     */
    public synchronized void setStatus(String key, CacheItem.Status status)
    {
        put(key).status = status;
        // The listener runs on the caller's thread, under the map's lock, before setStatus
        // returns.
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }
    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        put(key).progress = progress;
        // setStatus takes the same lock again, which Java's reentrant monitors allow. Its own put
        // finds the item that the line above created.
        setStatus(key, status);
    }
    /**
     *  Copies the other map's items into this one; an item of the other map replaces one with the
     *  same key.
     */
    public void merge(AudioCacheMap other)
    {
        List<Map.Entry<String,CacheItem>> otherItems = new ArrayList<>();
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken. Two maps merging into each other at once therefore cannot deadlock.
        synchronized (other)
        {
            for (Map.Entry<String,CacheItem> entry : other.items.entrySet())
                otherItems.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        synchronized (this)
        {
            for (Map.Entry<String,CacheItem> entry : otherItems)
            {
                // put runs first so that a new key counts toward maxSize and can trigger drops.
                // The other map's copy then replaces the placeholder item.
                put(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
