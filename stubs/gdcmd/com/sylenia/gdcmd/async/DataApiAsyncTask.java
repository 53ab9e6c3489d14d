/* Stand-in for the maker's network library (com.sylenia.gdcmd), which cannot be had here: runs requests off the main thread. */
package com.sylenia.gdcmd.async;

import android.content.Context;

import com.sylenia.gdcmd.requests.AbstractDataRequest;

public class DataApiAsyncTask {

    /** Every caller passes true and null for the first and third arguments; nothing here reads them. */
    public DataApiAsyncTask(boolean showProgress, Context context, Object progress) {
    }

    /**
     * Called on the main thread, like AsyncTask.execute: each listener is told the start here, the
     * requests then run in order on a worker thread and their builders answer on the main thread.
     */
    public void execute(final AbstractDataRequest... requests) {
        for (AbstractDataRequest request : requests) {
            request.requestDelegate.listener.onRequestStart();
        }
        new Thread(() -> {
            for (AbstractDataRequest request : requests) {
                request.requestDelegate.execute(request);
            }
        }, "DataApiAsyncTask").start();
    }
}
