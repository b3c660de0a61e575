import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * With its last life the player falls into level 0's pit: the game-over screen, then fire goes
 * back to the main menu.
 */
public class GameOverTest
{
	@Test
	public void lastLifeLostShowsGameOverThenMainMenu() throws Exception
	{
		Emulator.newGame();
		Player p = FelixGameCanvas.level.player;
		p.lives = 1;
		Emulator.standAt(290, 223);
		for (int i = 0; i < 20 && FelixGameCanvas.gameState == FelixGameCanvas.STATE_PLAYING; i++)
		{
			Emulator.hold(Emulator.RIGHT, 300);
		}
		Emulator.waitFor(FelixGameCanvas.STATE_END_SCREEN);
		assertEquals(0, p.lives);
		assertFalse(FelixGameCanvas.hasRecords("B"));

		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(FelixGameCanvas.STATE_MAIN_MENU);
		assertNull(FelixGameCanvas.level);
	}
}
