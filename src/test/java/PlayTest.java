import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game into level 0, then playing it with keys: walk, jump, collect, attack, shoot, fall into
 * the pit and respawn, be hurt by the walker. The second test goes on where the first left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	/** Holds right in short steps until the player is at least at x. */
	private static void walkTo(int x) throws Exception
	{
		for (int i = 0; i < 40 && FelixGameCanvas.level.player.x < x; i++)
		{
			Emulator.hold(Emulator.RIGHT, 300);
		}
	}

	@Test
	public void a_newGameShowsIntroThenPlaysLevelZeroAndSaves() throws Exception
	{
		Emulator.toMenu();
		assertFalse(FelixGameCanvas.hasRecords("B"));
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(FelixGameCanvas.STATE_LEVEL_READY);
		assertEquals("/100.d", FelixGameCanvas.messageBox.resourcePath);
		assertEquals(0, FelixGameCanvas.level.levelIndex);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(FelixGameCanvas.STATE_PLAYING);
		assertTrue(FelixGameCanvas.hasRecords("B"));
		Player p = FelixGameCanvas.level.player;
		assertEquals(24, p.x);
		assertEquals(223, p.y);
		assertEquals(3, p.lives);
	}

	@Test
	public void b_playerWalksJumpsCollectsAttacksFallsAndIsHurt() throws Exception
	{
		if (FelixGameCanvas.gameState != FelixGameCanvas.STATE_PLAYING)
		{
			Emulator.newGame();
		}
		Player p = FelixGameCanvas.level.player;

		// the weapon pickup at tile 6 gives full ammo
		walkTo(118);
		assertTrue(p.x >= 118);
		assertEquals(10, p.ammo);

		Emulator.hold(Emulator.UP, 150);
		assertTrue(p.y < 223);
		for (int i = 0; i < 40 && p.y != 223; i++)
		{
			Thread.sleep(50);
		}
		assertEquals(223, p.y);

		// taps swing at the target at tile 9 (2 hits); a held fire shoots and costs ammo
		for (int i = 0; i < 10 && p.enemiesKilled == 0; i++)
		{
			Emulator.hold(Emulator.FIRE, 80);
			Thread.sleep(300);
		}
		assertEquals("x " + p.x, 1, p.enemiesKilled);
		Emulator.hold(Emulator.FIRE, 600);
		Thread.sleep(300);
		assertTrue(p.ammo < 10);

		// the pit at tiles 20-21 costs a life and respawns at the marker beyond it (tile 23)
		for (int i = 0; i < 40 && p.lives == 3; i++)
		{
			Emulator.hold(Emulator.RIGHT, 300);
		}
		assertEquals("x " + p.x, 2, p.lives);
		assertEquals(20, p.energy);
		assertTrue(p.x > 360 && p.x < 420);

		// the walker from tile 26 takes energy on touch
		for (int i = 0; i < 40 && p.energy == 20; i++)
		{
			Emulator.hold(Emulator.RIGHT, 300);
		}
		assertTrue(p.energy < 20);
		assertEquals(2, p.lives);
	}
}
