/*
 * Plays a new game into the ending. Level 0's door only reaches the level-complete screen, where
 * levelIndex is set to 10 so the next setup loads level 10. Standing at x 584 opens "/end1.d",
 * fire moves to "/end2.d", and fire again opens the score-entry list, checked by reading it back
 * from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * The ending: the vehicle on level 10, the two end texts, and the score entry kept in "Felix2".
 */
public class EndingTest
{
	/**
	 * Polls every 20 ms until messageBox shows this resource; a null box or another path keeps
	 * waiting, and after 20 s the assertion fails.
	 */
	private static void waitForBox(String path) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (FelixGameCanvas.messageBox == null || !path.equals(FelixGameCanvas.messageBox.resourcePath))
		{
			assertTrue("no " + path, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static Object current()
	{
		return Display.getDisplay(Audio.midlet).getCurrent();
	}

	@Test
	public void vehicleStartsEndingAndScoreIsEnteredAndKept() throws Exception
	{
		Emulator.newGame();
		Emulator.standAt(476, 222);
		Emulator.hold(Emulator.DOWN, 100);
		Emulator.waitFor(FelixGameCanvas.STATE_LEVEL_COMPLETE);
		// the run goes on at the last level
		FelixGameCanvas.level.levelIndex = 10;
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.play();
		Level level = FelixGameCanvas.level;
		assertEquals(10, level.levelIndex);

		Emulator.standAt(584, 222);
		waitForBox("/end1.d");
		assertTrue(level.endingActive);
		Emulator.key(Emulator.FIRE);
		waitForBox("/end2.d");
		assertFalse(level.endingActive);
		assertTrue(level.endingTimer > 3500);
		int score = level.player.score;

		Emulator.key(Emulator.FIRE);
		long end = System.currentTimeMillis() + 5000;
		// The list becomes current only after the fire; if 5 s pass without it, the cast below
		// fails.
		while (!(current() instanceof ListComponent) && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		ListComponent form = (ListComponent) current();
		assertEquals(score, form.slotScores[0][form.entryIndex]);
		// Raw character codes as keys type the initials checked later as "FX".
		Emulator.key('F');
		Emulator.key('X');
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.key(Emulator.SOFT_RIGHT);

		// the score screen from the main menu reads the table back from "Felix2"
		Emulator.waitFor(FelixGameCanvas.STATE_MAIN_MENU);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		form = (ListComponent) current();
		assertEquals("FX", form.entryTexts[0][0]);
		assertEquals(score, form.slotScores[0][0]);
	}
}
