/*
 * Base for queued work units. run wraps execute, records an interrupt as cancelled and any other
 * exception in error, then always calls markFinished and cleanup. score orders tasks by id for
 * TaskQueue. markStarted and markFinished call notifyAll on the task's monitor for any thread
 * waiting on it.
 */
package unnamed;

public abstract class Task
        implements Runnable, Scorer {

    public boolean cancelled;
    public Exception error;
    public final int id;
    public String tag;
    private static int counter = 0;

    public static final synchronized int nextSerial() {
        return ++counter;
    }

    public Task(int id) {
        cancelled = false;
        tag = null;
        this.id = id;
        nextSerial();
    }

    public final void run() {
        try {
            markStarted();
            // sleep(0) throws if the thread has a pending interrupt, which turns that interrupt
            // into cancellation before and after execute.
            Thread.sleep(0L);
            execute();
            Thread.sleep(0L);
        } catch (InterruptedException interruptedexception) {
            cancelled = true;
            return;
        } catch (Exception exception) {
            error = exception;
            return;
        } finally {
            markFinished();
            cleanup();
        }
    }

    public abstract void execute()
            throws Exception;

    public final int score(Object obj) {
        if (obj instanceof Task) {
            // Positive when this task's id is larger. Any object that is not a Task scores 1.
            return id - ((Task) obj).id;
        } else {
            return 1;
        }
    }

    public final synchronized void markStarted() {
        Thread.currentThread();
        cancelled = false;
        error = null;
        notifyAll();
    }

    public final synchronized void markFinished() {
        try {
            Thread.sleep(0L);
        } catch (InterruptedException interruptedexception) {
            cancelled = true;
            System.out.println("Phew... really bad timing for interruption!");
        }
        notifyAll();
    }

    public void cleanup() {
        if (cancelled) {
            return;
        }
        if (error != null) {
            return;
        } else {
            return;
        }
    }

    /**
     * Always false, so TaskQueue.removeMatching finds nothing for a task that does not override
     * this.
     */
    public boolean conflictsWith(Task task) {
        return false;
    }
}
