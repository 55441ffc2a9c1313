/*
 * Singleton queue that shows status texts one at a time through the ScreenController taken from
 * Settings. addRequest starts the worker thread on first use. The worker wraps the head, sets it
 * as the owner's listener and waits until it is no longer the head. A speed-2 head is timed: each
 * wake subtracts the elapsed time, and the head is dropped once 500 ms or less remain. Other heads
 * stay until removeRequest takes them out. The listener is cleared when the queue is found empty.
 */
package unnamed;

import java.util.Vector;

public final class RequestQueue implements Runnable {
    private static RequestQueue instance = new RequestQueue();
    private Vector queue = new Vector();
    private ScreenController owner;
    private Thread worker;
   
    public static final RequestQueue getInstance() {
        return instance;
    }
    
    private RequestQueue() {
        // Replaces the Vector created at the field with one of initial capacity 1.
        queue = new Vector(1);
    }
    
    /**
     * Queues a status text; the thread that shows the queue head starts with the first one.
     */
    public final synchronized void addRequest(TextWrapper request) {
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
        queue.addElement(request);
        notifyAll();
    }

    public final synchronized int removeRequest(TextWrapper request) {
        int index = queue.indexOf(request);
        queue.removeElement(request);
        // Only removing the head wakes the worker, since only that changes what is shown. The
        // returned index is -1 if the request was not queued.
        if (index == 0) {
            notifyAll();
        }
        
        return index;
    }

    public final void run() {
        if (owner == null) {
            owner = Settings.getInstance().screenController;
        }
        
        while (true) {
            // Clears the listener before blocking, so an empty queue shows nothing.
            if (queue.size() == 0 && owner.listener != null) {
                owner.setListener(null);
            }
            
            try {
                TextWrapper next = takeNext();
                next.wrap();
                owner.setListener(next);
                
                waitAndPrune(next);
            } catch (InterruptedException e) {
               
            }
        }
    }
    
    private synchronized TextWrapper takeNext() throws InterruptedException {
        while (queue.size() == 0) {
            wait();
        }
        
        return (TextWrapper) queue.firstElement();
    }
    
    private synchronized void waitAndPrune(TextWrapper next) throws InterruptedException {
        while (queue.indexOf(next) == 0) {
            if (next.speed == 2) {
                long now = System.currentTimeMillis();
                wait(next.timeLeft);
                long elapsed = System.currentTimeMillis() - now;
                next.elapse(elapsed);
                if (next.timeLeft <= 500) {
                    queue.removeElement(next);
                }
            } else {
                wait();
            }
        }
        
        // After the head changes, speed-2 requests older than 60 seconds from startTime are
        // dropped. The scan runs backwards so removals do not shift the indexes still to be
        // visited.
        for (int i = queue.size() - 1; i >= 0; --i) {
            removeIfExpired((TextWrapper) queue.elementAt(i));
        }
    }
    
    private boolean removeIfExpired(TextWrapper request) {
        int speed = request.speed;
        if (speed == 2 && System.currentTimeMillis() - request.startTime > 60000) {
            return queue.removeElement(request);
        }
        
        return false;
    }
}
