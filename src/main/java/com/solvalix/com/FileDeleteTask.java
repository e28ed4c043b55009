package com.solvalix.com;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the UI thread and reports on the UI thread. A path whose file is
 * already gone counts as deleted; an empty or null path counts as a failure.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths at all counts as failure. Each path below can only clear ok and never set it
        // back.
        boolean ok = paths != null && paths.length > 0;
        if(paths != null) {
            for(String path : paths) {
                if(path == null || path.length() == 0) {
                    ok = false;
                } else {
                    File file = new File(path);
                    // A file that does not exist is skipped, so deleting the same path twice still
                    // reports success.
                    if(file.exists() && !file.delete()) {
                        ok = false;
                    }
                }
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if(callback != null) {
            // A null result is reported as failure.
            callback.onResult(ok != null && ok);
        }
    }
}
