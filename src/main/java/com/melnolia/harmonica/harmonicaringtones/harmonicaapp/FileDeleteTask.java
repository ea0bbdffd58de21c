package com.melnolia.harmonica.harmonicaringtones.harmonicaapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread and hands whether it was
 * deleted to its DeleteCallback on the main thread.
 */
public class FileDeleteTask
        extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is used. False also when there is no such file, or when it is a folder
        // that is not empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the main thread; the callback must not be null.
        callback.onDeleteResult(result);
    }
}
