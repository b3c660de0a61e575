import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The sound prompt: the right soft key turns the music off, the left one on, at volume 70 when
 * it was 0; either one saves the settings in store "A".
 */
public class SoundPromptTest
{
	@Test
	public void softKeysTurnMusicOffAndOn() throws Exception
	{
		Emulator.start();
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(FelixGameCanvas.STATE_MAIN_MENU);
		assertEquals(false, Stats.musicOn);
		assertEquals(0, Stats.volume);
		assertArrayEquals(new byte[] { 0, 0, 1 }, Emulator.settings());

		// The prompt shows once per start; a second start reads volume 0 from "A".
		Emulator.initAgain();
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor(FelixGameCanvas.STATE_MAIN_MENU);
		assertEquals(true, Stats.musicOn);
		assertEquals(70, Stats.volume);
		assertArrayEquals(new byte[] { 1, 70, 1 }, Emulator.settings());
	}
}
