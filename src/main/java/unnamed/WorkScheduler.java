/*
 * Runs Runnables on a lazily started pool of WorkerThreads fed by a normal queue (priority 0) and
 * an urgent queue (priority 1). schedule queues a task and starts one more worker when queued
 * tasks outnumber workers waiting in take; workers call take, which blocks until a task arrives or
 * shutdown is set. All queue and counter state is guarded by this object's monitor, and notifyAll
 * wakes waiting takers.
 */
package unnamed;

public final class WorkScheduler {
    private LinkedQueue normalQueue;
    private LinkedQueue urgentQueue;
    private final int maxActiveThreads;
    private WorkerThread[] workers;
    private int waiting;
    private int startedThreads;
    private final int threadCount;
    private boolean shutdown;

    public WorkScheduler(int threadCount,
                         int maxActiveThreads)
        throws IllegalArgumentException, IllegalStateException {
        if (threadCount <= 0) {
            throw new IllegalArgumentException(
                "WorkScheduler<init> must be created with 1 or more threads");
        }
        this.threadCount = threadCount;
        this.maxActiveThreads = maxActiveThreads;
        normalQueue = new LinkedQueue();
        urgentQueue = new LinkedQueue();
        workers = new WorkerThread[threadCount];
    }

    public final synchronized void schedule(final Runnable task, byte priority) {
        // Removing first makes rescheduling a queued task move it to the tail of the chosen queue
        // rather than queue it twice; an invalid priority throws after the task has been removed.
        normalQueue.remove(task);
        urgentQueue.remove(task);
        if (priority == 0) {
            normalQueue.offer(task);
        } else if (priority == 1) {
            urgentQueue.offer(task);
        } else {
            throw new IllegalArgumentException(
                "WorkScheduler.schedule() - Not a valid priority");
        }

        // E.g. three queued and two waiting starts one worker; at most one starts per call.
        int queueLength = queuedCount();
        if (queueLength > waiting) {
            startWorker();
        }
        notifyAll();
    }

    public final synchronized Runnable take(int workerIndex) {
        waiting++;
        while (normalQueue.isEmpty() && urgentQueue.isEmpty()
               && !shutdown) {
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        }
        waiting--;
        // After shutdown take gives null even with tasks still queued; an interrupt only sends the
        // wait loop back to its checks.
        if (shutdown) {
            return null;
        } else {
            // The urgent queue is drained before the normal one.
            return !urgentQueue.isEmpty() ? (Runnable)
                urgentQueue.poll() : (Runnable)
                normalQueue.poll();
        }
    }

    public final synchronized void shutdown() {
        for (int n = 0; n < threadCount; n++) {
            // Workers are stopped before the flag is set, but both happen under the monitor, so an
            // interrupted worker sees shutdown true once it gets the lock back.
            stopWorker(n);
        }
        shutdown = true;
        notifyAll();
    }

    private void stopWorker(int index) {
        if (workers[index] != null) {
            WorkerThread thread = workers[index];
            workers[index] = null;
            startedThreads--;
            thread.shutdown();
            thread.interrupt();
        }
    }

    private void startWorker() {
        // Slots are filled only while fewer than threadCount are started and Thread.activeCount()
        // is below maxActiveThreads; a failure to create or start one is swallowed.
        if ((startedThreads < threadCount)
            && Thread.activeCount() < maxActiveThreads) {
            for (int i = 0; i < workers.length; i++) {
                if (workers[i] == null) {
                    try {
                        workers[i] = new WorkerThread(this, startedThreads);
                        workers[i].start();
                        startedThreads++;
                        break;
                    } catch (java.lang.Throwable e) {
                         break;
                    }
                }
            }
        }
        // Thrown, after the task is already queued, when no worker has started, e.g. when
        // Thread.activeCount() has already reached maxActiveThreads.
        if (startedThreads == 0) {
            throw new IllegalStateException(
                "WorkScheduler<init> was unable to start any threads");
        }
    }

    private int queuedCount() {
        return normalQueue.size + urgentQueue.size;
    }
}
