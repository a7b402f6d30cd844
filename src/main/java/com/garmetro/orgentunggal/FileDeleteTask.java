/*
 * Deletes every given path on AsyncTask's background thread. It then hands one combined result to
 * the callback in onPostExecute, which runs on the main thread.
 */
package com.garmetro.orgentunggal;

import android.os.AsyncTask;

import java.io.File;

/**
 *  Deletes files off the main thread, then reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     *  Told on the main thread whether the files were deleted.
     */
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }
    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }
    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onResult(success);
    }
}
