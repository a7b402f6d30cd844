/*
 * Downloads FROM_URI into TO_PATH + ".tmp" on the IntentService's worker thread and renames the
 * temp file to TO_PATH only after the whole body is copied. Every step is reported as a local
 * broadcast carrying the start intent's extras: DOWNLOADING, then PROGRESS at most every 250 ms,
 * then one of DOWNLOADED, CANCELLED or ERROR. onDestroy, on the main thread, sets the volatile
 * stopped flag, and copy checks it after each read. That ends the running download and turns its
 * result into CANCELLED.
 */
package com.garmetro.orgentunggal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 *  Downloads a file over HTTP(S) on its own thread, and reports the download as local broadcasts
 *  that carry the start intent's extras.
 */
public class FileDownloader extends IntentService
{
    /**
     *  The least time between two progress broadcasts, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 250;
    /**
     *  Set when the downloader is stopped, so that the download in progress ends.
     */
    private volatile boolean stopped;

    public FileDownloader()
    {
        super("FileDownloader");
    }
    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }
    /**
     *  Downloads FROM_URI to the temp path, then renames it to TO_PATH.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.garmetro.orgentunggal.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.garmetro.orgentunggal.extra.TO_PATH");
        // DOWNLOADING is sent even when the file then turns out to exist already.
        broadcast("com.garmetro.orgentunggal.FileDownloader.broadcast.DOWNLOADING", intent);

        File file = new File(toPath);
        // An existing file without OVERWRITE counts as done, and no connection is opened.
        if (!intent.getBooleanExtra("com.garmetro.orgentunggal.extra.OVERWRITE", false) && file.exists())
        {
            broadcast("com.garmetro.orgentunggal.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }

        // Writing to a temp file and renaming it means TO_PATH never holds a partial download.
        File temp = new File(toPath + ".tmp");
        String error = null;
        boolean complete = false;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.garmetro.orgentunggal.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Parameters and case are dropped before the lookup. For example, "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so the unacceptable list must be written in lower
            // case.
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptableTypes =
                    intent.getStringArrayListExtra("com.garmetro.orgentunggal.extra.UNACCEPTABLE_MIME_TYPES");
            if (code < 200 || code > 299)
                error = "HTTP status " + code + " for " + fromUri;
            else if (unacceptableTypes != null && unacceptableTypes.contains(type))
                error = "Unacceptable MIME type " + type + " for " + fromUri;
            else
            {
                // copy returns false when stopped, with error still null. The check below then
                // goes to the failure branch and reports CANCELLED.
                complete = copy(connection, temp, intent);
                if (complete && !temp.renameTo(file))
                    error = "Unable to write " + toPath;
            }
        }
        catch (IOException ex)
        {
            error = "Unable to download " + fromUri + ": " + ex;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        if (complete && error == null)
            broadcast("com.garmetro.orgentunggal.FileDownloader.broadcast.DOWNLOADED", intent);
        else
        {
            // The temp file is removed on any failure or cancel. On success it has already been
            // renamed away.
            temp.delete();
            // A stop wins over any error, so a download broken by onDestroy reports CANCELLED, not
            // ERROR.
            if (stopped)
                broadcast("com.garmetro.orgentunggal.FileDownloader.broadcast.CANCELLED", intent);
            else
                broadcast("com.garmetro.orgentunggal.FileDownloader.broadcast.ERROR",
                        new Intent(intent).putExtra("com.garmetro.orgentunggal.extra.ERROR_MESSAGE", error));
        }
    }
    /**
     *  Copies the response to the temp file, broadcasting the progress.
     *  @return Returns true when the copy is complete, or false when the downloader was stopped.
     */
    private boolean copy(HttpURLConnection connection, File temp, Intent intent) throws IOException
    {
        // This is -1 when the server sends no length, and it is broadcast as TOTAL_BYTES all the
        // same.
        long totalBytes = connection.getContentLengthLong();
        long progressBytes = 0;
        // Starting at 0 makes the first chunk always broadcast. The last chunk is not always
        // followed by a PROGRESS broadcast, so the final one may show fewer bytes than were
        // copied.
        long progressTime = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
        {
            // read returns -1 at the end of the body. A count of 0 would still be written and
            // counted.
            for (int count; (count = in.read(buffer)) >= 0; )
            {
                // Checked after each read returns, so a stop takes effect after at most one more
                // blocking read.
                if (stopped)
                    return false;
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = System.currentTimeMillis();
                // For example, chunks at 0, 100, 260 and 400 ms after the first broadcast give
                // broadcasts at 0 and 260 only.
                if (now - progressTime >= PROGRESS_INTERVAL)
                {
                    progressTime = now;
                    broadcast("com.garmetro.orgentunggal.FileDownloader.broadcast.PROGRESS", new Intent(intent)
                            .putExtra("com.garmetro.orgentunggal.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.garmetro.orgentunggal.extra.TOTAL_BYTES", totalBytes));
                }
            }
        }
        return true;
    }
    private void broadcast(String action, Intent extras)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }
}
