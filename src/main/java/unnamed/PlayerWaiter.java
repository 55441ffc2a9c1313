package unnamed;

import javax.microedition.media.MediaException;

/**
 * A phrase to be spoken: execute starts it, and the subclass calls signal once it has played, so
 * that waitWhilePlaying can return.
 */
public abstract class PlayerWaiter {

    /** The player of the phrase. */
    public MediaManager player;

    /** When set, a clip that ends is started once more before the phrase moves on. */
    public boolean replay;

    /** Number of clips in the phrase, a measure of how long it plays. */
    public int clipCount;

    private boolean finished;

    /**
     * Builds the player of a phrase from its clips ("/name.awb", AMR-WB, each after the first
     * without its 9-byte "#!AMR-WB\n" header). Throws MediaException when no player accepts them.
     */
    public static final PlayerWaiter create(AppContext phrase) throws MediaException {
        // Every clip is read as AMR-WB, and the 9 header bytes are dropped from each clip after
        // the first.
        PlayerWaiter waiter = new SoundPlayer(phrase, MediaManager.amrWbTypes[1], 9);
        waiter.clipCount = phrase.items.length;
        return waiter;
    }

    public abstract void execute();

    /**
     * Starts the phrase and returns once it has played.
     */
    public final synchronized void waitWhilePlaying() {
        // Reset before execute, so a signal sent while execute runs still ends the wait. Because
        // both methods are synchronized, a signal from another thread waits until wait releases
        // the lock.
        finished = false;
        execute();
        while (!finished) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public final synchronized void signal() {
        finished = true;
        notifyAll();
    }
}
