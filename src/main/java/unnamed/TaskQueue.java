/*
 * Runs tasks one at a time on a single worker thread. enqueue keeps the pending queue in
 * descending id order, drops any earlier copies of the task and starts the worker if needed. The
 * worker takes the head of the queue. While a task with a tag runs, it keeps a TextWrapper for
 * that tag registered in RequestQueue.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class TaskQueue
        implements Runnable {

    public Vector queue;
    public Task current;
    public Thread worker;

    public TaskQueue() {
        queue = new Vector();
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        do {
            // The loop ends if another thread has become the worker. ensureStarted replaces the
            // worker only when it is null or dead.
            if (thread != worker) {
                break;
            }
            try {
                Task task = takeNext();
                TextWrapper request = null;
                if (task.tag != null) {
                    request = new TextWrapper(task.tag, 1);
                    RequestQueue.getInstance().addRequest(request);
                }
                task.run();
                // Task.run catches its own exceptions, so a registered request is removed after
                // every normal return.
                if (request != null) {
                    RequestQueue.getInstance().removeRequest(request);
                }
            } catch (InterruptedException interruptedexception) {
                // An interrupt while waiting ends this worker, and the next enqueue starts a new
                // one.
                break;
            }
        } while (true);
    }

    public final void ensureStarted() {
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this, "TaskQueue");
            worker.start();
        }
    }

    public final synchronized void enqueue(Task task) {
        // Removes every element equal to the task, so a task is queued at most once.
        while (queue.removeElement(task)) {
        }
        int count = queue.size();
        int index;
        // Tasks are kept ordered by id
        for (index = 0; index < count; index++) {
            // The task goes before the first element whose id is not greater than its own. With
            // ids [9, 5, 2], a new 5 lands at index 1, ahead of the old 5.
            if (task.score(queue.elementAt(index)) >= 0) {
                break;
            }
        }

        ensureStarted();
        queue.insertElementAt(task, index);
        notifyAll();
    }

    public final synchronized Task takeNext()
            throws InterruptedException {
        // current stays null while the worker waits for work.
        current = null;
        while (queue.isEmpty()) {
            wait();
        }
        current = (Task) queue.firstElement();
        queue.removeElementAt(0);
        return current;
    }

    /**
     * Removes and returns the first pending task that the given task conflicts with, or returns
     * null.
     */
    public final synchronized Task removeMatching(Task task) {
        Enumeration enumeration = queue.elements();
        do {
            if (!enumeration.hasMoreElements()) {
                break;
            }
            Task pending = (Task) enumeration.nextElement();
            if (task.conflictsWith(pending)) {
                queue.removeElement(pending);
                return pending;
            }
        } while (true);
        return null;
    }
}
