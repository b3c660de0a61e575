import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 0's exit (kind 213 at tile 37) ends the level; fire goes on to level 1.
 */
public class LevelCompleteTest
{
	@Test
	public void exitCompletesLevelAndFireLoadsTheNext() throws Exception
	{
		Emulator.newGame();
		Emulator.standAt(570, 223);
		for (int i = 0; i < 20 && FelixGameCanvas.gameState == FelixGameCanvas.STATE_PLAYING; i++)
		{
			Emulator.hold(Emulator.RIGHT, 300);
		}
		Emulator.waitFor(FelixGameCanvas.STATE_LEVEL_COMPLETE);
		assertEquals(1, FelixGameCanvas.level.levelIndex);
		assertTrue(FelixGameCanvas.level.transitionTimer > 0);

		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(FelixGameCanvas.STATE_LEVEL_READY);
		Level level = FelixGameCanvas.level;
		assertEquals(1, level.levelIndex);
		assertEquals("/101.d", FelixGameCanvas.messageBox.resourcePath);
		// level 1's spider (item kind 21) and the start at tile 1
		assertEquals(21, level.items.types[0]);
		assertEquals(24, level.player.x);
	}
}
