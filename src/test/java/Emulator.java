import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game in MicroEmulator's headless host (memory record stores, the
 * system class loader, so the tests see the game's statics) and presses keys through the
 * emulator's event thread, as the phone does. Surefire gives each test class its own JVM.
 */
final class Emulator
{
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, FIRE = Canvas.KEY_NUM5, RIGHT = Canvas.KEY_NUM6, DOWN = Canvas.KEY_NUM8;

	/** Starts the MIDlet once per JVM and waits for the sound prompt. */
	static void start() throws Exception
	{
		if (Audio.canvas == null)
		{
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "Audio" });
		}
		waitFor(FelixGameCanvas.STATE_SOUND_PROMPT);
	}

	/** Starts the game and answers the sound prompt; waits for the main menu. */
	static void toMenu() throws Exception
	{
		start();
		key(SOFT_RIGHT);
		waitFor(FelixGameCanvas.STATE_MAIN_MENU);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key on the event thread, then lets the game loop run a little. */
	static void key(int code) throws Exception
	{
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(150);
	}

	/** Holds a key for the given time. */
	static void hold(int code, long millis) throws Exception
	{
		display().keyPressed(code);
		Thread.sleep(millis);
		display().keyReleased(code);
		Thread.sleep(100);
	}

	/** Waits up to 20 s for the game state; fails with the state it was in. */
	static void waitFor(int state) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (FelixGameCanvas.gameState != state)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("state " + FelixGameCanvas.gameState + ", expected " + state);
			}
			Thread.sleep(20);
		}
	}
}
