package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Builds the sound players: type 1 is MIDI music, type 0 a WAV effect. A stream that gives no
 * player gives a SoundPlayer that does nothing.
 */
public final class PlayerFactory implements SoundFactory {
	public final EffectBase read(InputStream input, byte type, String name) {
		Player player = null;
		try {
			player = Manager.createPlayer(input, type == 1 ? "audio/midi" : "audio/x-wav");
		} catch (IOException e) {
		} catch (MediaException e) {
		}
		return new SoundPlayer(player, name);
	}
}
