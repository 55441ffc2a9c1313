package unnamed;

/**
 * The Bluetooth GPS source's connection: runs an NmeaReader on the device's serial port URL and
 * watches it. A reader that has delivered data and then stays silent longer than the data timeout
 * is reported dead (status 3) and reset. When a reader ends, a new one is started after the
 * cool-down (status 9), until the retries are used up (status 4). A reader that delivered data
 * gives the retries back. After onRefused (the connection was refused for want of rights) no new
 * reader starts.
 */
public final class TaskScheduler implements Lifecycle, Runnable {
    private final GpsReceiver receiver;
    private final String url;
    private final int checkPeriod;
    private final int dataTimeout;
    private final int coolDown;
    private final int maxRetries;

    /**
     * current, receiving, ended, stopped and refused are guarded by this object's lock.
     */
    private TimedTask current;
    private boolean receiving;
    private boolean ended;
    private boolean stopped;
    private boolean refused;

    /**
     * @param checkPeriod seconds between two checks of the running reader
     * @param dataTimeout milliseconds of silence after which a receiving reader is dead
     * @param coolDown milliseconds to wait before a new reader starts
     * @param maxRetries readers started in a row without receiving data, after the first
     */
    public TaskScheduler(GpsReceiver receiver, String url, int checkPeriod, int dataTimeout,
            int coolDown, int maxRetries) {
        this.receiver = receiver;
        this.url = url;
        this.checkPeriod = checkPeriod;
        this.dataTimeout = dataTimeout;
        this.coolDown = coolDown;
        this.maxRetries = maxRetries;
    }

    public final void onStart() {
        new Thread(this, "NMEAWatchdog").start();
    }

    /**
     * The flag is set and the waiters are woken under the lock, so run and watch return at their
     * next check. The reader is stopped after the lock is released.
     */
    public final void onStop() {
        TimedTask task;
        synchronized (this) {
            stopped = true;
            task = current;
            notifyAll();
        }
        if (task != null) {
            task.stop();
        }
    }

    /** Called by a reader once data arrives: from then on its silence is watched. */
    public final synchronized void onReceiving(TimedTask task) {
        // Calls from a reader that has already been replaced are ignored, so they cannot mark the
        // new one.
        if (task == current) {
            receiving = true;
        }
    }

    /** Called by a reader when it ends, for whatever reason. */
    public final synchronized void onEnded(TimedTask task) {
        if (task == current) {
            ended = true;
            notifyAll();
        }
    }

    /** No new reader is started after this one. */
    public final synchronized void onRefused() {
        refused = true;
        notifyAll();
    }

    public final void run() {
        int retries = 0;
        while (true) {
            // Created before the check, so after a stop or refusal the new reader is dropped
            // without being started.
            TimedTask task = new NmeaReader(url, receiver, this);
            synchronized (this) {
                if (stopped || refused) {
                    return;
                }
                current = task;
                // The state is reset for each reader, so a previous reader's data or end does not
                // carry over.
                receiving = false;
                ended = false;
            }
            task.start();

            boolean received = watch(task);

            synchronized (this) {
                current = null;
                if (stopped || refused) {
                    return;
                }
            }
            if (received) {
                retries = 0;
            }
            // Counts readers in a row that ended without data. With maxRetries 2, readers one and
            // two end quietly and raise the count to 1 and 2; the third to end quietly finds 2 >=
            // 2 and sets status 4.
            if (retries++ >= maxRetries) {
                receiver.setStatus(this, 4);
                return;
            }
            receiver.setStatus(this, 9);
            synchronized (this) {
                try {
                    // onStop's notifyAll also cuts the cool-down short. The next loop pass then
                    // returns.
                    if (!stopped) {
                        wait(coolDown);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Waits until the reader ends or goes silent, and tells whether it delivered data.
     */
    private boolean watch(TimedTask task) {
        while (true) {
            boolean received;
            synchronized (this) {
                if (stopped || refused || ended) {
                    return receiving;
                }
                try {
                    // Wakes early on onEnded, onStop or onRefused, so an end is noticed before the
                    // full period runs out.
                    wait(checkPeriod * 1000L);
                } catch (InterruptedException e) {
                }
                if (stopped || refused || ended) {
                    return receiving;
                }
                received = receiving;
            }
            if (received) {
                long last;
                // The reader's last data time is read under the reader's own lock.
                synchronized (task) {
                    last = task.lastTime;
                }
                // For example, with a dataTimeout of 5000 and data last seen 6 s ago, the reader
                // is dead. It returns true because the reader did receive, so the retries start
                // again from zero.
                if (System.currentTimeMillis() - last > dataTimeout) {
                    receiver.setStatus(this, 3);
                    task.stop();
                    return true;
                }
            }
        }
    }
}
