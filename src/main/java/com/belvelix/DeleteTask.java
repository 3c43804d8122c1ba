package com.belvelix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files it is given off the main thread, then reports whether all of them went.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
