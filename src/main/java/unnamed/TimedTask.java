package unnamed;

/**
 * Periodic task driven by a TaskScheduler; lastTime records when markTime was last called.
 */
public abstract class TimedTask {
    abstract public void update();
    public abstract void reset();
    public long lastTime;
    public final TaskScheduler scheduler;
    
    public TimedTask(final TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }
    
    /**
     * Synchronized so the long write to lastTime is not seen half-done by another thread.
     */
    public final synchronized void markTime() {
        this.lastTime = System.currentTimeMillis();
    }
    
    public final void schedule() {
        this.scheduler.schedule(this);
    }
    
    public final void unschedule() {
        this.scheduler.unschedule(this);
    }
    
    public final void flushOwner() {
        this.scheduler.flush();
    }
}
