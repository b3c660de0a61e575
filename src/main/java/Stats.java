// Stats: the sound and vibration settings, and the music and cues played through the MIDP media API.

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public class Stats
{
	// Settings; FelixGameCanvas sets the defaults and keeps them in record store "A".
	static boolean musicOn;
	static int volume;
	static boolean vibrationOn;
	
	// The one sound playing and the file it plays; track stays set when playback fails, so the
	// menu music is not retried every frame.
	private static javax.microedition.media.Player player = null;
	private static String track = null;
	
	/**
	 * Stops and frees whatever is playing.
	 */
	static void stopSound()
	{
		if (player != null)
		{
			try
			{
				player.stop();
				player.close();
			}
			catch (Throwable e)
			{
			}
		}
		
		player = null;
		track = null;
	}
	
	/**
	 * Sets the level (0-100) of the sound playing; a player that has ended or failed is skipped.
	 */
	static void setVolume(int level)
	{
		if (player != null)
		{
			try
			{
				((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
			}
			catch (Throwable e)
			{
			}
		}
	}
	
	static void vibrate(int ms)
	{
		if (vibrationOn)
		{
			Display.getDisplay(Audio.midlet).vibrate(ms);
		}
	}
	
	/**
	 * Menu music, looped; left running when it is already the current track.
	 */
	void playMusic()
	{
		if (musicOn && "/menu.mid".equals(track) == false)
		{
			play("/menu.mid", -1);
		}
	}
	
	/**
	 * Level music, looped while the level's text is shown; the canvas stops it when play starts.
	 */
	void playLevelMusic()
	{
		play("/level.mid", -1);
	}
	
	void onLevelComplete()
	{
		play("/clear.mid", 1);
	}
	
	void onGameEnd()
	{
		play("/end.mid", 1);
	}
	
	/**
	 * The game-over cue.
	 */
	void onGameOver()
	{
		play("/over.mid", 1);
	}
	
	/**
	 * Replaces the current sound with a MIDI file played loops times (-1 endless) at the volume,
	 * when music is on. A player that cannot be made or started stays silent.
	 */
	private void play(String name, int loops)
	{
		stopSound();
		
		if (musicOn)
		{
			track = name;
			
			try
			{
				player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
				player.realize();
				player.prefetch();
				player.setLoopCount(loops);
				setVolume(volume);
				player.start();
			}
			catch (Throwable e)
			{
			}
		}
	}
}
