import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Doors between levels: level 0's door ends the level into level 1; level 1's door 2 leads to the
 * bonus level 11 and back through the per-level stores "l<n>".
 */
public class DoorTest
{
	/**
	 * Holds down on the door at x until the level changes or the state leaves play; with hold above
	 * 0, keeps it held until the level has changed and hold ms longer.
	 */
	private static void enter(int x, long hold) throws Exception
	{
		Level level = FelixGameCanvas.level;
		int from = level.levelIndex;
		Emulator.standAt(x, 222);
		Emulator.display().keyPressed(Emulator.DOWN);
		long end = System.currentTimeMillis() + 3000;
		while ((hold > 0 || FelixGameCanvas.gameState == FelixGameCanvas.STATE_PLAYING) && level.levelIndex == from && System.currentTimeMillis() < end)
		{
			Thread.sleep(5);
		}
		Thread.sleep(hold);
		Emulator.display().keyReleased(Emulator.DOWN);
		Thread.sleep(300);
	}

	@Test
	public void doorsLeadToOtherLevelsAndBonusLevelKeepsItsState() throws Exception
	{
		Emulator.newGame();
		Level level = FelixGameCanvas.level;

		enter(476, 0);
		Emulator.waitFor(FelixGameCanvas.STATE_LEVEL_COMPLETE);
		assertEquals(1, level.levelIndex);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.play();
		level = FelixGameCanvas.level;
		assertEquals(1, level.levelIndex);

		// door 2 of level 1 -> door 1 of level 11, down still held there; level 1 is kept in "l1"
		enter(172, 300);
		Emulator.waitFor(FelixGameCanvas.STATE_PLAYING);
		assertEquals(11, level.levelIndex);
		assertTrue(FelixGameCanvas.hasRecords("l1"));
		assertEquals(60, level.player.x);

		Emulator.standAt(168, 222);
		Thread.sleep(200);
		assertEquals(FelixGameCanvas.INVALID_MARKER, level.enemies.findIndex(0));

		// back at door 2 of level 1, restored from "l1"; level 11 is kept in "l11"
		enter(60, 0);
		assertEquals(FelixGameCanvas.STATE_PLAYING, FelixGameCanvas.gameState);
		assertEquals(1, level.levelIndex);
		assertEquals(172, level.player.x);
		assertTrue(FelixGameCanvas.hasRecords("l11"));

		// again into level 11: restored from "l11", the pickup stays collected
		enter(172, 0);
		assertEquals(11, level.levelIndex);
		assertEquals(FelixGameCanvas.INVALID_MARKER, level.enemies.findIndex(0));
		assertTrue(level.enemies.findIndex(1) != FelixGameCanvas.INVALID_MARKER);
	}
}
