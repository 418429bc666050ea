/*
 * Runs work on a small shared thread pool whose waiting tasks are ordered by priority, with hooks
 * that log each task's start, finish, failure and rejection. Callers use the lazily created
 * singleton and submit either a plain Runnable, which is wrapped in a default-priority DbTask, or
 * a DbTask; the priority queue orders waiting tasks through DbTask.compareTo.
 */
package com.ixlavio.global.util;

import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handle asynchronous tasks
 */
public class DbExecutor {
    private static volatile DbExecutor instance;

    /**
     * Double-checked locking: the volatile field lets the unlocked check skip the lock once the
     * instance exists, and the check inside the lock stops two racing threads from each creating
     * one.
     */
    public static DbExecutor getInstance() {
        if (instance == null) {
            synchronized (DbExecutor.class) {
                if (instance == null) {
                    instance = new DbExecutor();
                }
            }
        }
        return instance;
    }

    private static final int CORE_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 3;
    private static final long KEEP_ALIVE_TIME = 1L;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    /**
     * A task waits here only while the two core threads are busy; the lowest priority value leaves
     * first, and equal priorities have no guaranteed order.
     */
    private PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>();
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_UNIT, queue, new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
            UiUtils.logLn("PG: DBThread: rejectedExecution: ");
        }
    }) {
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            UiUtils.logLn("PG: DBThread: beforeExecute: ");
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (t != null) UiUtils.logLn("PG: DBThread: afterExecute: exception");
            UiUtils.logLn("PG: DBThread: afterExecute: ");
        }
    };

    private DbExecutor() {
    }

    public void execute(final Runnable task) {
        if (task != null) {
            // Wrapped tasks keep the default priority of 10, so they run after any queued Ui_Task
            // task.
            execute(new DbTask() {
                @Override
                public void run() {
                    task.run();
                }
            });
        }
    }

    public void execute(DbTask task) {
        if (task != null) {
            executor.execute(task);
        }
    }

    public enum Priority {
        Ui_Task
    }

    /**
     * Comparable as well as Runnable because the priority queue compares the elements it holds;
     * compareTo casts its argument to DbTask.
     */
    public static abstract class DbTask implements Comparable, Runnable {
        // lower values are taken from the queue first
        private int priority = 10;
        private String id;

        @Override public int compareTo(Object another) {
            return compareByPriority((DbTask) another);
        }

        public DbTask() {
            // The id joins "db_", a random UUID, "_" and the creation time in milliseconds; it is
            // read back only by getId and toString.
            this.id = DbExecutorTaskId + UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
        }

        public DbTask(Priority priority) {
            setPriority(priority);
            this.id = DbExecutorTaskId + UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
        }

        public int getPriority() {
            return priority;
        }

        private static final String DbExecutorTaskId = "db_";

        /**
         * Only Ui_Task changes anything, lowering the value to 0; null leaves it at 10.
         */
        public void setPriority(Priority priority) {
            if (priority != null) {
                if (priority == Priority.Ui_Task) {
                    this.priority = 0;
                }
            }
        }

        public String getId() {
            return id;
        }

        /**
         * Ascending by value: a Ui_Task (0) against a default task (10) gives a negative result,
         * so the Ui_Task sorts first.
         */
        public int compareByPriority(DbTask another) {
            Integer thisPriority = new Integer(getPriority());
            Integer anotherPriority = new Integer(another.getPriority());
            return thisPriority.compareTo(anotherPriority);
        }

        @Override
        public String toString() {
            return "DBTask{" +
                    "priority=" + priority +
                    ", id='" + id + '\'' +
                    '}';
        }
    }
}
