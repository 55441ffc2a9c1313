/*
 * Drives spoken route guidance on its own thread, started by create. refresh copies the current
 * and next hop, distances and speed from RaceState and GpsReceiver, raises a switch request when
 * the current hop changes and wakes the thread. run waits for each wake, turns flag changes into a
 * sound offset (1 for a hop switch, 2 on pausing, 3 near the route end, 4 for a trigger) and plays
 * the phrase the syntax table selects through PlayerWaiter. The consume methods hand each request
 * to run once.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.MediaException;

public final class Notifier implements Runnable
{
    public boolean stopRequested = false;
    public boolean enabled = false;
    public boolean restartAllowed = true;
    public int mode = -10;
    public boolean wasPaused;
    public boolean nearEnd;
    public boolean nearEndHandled;

    private final RaceState cueSource;
    private final GpsReceiver receiver;
    private final Settings settings;
    private boolean loaded;
    private boolean active;
    private SyntaxTable loader;
    private boolean switchRequested;
    public boolean triggerHandled = false;
    public boolean triggerReady = false;
    private boolean wakeRequested;
    private boolean resumePending;
    private boolean signalled;
    private boolean suppressed = false;
    private TileInfo currentCue;
    private int currentDistance;
    private TileInfo nextCue;
    private int nextCueDistance;
    private int speed;
    private PlayerWaiter activePlayer;
    private int soundEndTime;
    private int soundDuration;
    private boolean paused;
    private MediaManager endOfTurnSound = null;
    private MediaManager endOfTurnBackup = null;
    private boolean endOfTurnReady = false;

    public static final Notifier create(RaceState routeState, GpsReceiver receiver, Settings settings)
    {
        Notifier notifier = new Notifier(routeState, receiver, settings);
        Thread thread = new Thread(notifier, "SoundConductor");
        thread.start();
        return notifier;
    }

    private Notifier(RaceState routeState, GpsReceiver receiver, Settings settings)
    {
        cueSource = routeState;
        this.receiver = receiver;
        this.settings = settings;
        
        // While enabled is set, refresh returns at once and run skips its sound branch unless a
        // resume is pending.
        enabled = settings.isDebugMode();
        // Loading happens before the thread starts, so run already sees endOfTurnReady.
        loadEndOfTurn();
    }

    public final synchronized void refresh()
    {
        if (enabled) {
            return;
        }
        // Any route status other than 3 marks guidance inactive, which makes run close a playing
        // sound on its next pass.
        if (cueSource.status != 3) {
            active = false;
            restartAllowed = settings.showSpeedCams;
            return;
        }
        restartAllowed = settings.showSpeedCams;
        active = true;
        paused = cueSource.moving;
        triggerReady = cueSource.expressZone;

        // nearEnd holds while there is no next hop and routeLength is under 50.
        if (cueSource.nextHop == null && cueSource.routeLength < 50) {
            nearEnd = true;
        } else {
            nearEnd = false;
        }

        // Only a new current hop, compared by identity, takes the next hop and its distance; it
        // also clears any held-back sound before requesting a switch.
        if (currentCue != cueSource.currentHop) {
            currentCue = cueSource.currentHop;
            nextCue = cueSource.nextHop;
            nextCueDistance = cueSource.nextHopDistance;
            suppressed = false;
            requestSwitch();
        }
        // Distance and speed are refreshed on every call; several signals before run waits
        // collapse into one pass.
        currentDistance = cueSource.distanceRemaining;
        speed = receiver.speed;
        signal();
    }

    public void run()
    {
        boolean loadNeeded = false;
        boolean playNeeded = false;
        boolean waitNeeded = false;
        int soundOffset = 0;
        int savedOffset = 0;

        while (true) {
            // A stop closes any player and loops back to check again before waiting.
            if (stopRequested) {
                stopRequested = false;
                if (activePlayer != null) {
                    activePlayer.player.close();
                    activePlayer = null;
                }
                continue;
            }
            awaitSignal();

            if ((!enabled && active) || resumePending) {
                // A failed load leaves loader null, so the syntax table is retried on every pass.
                if (loader == null) {
                    openLoader();
                }

                // With neither the end-of-turn sounds nor the syntax table available, the loop is
                // left and the thread ends for good.
                if (!endOfTurnReady && !loaded) {
                    break;
                }
                if(loaded){
                    // A change of paused comes first. Pausing plays offset 2 once, saving the
                    // current offset for later; resuming clears soundEndTime so the live distance
                    // picks the phrase, queues the end-of-turn sound, and uses offset 1 if a hop
                    // switch is pending.
                    if (consumePauseEdge()) {
                        if (paused) {
                            savedOffset = soundOffset;
                            soundOffset = 2;
                            loadNeeded = true;
                            waitNeeded = true;
                        } else {
                            soundEndTime = -1;
                            loadNeeded = true;
                            playNeeded = true;
                            if (consumeSwitch()) {
                                soundOffset = 1;
                            }
                        }
                    } else {
                        // With no change while paused nothing plays. Otherwise a hop switch wins
                        // over the route end, which wins over a trigger; the trigger is a one-off
                        // whose prior offset is restored after it plays.
                        if (paused) {
                            continue;
                        }
                        if (consumeSwitch()) {
                            soundOffset = 1;
                            loadNeeded = true;
                            playNeeded = true;
                        } else if (consumeNearEnd()) {
                            soundOffset = 3;
                            loadNeeded = true;
                        } else if (consumeTrigger()) {
                            savedOffset = soundOffset;
                            soundOffset = 4;
                            soundEndTime = -1;
                            loadNeeded = true;
                            waitNeeded = true;
                        }
                    }
                }

                // playNeeded stays set until restartAllowed permits it, so a withheld end-of-turn
                // sound plays on a later pass.
                if (playNeeded && restartAllowed) {
                    playEndOfTurn();
                    playNeeded = false;
                }

                // While the current hop index is 14 or 15 the pass ends here, leaving any queued
                // load for later.
                if (cueSource.currentHopIndex == 14 || cueSource.currentHopIndex == 15) {
                    continue;
                }
                
                if (loadNeeded && loaded) {
                    playSound(soundOffset);
                    loadNeeded = false;
                    // The saved offset is restored as soon as the one-off sound starts, so later
                    // replays use the former offset.
                    if (waitNeeded) {
                        soundOffset = savedOffset;
                    }
                }

                // Blocks until the sound finishes once it nears its end point or must be awaited.
                // A one-off then queues a reload at the restored offset. Otherwise soundEndTime
                // drops by 100 and queues another phrase while not below zero: 150 becomes 50 and
                // queues one, 50 becomes -50, reset to -1, and queues none.
                if (activePlayer != null && (isSoundEnding() || waitNeeded)) {
                    activePlayer.waitWhilePlaying();
                    if (waitNeeded) {
                        waitNeeded = false;
                        loadNeeded = true;
                        continue;
                    }
                    activePlayer = null;
                    soundEndTime -= 100;
                    if (soundEndTime < 0) {
                        soundEndTime = -1;
                    }
                    if (soundEndTime != -1) {
                        loadNeeded = true;
                    }
                    continue;
                }

                // With layer mask 31, a sound held back by playSound is retried once no player is
                // active; if the remaining distance is already below the held end point,
                // soundEndTime is cleared so the live distance is used.
                if (settings.layerMask == 31 && loaded && suppressed && activePlayer == null) {
                    loadNeeded = true;
                    suppressed = false;
                    if (cueSource.distanceRemaining - soundEndTime < 0) {
                        soundEndTime = -1;
                    }
                    continue;
                }
            } else {
                if (activePlayer != null) {
                    activePlayer.player.close();
                    activePlayer = null;
                }
            }
        }
    }

    private void openLoader()
    {
        try {
            loader = SyntaxReader.loadSyntax(settings);
            loaded = true;
            soundEndTime = -1;
        } catch (IOException _ex) {
        }
    }

    public final synchronized void requestSwitch()
    {
        switchRequested = true;
    }

    public final synchronized boolean consumeSwitch()
    {
        if (switchRequested) {
            switchRequested = false;
            return true;
        }
        return false;
    }

    /**
     * True once for each change of paused, compared with the value seen on the previous call.
     */
    public final synchronized boolean consumePauseEdge()
    {
        boolean changed = wasPaused ^ paused;
        wasPaused = paused;
        return changed;
    }

    /**
     * True once each time nearEnd becomes set; it rearms only after a call finds nearEnd clear.
     */
    public final synchronized boolean consumeNearEnd()
    {
        if (nearEnd && !nearEndHandled) {
            nearEndHandled = true;
            return true;
        }

        if (!nearEnd) {
            nearEndHandled = false;
        }
        return false;
    }

    /**
     * True once when triggerReady is set and unhandled; otherwise triggerHandled follows
     * triggerReady, rearming after it clears.
     */
    public final synchronized boolean consumeTrigger()
    {
        if (triggerReady && !triggerHandled) {
            triggerHandled = true;
            return true;
        }
        triggerHandled = triggerReady;
        return false;
    }

    private synchronized void signal()
    {
        signalled = true;
        notifyAll();
    }

    /**
     * A wake request is turned into resumePending, which opens run's sound branch even without an
     * active route.
     */
    private synchronized void awaitSignal()
    {
        while (!signalled && !wakeRequested) {
            try {
                wait();
            } catch (InterruptedException _ex) {
            }
        }
        signalled = false;
        if (wakeRequested) {
            wakeRequested = false;
            resumePending = true;
        }
    }

    /**
     * Replaces any playing sound with the phrase for the given offset, its distance step taken
     * from the countdown end point when one is set, otherwise from the live distance.
     */
    private void playSound(int mode)
    {
        if (activePlayer != null) {
            activePlayer.player.close();
            activePlayer = null;
        }
        int distanceStep = 0;
        if (currentCue != null) {
            if (soundEndTime == -1) {
                distanceStep = PathCost.lookupStep(currentDistance);
            } else {
                distanceStep = PathCost.lookupStep(soundEndTime);
            }
            if (Settings.getInstance().layerMask == 31) {
                if (receiver.speed > 43) {
                    // With layer mask 31 these steps are held back. The suppressed flag lets run
                    // retry them later.
                    if (distanceStep == 100 || distanceStep == 91 || distanceStep == 61) {
                        suppressed = true;
                        activePlayer = null;
                        return;
                    }
                } else if (distanceStep == 200 || distanceStep == 182 || distanceStep == 152) {
                    suppressed = true;
                    activePlayer = null;
                    return;
                }
            }
            // Step 0 with no next hop, outside the near-end zone, is passed on as -1.
            if (distanceStep == 0 && cueSource.nextHop == null && !nearEnd) {
                distanceStep = -1;
            }
        }
        int nextDistanceStep = 0;
        // The next hop is announced only within 200, with its index not 14 or 15, and with
        // showTraffic on; otherwise nextCue is cleared until the next hop switch.
        if (nextCue != null) {
            if (!(nextCueDistance > 200 || cueSource.nextHopIndex == 14 || cueSource.nextHopIndex == 15)) {
                if (settings.showTraffic) {
                    nextDistanceStep = PathCost.lookupStep(nextCueDistance);
                } else {
                    nextDistanceStep = 0;
                    nextCue = null;
                }
            } else {
                nextCue = null;
            }
        }
        // A selection that throws IllegalStateException, or a player that cannot be made, leaves
        // no player and soundEndTime unchanged.
        AppContext phrase = null;
        try {
            phrase = loader.selectSound(mode, currentCue, distanceStep, nextCue, nextDistanceStep);
        } catch (IllegalStateException _ex) {
        }
        if (phrase != null) {
            try {
                activePlayer = PlayerWaiter.create(phrase);
            } catch (MediaException _ex) {
                activePlayer = null;
            }
            if (activePlayer != null) {
                // The step becomes the countdown end point, with 0 raised to 10; soundDuration,
                // from the hop, clip count and speed, is added to it by isSoundEnding.
                soundEndTime = distanceStep;
                if (soundEndTime == 0) {
                    soundEndTime = 10;
                }
                soundDuration = PathCost.computeCost(currentCue, activePlayer.clipCount, speed);
            }
        }
    }

    private boolean isSoundEnding()
    {
        if (soundEndTime == -1) {
            return false;
        }
        // For example, an end of 100 with a duration of 30 reports ending once currentDistance is
        // 130 or less.
        if (currentDistance <= soundEndTime + soundDuration) {
            return true;
        }
        return false;
    }

    /**
     * The same resource is loaded into two players, and endOfTurnReady is set only if both
     * succeed.
     */
    private void loadEndOfTurn()
    {
        String[] exts = MediaManager.mp3Types;
        endOfTurnSound = MediaManager.loadSingle("endofturn", exts);
        endOfTurnBackup = MediaManager.loadSingle("endofturn", exts);
        if (endOfTurnSound != null && endOfTurnBackup != null) {
            endOfTurnReady = true;
        }
    }

    /**
     * Pauses the backup player, then prefetches and plays the main one; nothing happens while
     * enabled is set.
     */
    private void playEndOfTurn()
    {
        if(!enabled && endOfTurnReady){
            endOfTurnBackup.pause();
            endOfTurnSound.prefetch();
            endOfTurnSound.play();
        }
    }
}
