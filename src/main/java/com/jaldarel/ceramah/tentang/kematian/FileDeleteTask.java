/*
 * Deletes each path passed to execute on a background thread. It hands one combined result to the
 * callback in onPostExecute.
 */
package com.jaldarel.ceramah.tentang.kematian;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            file.delete();
            // Checks existence rather than delete's return value, so an already missing file
            // counts as success. No paths at all gives true.
            success &= !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
