/*
 * Runs tagged tasks on their own threads, at most MAX_THREAD_COUNT at once. Callers queue tasks
 * with addTask, which drops any task whose tag is already queued or running and then wakes the
 * worker thread. The worker moves tasks from the queue onto new ToolThreads while a slot is free,
 * and waits otherwise. Each task, when done, takes itself off the running lists and calls
 * addTask(null) to wake the worker for the next one. stopWork ends the worker loop, and startWork
 * starts a fresh worker.
 */
package com.torsaza.comic.views;

import android.os.Handler;

import com.torsaza.utils.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ThreadPool {
    private static ThreadPool ourInstance = null;
    /**
     * Upper bound on task threads alive at once; for example, 4 cores give 8, and further tasks
     * wait in the queue until one finishes.
     */
    public static final int MAX_THREAD_COUNT = Runtime.getRuntime().availableProcessors() * 2;
    /**
     * Read by the worker loop on every pass; false ends the loop and makes addTask ignore new
     * tasks entirely, wake-up included.
     */
    private boolean runThread = true;

    private PoolWorker thread;
    // Callers, the worker and the task threads all use these queues.
    private final ConcurrentLinkedQueue<TagRunnable> queue = new ConcurrentLinkedQueue<TagRunnable>();
    /**
     * Task threads started and not yet finished; the slot limit is checked against its size.
     */
    private final ConcurrentLinkedQueue<Thread> queueRunning = new ConcurrentLinkedQueue<Thread>();
    /**
     * Tags of the running tasks, kept so addTask can refuse a duplicate even after the task has
     * left the queue.
     */
    private final ConcurrentLinkedQueue<TagRunnable> queueRunningTag = new ConcurrentLinkedQueue<TagRunnable>();

    /**
     * Creates the shared pool, and with it its worker thread, on the first call.
     */
    public static ThreadPool getInstance() {
        if (null == ourInstance) {
            ourInstance = new ThreadPool();
        }
        return ourInstance;
    }

    public ThreadPool() {
        thread = new PoolWorker();
        thread.setName("thread pool");
        thread.start();
    }

    public boolean isStop() {
        return !runThread;
    }

    /**
     * Wakes a waiting worker so it sees the cleared flag and leaves its loop; queued tasks stay
     * queued, and running task threads are not told to quit.
     */
    public void stopWork() {
        runThread = false;
        synchronized (thread) {
            thread.notify();
        }
    }

    /**
     * A finished Thread cannot be started again, so a new worker is made; nothing happens while
     * the pool is running.
     */
    public void startWork() {
        if (!runThread) {
            this.runThread = true;
            thread = new PoolWorker();
            thread.start();
        }
    }

    /**
     * Only sets each task thread's quit flag; a task checks it once, before its work, so one that
     * is already running carries on to the end.
     */
    public void clearThreads() {
        for (Thread r : queueRunning) {
            ((ToolThread) r).quit(true);
        }

        queueRunning.clear();
    }

    /**
     * Empties the queue and both running lists, so tasks still running no longer count against the
     * slot limit or block their tags.
     */
    public synchronized void removeTasks() {
        if (null != queue)
            queue.clear();
        if (null != queueRunning)
            clearThreads();
        if (null != queueRunningTag)
            queueRunningTag.clear();
    }

    public synchronized void addTask(TagRunnable r) {
        if (runThread) {
            if (null != r) {
                // Tags decide equality, so with URL tags a second request for a URL that is queued
                // or being loaded is dropped.
                if (!queueRunningTag.contains(r) && !queue.contains(r)) {
                    queue.add(r);
                } else {
                    Log.i("ComicDebug:", "has the same thread" + r.tag);
                }
            }
            // notify needs the worker's monitor; it is sent even for a null task, which is how a
            // finished task wakes the worker.
            synchronized (thread) {
                thread.notify();
            }
        }
    }


    private class PoolWorker extends Thread {
        @Override
        public void run() {
            while (runThread) {
                if (queue.size() > 0 && queueRunning.size() < MAX_THREAD_COUNT) {
                    // Polled after the size check, so it can be null if removeTasks emptied the
                    // queue in between.
                    final TagRunnable r = queue.poll();
                    if (null != r) {
                        ToolThread thread = new ToolThread(new ToolThread.ThreadFunction() {

                            @Override
                            public void act(Handler notify, ToolThread.ThreadQuit isquit, long tid) {
                                // Checked once, before the work starts; when the flag is set the
                                // task is skipped, and no removal or wake-up follows.
                                if (!isquit.needToQuit()) {
                                    if (null != r)
                                        r.run();
                                    Log.d("ComicDebug:", "before remove:" + queueRunning.size());
                                    // Takes this task's own entries off the running lists to free
                                    // its slot.
                                    queueRunning.remove(Thread.currentThread());
                                    queueRunningTag.remove(r);
                                    Log.i("ComicDebug:", "after remove:" + queueRunning.size());
                                    // A slot is now free, so the worker is woken to start the next
                                    // queued task.
                                    addTask(null);
                                }
                            }
                        }, null);
                        thread.setName(r.tag);
                        // Both entries are added before start so the task's own removal always
                        // finds them; if they were added after, a fast task could finish first and
                        // leave a stale entry holding a slot.
                        queueRunningTag.offer(r);
                        queueRunning.offer(thread);
                        thread.start();
                    } else {
                        try {
                            synchronized (this) {
                                this.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        // Checked again under the lock that addTask notifies with, so a task
                        // added since the check above is not slept through.
                        synchronized (this) {
                            if (runThread && (queue.isEmpty() || queueRunning.size() >= MAX_THREAD_COUNT))
                                this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Pairs a Runnable with a tag; equality, hashing and ordering all go by the tag alone.
     */
    public static class TagRunnable implements Comparable<TagRunnable> {
        private Runnable run;
        private String tag;

        public TagRunnable(String tag, Runnable run) {
            this.tag = tag;
            this.run = run;
        }

        public void run() {
            if (null != run)
                run.run();
        }

        @Override
        public int compareTo(TagRunnable other) {
            // compareTo and hashCode read tag directly, so they need a non-null tag; equals counts
            // two null tags as equal.
            return tag.compareTo(other.tag);
        }

        @Override
        public boolean equals(Object o) {
            TagRunnable msg = (TagRunnable) o;
            return tag == msg.tag || (tag != null && tag.equals(msg.tag));
        }

        /* 散列函数 */
        @Override
        public int hashCode() {
            // Equal tags give equal hashes, as equals requires.
            return tag.hashCode() + 31;
        }
    }
}
