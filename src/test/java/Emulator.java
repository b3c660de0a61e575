import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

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

	/** A JAD file whose application properties (Sync-URL) start() gives the MIDlet, or null. */
	static String jad;

	/** Starts the MIDlet once per JVM and waits for the sound prompt. */
	static void start() throws Exception
	{
		if (Audio.canvas == null)
		{
			org.microemu.app.Headless.main(jad == null ? new String[] { "--appclassloader", "system", "Audio" }
					: new String[] { "--appclassloader", "system", "Audio", "--propertiesjad", jad });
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

	/** Runs initGame again on the event thread, as a new start reads store "A"; waits for the sound prompt. */
	static void initAgain() throws Exception
	{
		Display.getDisplay(Audio.midlet).callSerially(new Runnable()
		{
			public void run()
			{
				Audio.canvas.initGame();
			}
		});
		waitFor(FelixGameCanvas.STATE_SOUND_PROMPT);
	}

	/** Waits (up to 5 s) until the event thread has handled the keys queued so far. */
	static void idle() throws Exception
	{
		final Object done = new Object();
		synchronized (done)
		{
			Display.getDisplay(Audio.midlet).callSerially(new Runnable()
			{
				public void run()
				{
					synchronized (done)
					{
						done.notify();
					}
				}
			});
			done.wait(5000);
		}
	}

	/** The settings record in store "A": music flag, volume, vibration flag. */
	static byte[] settings() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("A", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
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

	/** From the main menu (no save) starts a new game and plays level 0. */
	static void newGame() throws Exception
	{
		toMenu();
		key(FIRE);
		play();
	}

	/** Waits for the level intro to finish loading, closes it and starts play with the right soft key. */
	static void play() throws Exception
	{
		waitFor(FelixGameCanvas.STATE_LEVEL_READY);
		key(FIRE);
		key(SOFT_RIGHT);
		waitFor(FelixGameCanvas.STATE_PLAYING);
	}

	/** Puts the player at (x, y) px, again if a game tick overwrote it; the player lands there. */
	static void standAt(int x, int y) throws Exception
	{
		Player p = FelixGameCanvas.level.player;
		for (int i = 0; i < 10 && Math.abs(p.x - x) > 2; i++)
		{
			p.moveTo(x << 4, y << 4, false);
			Thread.sleep(100);
		}
	}
}
