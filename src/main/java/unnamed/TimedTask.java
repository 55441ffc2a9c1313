/*
 * Base for a task that subclasses start and stop; it records its last activity time and reports
 * receiving and ending, passing itself, and refusal, passing nothing, to the TaskScheduler it was
 * built with.
 */
package unnamed;

public abstract class TimedTask {
    abstract public void start();
    public abstract void stop();
    public long lastTime;
    public final TaskScheduler scheduler;
    
    public TimedTask(final TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }
    
    public final synchronized void markTime() {
        this.lastTime = System.currentTimeMillis();
    }
    
    public final void reportReceiving() {
        this.scheduler.onReceiving(this);
    }
    
    public final void reportEnded() {
        this.scheduler.onEnded(this);
    }
    
    public final void reportRefused() {
        this.scheduler.onRefused();
    }
}
