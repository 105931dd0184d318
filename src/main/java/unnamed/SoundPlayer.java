/*
 * Wraps a MIDP Player with its own state byte, so each command runs only from the states that
 * allow it: -128 when realizing failed, then 1 realized, 3 prefetched, 5 started, 7 stopped and 9
 * closed. command takes 0 to prefetch, 1 to start, 2 to stop and 3 to close. Other values and
 * wrong states do nothing, and a MediaException leaves the state unchanged.
 */
package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends EffectBase
{
	private Player player;
	private VolumeControl volumeControl;

	private int loopCount;
	private int volume;
	private byte state;

	SoundPlayer(Player handle, String name)
	{
		super(name);
		player = handle;
		loopCount = 1;
		// 65536 is full volume in 16.16 fixed point, which setVolume maps to a level of 100.
		volume = 65536;
		state = -128;

		// If realize fails, no control is asked for (an unrealized player refuses), the state
		// stays -128 and every play command does nothing.
		if (handle != null)
		{
			try
			{
				handle.realize();
				state = 1;
				volumeControl = (VolumeControl) handle.getControl("javax.microedition.media.control.VolumeControl");
				handle.getControl("javax.microedition.media.control.ToneControl");
			}
			catch (MediaException ex)
			{
				;
			}
		}
	}

	public final void setLoopCount(int loops)
	{
		loopCount = loops;
	}

	public final void setVolume(int volume)
	{
		if (volume > 65536)
			volume = 65536;
		else if (volume < 0)
			volume = 0;

		this.volume = volume;

		if (volumeControl != null)
			volumeControl.setLevel(GameUtil.fixedToShort(this.volume * 100));
	}

	public final int command(byte operation)
	{
		try
		{
			switch (operation)
			{
				case 0:
					if (state == 1)
					{
						player.prefetch();
						state = 3;
					}

					break;

				case 1:
					if (state == 3 || state == 7)
					{
						// The loop count is applied on every start, so a setLoopCount call between
						// plays takes effect.
						player.setLoopCount(loopCount);
						player.start();
						state = 5;
					}

					break;

				case 2:
					if (state == 5)
					{
						player.stop();
						state = 7;
					}

					break;

				case 3:
					if (state == 1 || state == 3 || state == 5 || state == 7)
					{
						player.close();
						state = 9;
					}

					break;
			}
		}
		catch (MediaException ex)
		{
			;
		}

		// Always 0, whether the command ran, was ignored or failed.
		return 0;
	}
}
