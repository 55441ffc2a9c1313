/*
 * Runs tasks from the scheduler slot given by index until shutdown is called. A Throwable from a
 * task is caught so the loop continues, and each pass restores normal priority and yields.
 */
package unnamed;

public final class WorkerThread extends Thread {
    private final WorkScheduler scheduler;
    private final int index;
    private boolean stopped;

    public WorkerThread(WorkScheduler scheduler, int index) {
        this.stopped = false;
        this.index = index;
        this.scheduler = scheduler;
    }

    public final void run() {
        while (!this.stopped) {
            this.setPriority(Thread.NORM_PRIORITY);

            Runnable runnable;
            if ((runnable = this.scheduler.take(this.index)) != null) {
                try {
                    runnable.run();
                } catch (Throwable e) {
                }
            }

            Thread.yield();
        }
    }

    /**
     * Takes effect at the next loop check, after any task that is currently running.
     */
    public final void shutdown() {
        this.stopped = true;
    }
}
