package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays a sequence of media players and signals the waiter when the last one ends or the next one
 * is unavailable.
 */
public final class SoundPlayer extends PlayerWaiter implements PlayerListener {

    private final MediaManager[] players;
    private int currentIndex;

    public SoundPlayer(AppContext phrase, String contentType, int headerLength) throws MediaException {
        this.players = new MediaManager[1];
        players[0] = MediaManager.loadConcatenated(phrase.items, contentType, headerLength);
        // The inherited player field refers to the first entry, which must be a SoundPlayer2 for
        // the cast to succeed; clips that no player accepts give none.
        player = players[0];
        if (player == null) {
            throw new MediaException();
        }
        ((SoundPlayer2) player).setPlayerListener(this);
    }

    @Override
    public final void execute() {
        for (int index = 0; index < players.length; index++) {
            players[index].play();
        }
    }

    @Override
    public final void playerUpdate(Player playerObj, String eventType, Object data) {
        // Reference comparison works because players deliver the END_OF_MEDIA constant itself.
        if (eventType == PlayerListener.END_OF_MEDIA) {
            // With replay set, the current player is restarted before the index moves on.
            if (replay) {
                players[currentIndex].play();
            }
            // currentIndex is never reset, so the sequence plays through only once.
            currentIndex++;
            if (currentIndex >= players.length) {
                signal();
            } else if (!players[currentIndex].play()) {
                signal();
            }
        }
    }
}
