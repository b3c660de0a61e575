import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under play, checked on level 0 as loaded by a new game and held at the ready screen
 * (state 15, where the game loop does not tick the level): reading the level file, Player.moveTo's
 * collision, and the free-slot rules of the pools.
 */
public class LevelRulesTest
{
	private static Level level;

	@BeforeClass
	public static void loadLevelZero() throws Exception
	{
		Emulator.toMenu();
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(FelixGameCanvas.STATE_LEVEL_READY);
		level = FelixGameCanvas.level;
	}

	@Test
	public void levelFileFillsGridMarkersAndPools()
	{
		// ground rows 14-15, pit at 20-21, wall 16-17 rows 0-10; outside: left, top, right 1, below 0
		assertEquals(1, level.tileAt(0, 14));
		assertEquals(1, level.tileAt(39, 15));
		assertEquals(0, level.tileAt(0, 13));
		assertEquals(0, level.tileAt(20, 14));
		assertEquals(0, level.tileAt(21, 15));
		assertEquals(1, level.tileAt(17, 10));
		assertEquals(0, level.tileAt(17, 11));
		assertEquals(1, level.tileAt(-1, 14));
		assertEquals(1, level.tileAt(5, -1));
		assertEquals(1, level.tileAt(40, 14));
		assertEquals(0, level.tileAt(5, 16));

		// markers: respawns at tiles 1 and 23, patrol end x 560, target at 152 with health 2
		assertEquals(24, level.enemyX[0]);
		assertEquals(208, level.enemyY[0]);
		assertEquals(376, level.enemyX[1]);
		assertEquals(560, level.enemyX[2]);
		assertEquals(152, level.enemyX[3]);
		assertEquals(216, level.enemyY[3]);
		assertEquals(-1979, level.enemyX[4]);
		assertEquals(1, level.player.enemiesTotal);

		// the walker in slot 0 patrols from x 416 to marker 2
		Items items = level.items;
		assertEquals(24, items.types[0]);
		assertEquals(416 << 4, items.xFixed[0]);
		assertEquals(416, items.rangeStart[0]);
		assertEquals(560, items.rangeEnd[0]);
		assertEquals(-1979, items.xFixed[1]);
		assertEquals(1, level.player.itemsTotal);

		// pickups from the last slot down: the weapon at tile 6, the key at tile 12
		Enemies pickups = level.enemies;
		assertEquals(2, pickups.types[99]);
		assertEquals(104, pickups.xs[99]);
		assertEquals(216, pickups.ys[99]);
		assertEquals(140, pickups.types[98]);
		assertEquals(200, pickups.xs[98]);
		assertEquals(-1979, pickups.xs[97]);

		// objects: sign (message 0), gate 'I' needing item 1, door '8' to level 1, exit 213
		Objects objs = level.objects;
		assertEquals(179, objs.types[199]);
		assertEquals(0, objs.extras[199]);
		assertEquals('I', objs.types[198]);
		assertEquals(256, objs.xs[198]);
		assertEquals(184, objs.ys[198]);
		assertEquals(1, objs.timers[198]);
		assertEquals(1, objs.states[198]);
		assertEquals('8', objs.types[197]);
		assertEquals(1, objs.subtypes[197]);
		assertEquals(2, objs.frames[197]);
		assertEquals(1, objs.flags[197]);
		assertEquals(213, objs.types[196]);
		assertEquals(592, objs.xs[196]);
		assertEquals(-1979, objs.xs[195]);

		// the start at (24, 223) stands on the ground
		assertEquals(24, level.player.x);
		assertEquals(223, level.player.y);
	}

	@Test
	public void moveToLandsOnGroundAndStopsAtWalls()
	{
		Player p = level.player;
		// as loaded, before any tick, the player stands on no object: a move over the pit falls
		p.moveTo(328 << 4, 223 << 4, false);
		p.moveTo(328 << 4, 230 << 4, true);
		assertEquals(230, p.y);

		// as Objects.update leaves them each tick: on no object, no gate pushing
		p.platform = -1979;
		p.objectContact = 8;

		// sunk into the ground cell's upper half: snaps onto the top of the cell
		p.moveTo(100 << 4, 226 << 4, false);
		p.velocityY = 9;
		p.moveTo(100 << 4, 227 << 4, true);
		assertEquals(223, p.y);
		assertEquals(0, p.velocityY);

		// above the pit nothing holds the player
		p.moveTo(328 << 4, 223 << 4, false);
		p.moveTo(328 << 4, 230 << 4, true);
		assertEquals(230, p.y);

		// the wall at column 16 (rows 0-10) stops a move right in the air, the map's left edge a move left
		p.facing = 1;
		p.moveTo(249 << 4, 150 << 4, false);
		p.moveTo(252 << 4, 150 << 4, true);
		assertEquals(249, p.x);
		p.facing = 0;
		p.moveTo(8 << 4, 223 << 4, false);
		p.moveTo(2 << 4, 223 << 4, true);
		assertEquals(8, p.x);
		// with no wall ahead the move goes through
		p.moveTo(12 << 4, 223 << 4, true);
		assertEquals(12, p.x);
	}

	@Test
	public void bossOrbHurtsWhereItTouchesThePlayer() throws Exception
	{
		Player p = level.player;
		Items items = level.items;
		// a boss (kind 31) in its orb attack in free slot 1, the ring's centre 20 px above the
		// player's middle: only the orbs below the centre reach the player
		items.types[1] = 31;
		items.initItem(1);
		items.modes[1] = 23;
		items.timers[1] = 40;
		items.energy[1] = 10;
		items.xs[1] = p.x - items.widths[1] / 2;
		items.ys[1] = p.y - p.bodyHeight / 2 - 20 - items.widths[1] / 2;
		items.xFixed[1] = items.xs[1] << 4;

		// play with the intro text still up: the world is drawn, not moved
		FelixGameCanvas.gameState = FelixGameCanvas.STATE_PLAYING;
		for (int i = 0; i < 20 && p.energy == 20; i++)
		{
			Thread.sleep(50);
		}
		FelixGameCanvas.gameState = FelixGameCanvas.STATE_LEVEL_READY;
		items.xFixed[1] = -1979;
		assertEquals(10, p.energy);
	}

	@Test
	public void poolsTakeTheLastFreeSlotUntilFull()
	{
		Projectiles shots = new Projectiles();
		FelixGameCanvas.fillInvalid(shots.ids);
		for (int i = shots.ids.length - 1; i >= 0; i--)
		{
			assertEquals(i, shots.fire(10, 10, (byte) 1, 0));
		}
		assertEquals(-1, shots.fire(10, 10, (byte) 1, 0));
		shots.ids[3] = -1979;
		assertEquals(3, shots.fire(10, 10, (byte) 1, 0));

		Objects objs = new Objects();
		FelixGameCanvas.fillInvalid(objs.xs);
		for (int i = 199; i >= 0; i--)
		{
			assertEquals(i, objs.add(i, 8, 179, 30));
		}
		assertEquals(-1, objs.add(5, 8, 179, 30));

		Enemies pickups = new Enemies();
		FelixGameCanvas.fillInvalid(pickups.xs);
		assertEquals(-1979, pickups.findIndex(140));
		pickups.add(7, 8, 140);
		assertEquals(99, pickups.findIndex(140));
		for (int i = 98; i >= 0; i--)
		{
			pickups.add(i, 8, 0);
		}
		// full: a further pickup or drop finds no slot and changes nothing
		pickups.add(500, 8, 2);
		pickups.addEffect(500, 8, 2);
		assertEquals(-1979, pickups.findIndex(2));
		assertEquals(7, pickups.xs[99]);
		assertTrue(pickups.findIndex(0) >= 0);
	}
}
