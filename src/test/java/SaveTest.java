import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Leaving mid-play saves store "B"; Continue restores the level, the player and the world; with a
 * save, a new game asks first and then drops the save.
 */
public class SaveTest
{
	/** The positions of the live slots in slot order; a save keeps the order, not the slots. */
	private static String live(int[] ids, int[] ys)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] != FelixGameCanvas.INVALID_MARKER)
			{
				b.append(ids[i]).append(',').append(ys[i]).append(' ');
			}
		}
		return b.toString();
	}

	@Test
	public void leavingSavesAndContinueRestoresThenNewGameAsksAndDropsTheSave() throws Exception
	{
		Emulator.newGame();
		Emulator.standAt(476, 222);
		Emulator.hold(Emulator.DOWN, 100);
		Emulator.waitFor(FelixGameCanvas.STATE_LEVEL_COMPLETE);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.play();

		// level 1: take the score pickup, get hurt, then leave
		Level level = FelixGameCanvas.level;
		Player p = level.player;
		Emulator.standAt(440, 222);
		Thread.sleep(300);
		assertEquals(FelixGameCanvas.INVALID_MARKER, level.enemies.findIndex(0));
		Emulator.standAt(360, 222);
		p.energy = 13;
		Objects objects = level.objects;
		Items items = level.items;
		Enemies enemies = level.enemies;
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor(FelixGameCanvas.STATE_MAIN_MENU);
		assertTrue(FelixGameCanvas.hasRecords("B"));

		// the cursor is on Continue
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(FelixGameCanvas.STATE_LEVEL_READY);
		level = FelixGameCanvas.level;
		assertEquals(1, level.levelIndex);
		assertEquals(p.x, level.player.x);
		assertEquals(p.y, level.player.y);
		assertEquals(p.score, level.player.score);
		assertEquals(13, level.player.energy);
		assertEquals(live(objects.xs, objects.ys), live(level.objects.xs, level.objects.ys));
		assertEquals(live(items.xFixed, items.ys), live(level.items.xFixed, level.items.ys));
		assertEquals(live(enemies.xs, enemies.ys), live(level.enemies.xs, level.enemies.ys));
		assertEquals(FelixGameCanvas.INVALID_MARKER, level.enemies.findIndex(0));
		Emulator.play();

		// New game with a save: the prompt, back with the right soft key, then the left one starts anew
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(FelixGameCanvas.STATE_MAIN_MENU);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		assertEquals(FelixGameCanvas.STATE_CONTINUE_PROMPT, FelixGameCanvas.gameState);
		assertTrue(FelixGameCanvas.messageBox.text.toString().startsWith(Strings.lookup("40")));
		Emulator.key(Emulator.SOFT_RIGHT);
		assertEquals(FelixGameCanvas.STATE_MAIN_MENU, FelixGameCanvas.gameState);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(FelixGameCanvas.STATE_CONTINUE_PROMPT);
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitFor(FelixGameCanvas.STATE_LEVEL_READY);
		assertEquals(0, FelixGameCanvas.level.levelIndex);
		assertFalse(FelixGameCanvas.hasRecords("B"));
	}
}
