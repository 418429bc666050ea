package com.ixlavio.global.Youtube.v5;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One piece of background work with main-thread steps before and after: onPreExecute runs on
 * the main thread, doInBackground on a pool thread, and its result goes to onPostExecute on the
 * main thread.
 */
public abstract class BackgroundTask {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled;

    protected void onPreExecute() {
    }

    protected abstract Object doInBackground(Void... params);

    protected void onPostExecute(Object result) {
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** The result of work already running is then dropped. */
    public void cancel() {
        cancelled = true;
    }

    public void start() {
        execute();
    }

    public void execute() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onPreExecute();
            POOL.execute(work);
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    onPreExecute();
                    POOL.execute(work);
                }
            });
        }
    }

    private final Runnable work = new Runnable() {
        @Override
        public void run() {
            final Object result = cancelled ? null : doInBackground();
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) onPostExecute(result);
                }
            });
        }
    };
}
