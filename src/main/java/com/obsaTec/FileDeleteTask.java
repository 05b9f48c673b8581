/*
 * doInBackground returns the result of File.delete, false for a missing file or a failed delete,
 * and onPostExecute hands that Boolean to the callback, which must not be null.
 */
package com.obsaTec;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute(path) in the background and hands the callback,
 * on the main thread, whether the delete worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.callback.onDeleted(result);
    }
}
