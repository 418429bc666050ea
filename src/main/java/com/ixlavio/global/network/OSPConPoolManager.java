package com.ixlavio.global.network;

import com.ixlavio.global.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One worker thread for the calls into the call engine (OSP connection): tasks run one at a time
 * in the order they were posted.
 */
public class OSPConPoolManager {

    private static final String TAG = OSPConPoolManager.class.getSimpleName();
    private static OSPConPoolManager instance;

    /** A named unit of work; onException hears a failure, onComplete runs last either way. */
    public static abstract class OSPTask implements Runnable {
        private final String name;

        public OSPTask(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void onException(Throwable throwable) {
        }

        public void onComplete(Throwable throwable) {
        }
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "osp-pool");
            t.setDaemon(true);
            return t;
        }
    });

    private OSPConPoolManager() {
    }

    public static synchronized OSPConPoolManager getInstance() {
        if (instance == null) instance = new OSPConPoolManager();
        return instance;
    }

    public void post(final OSPTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Throwable failure = null;
                Log.TRACE(TAG, "run " + task.getName());
                try {
                    task.run();
                } catch (Throwable t) {
                    failure = t;
                    Log.ERROR(TAG, task.getName() + " failed: " + t);
                    task.onException(t);
                }
                task.onComplete(failure);
            }
        });
    }
}
