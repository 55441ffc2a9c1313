/*
 * Runs a background render loop for the world view. The constructor starts a thread that blocks
 * while running is false. Once setRunning(true) wakes it, the thread calls worldView.paint with a
 * null Graphics over and over, sleeping so that each frame spans at least 30 ms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapUpdater
        implements Runnable {

    private WorldView worldView;
    private boolean running;

    public MapUpdater(WorldView worldview) {
        running = false;
        worldView = worldview;
        Thread thread = new Thread(this, "MapUpdater");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    private synchronized void awaitRunning() {
        while (!running) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public final synchronized void setRunning(boolean run) {
        running = run;
        // Only a change to true needs a wake-up. Setting false makes the loop block at its next
        // awaitRunning, after the frame in progress.
        if (running) {
            notifyAll();
        }
    }

    public final void run() {
        long elapsed = 0L;
        long frameMillis = 30L;

        try {
            do {
                long start = System.currentTimeMillis();
                awaitRunning();
                worldView.paint((Graphics) null);
                // start is taken before awaitRunning, so time spent paused counts as elapsed, and
                // the first frame after a long pause does not sleep. A 12 ms render sleeps 18 ms.
                elapsed = System.currentTimeMillis() - start;
                Thread.yield();
                // Keep at least frameMillis between two renders
                if (elapsed < frameMillis) {
                    try {
                        Thread.sleep(frameMillis - elapsed);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (true);
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
}
