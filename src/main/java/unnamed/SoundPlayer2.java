package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer2 extends MediaManager {
	/**
	 * The player that handles the sound.
	 */
	private final Player player;
	/**
	 * The listener registered on the player.
	 */
	private PlayerListener listener;

	/**
	 * Creates sound player.
	 * 
	 * @param is
	 *            The stream that can be used to retrieve the sound source.
	 * @param contentType
	 *            The content type of the sound.
	 * @exception IOException
	 *                if the stream cannot be read.
	 * @exception MediaException
	 *                if an error occurs while loading media.
	 */
	public SoundPlayer2(InputStream is, String contentType)
			throws IOException, MediaException {
		// The player is realized and prefetched here, so prefetch only prefetches again. Sound
		// actually plays in play.
		player = Manager.createPlayer(is, contentType);
		player.setLoopCount(1);
		player.realize();
		player.prefetch();
	}

	@Override
	public final void prefetch() {
		try {
			player.prefetch();
		} catch (MediaException me) {
		} // catch
	}

	@Override
	public final boolean play() {
		try {
			// Volume is set to 100 and muted in debug mode before starting, where the player has a
			// volume control. The method returns true only if start did not throw.
			VolumeControl vc = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
			if (vc != null) {
				vc.setMute(Settings.getInstance().isDebugMode());
				vc.setLevel(100);
			}
			player.start();
			return true;
		} catch (MediaException me) {
		} // catch
		return false;
	}

	@Override
	public final void pause() {
		// Only a PREFETCHED or STARTED (playing) player is stopped and deallocated; a player in any
		// other state is left unchanged.
		if (player.getState() == Player.PREFETCHED || player.getState() == Player.STARTED) {
			try {
				player.stop();
				player.deallocate();
			} //try
			catch (MediaException me) {
				
			} //catch
		} // if
	}

	@Override
	public final void close() {
		// A closed player is skipped, so a second call does nothing. The listener is removed
		// before the player is deallocated and closed.
		if (player.getState() != Player.CLOSED) {
			try {
				player.stop();
			} //try
			catch (MediaException me) {
			} //catch
			player.removePlayerListener(listener);
			player.deallocate();
			player.close();
		} //if
	}

	public final void setPlayerListener(PlayerListener pl) {
		// Only the last listener is kept for removal in close, although every call adds one more.
		listener = pl;
		player.addPlayerListener(pl);
	}
}
