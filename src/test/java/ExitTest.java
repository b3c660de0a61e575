import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * Menu entry 5 (Exit) ends the MIDlet. MicroEmulator, started without --quit, then drops the
 * MIDlet's context and makes its own launcher current instead of ending the JVM (headless, the
 * launcher fails to start and its exception ends the game's loop thread).
 */
public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Emulator.toMenu();
		// From entry 1 the cursor wraps left to the last entry, 5.
		Emulator.key(Emulator.LEFT);
		// No release: the MIDlet's display is gone once it has ended.
		Emulator.display().keyPressed(Emulator.FIRE);

		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(Audio.midlet) != null; i++)
		{
			Thread.sleep(20);
		}
		assertNull(MIDletBridge.getMIDletContext(Audio.midlet));
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
