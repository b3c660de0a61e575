import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Options: the volume steps, the vibration toggle, saving to store "A" on leaving, and the
 * settings read back from "A" when the game starts again.
 */
public class OptionsTest
{
	@Test
	public void stepsVolumeTogglesVibrationSavesAndReadsBack() throws Exception
	{
		Emulator.toMenu();
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(FelixGameCanvas.STATE_OPTIONS);

		// The prompt's right soft key left the volume at 0 and the music off.
		int[] volumes = { 30, 70, 100, 0 };
		boolean[] music = { true, true, true, false };
		for (int i = 0; i < volumes.length; i++)
		{
			Emulator.key(i == 0 ? Emulator.FIRE : Emulator.UP);
			Emulator.idle();
			assertEquals(volumes[i], Stats.volume);
			assertEquals(music[i], Stats.musicOn);
		}

		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		assertEquals(false, Stats.vibrationOn);

		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(FelixGameCanvas.STATE_MAIN_MENU);
		assertArrayEquals(new byte[] { 0, 0, 0 }, Emulator.settings());

		// The defaults are music on, volume 30, vibration on; a start reads the saved values.
		Emulator.initAgain();
		assertEquals(false, Stats.musicOn);
		assertEquals(0, Stats.volume);
		assertEquals(false, Stats.vibrationOn);
	}
}
