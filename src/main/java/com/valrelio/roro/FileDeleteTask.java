/*
 * Runs a single file delete through AsyncTask: doInBackground runs on a worker thread, and
 * onPostExecute passes the result to the callback on the main thread.
 */
package com.valrelio.roro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the callback on the main
 * thread whether the delete worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a missing file gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback must not be null.
        callback.onDeleted(success);
    }
}
